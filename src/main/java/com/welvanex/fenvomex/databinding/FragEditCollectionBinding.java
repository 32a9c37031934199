/*
 * Holds typed references to the views of the frag_edit_collection layout: a RelativeLayout root
 * with a folder-name field, two labels, a parent-folder row with an arrow image, two separators,
 * and save and delete buttons. Both inflate overloads end in bind. bind looks up nine children by
 * id and stops at the first one it cannot find, throwing with that id's resource name. If all nine
 * are found, it builds the object through the private constructor, so callers get either a binding
 * with no null fields or an exception.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class FragEditCollectionBinding implements ViewBinding {
  /**
   * The inflated layout's top view. It is private and reached through getRoot, while the child
   * views below are public final and set once by the constructor.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView arrow;

  @NonNull
  public final Button btnDelete;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final EditText etFolderName;

  @NonNull
  public final TextView lblFolder;

  @NonNull
  public final TextView lblParentFolderHint;

  @NonNull
  public final RelativeLayout rlParentFolder;

  @NonNull
  public final View sep1;

  @NonNull
  public final View sep2;

  private FragEditCollectionBinding(@NonNull RelativeLayout rootView, @NonNull ImageView arrow,
      @NonNull Button btnDelete, @NonNull Button btnSave, @NonNull EditText etFolderName,
      @NonNull TextView lblFolder, @NonNull TextView lblParentFolderHint,
      @NonNull RelativeLayout rlParentFolder, @NonNull View sep1, @NonNull View sep2) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.btnDelete = btnDelete;
    this.btnSave = btnSave;
    this.etFolderName = etFolderName;
    this.lblFolder = lblFolder;
    this.lblParentFolderHint = lblParentFolderHint;
    this.rlParentFolder = rlParentFolder;
    this.sep1 = sep1;
    this.sep2 = sep2;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragEditCollectionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params for the root, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragEditCollectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater create layout params suited to that container, and false
    // stops it from attaching, which the next step does by hand with addView. A true
    // attachToParent requires a non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.frag_edit_collection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragEditCollectionBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out of this labelled block straight to the error path. id is
    // reassigned before every lookup, so after a break it still holds the id that was not found.
    missingId: {
      id = R.id.arrow;
      // The variable's declared type fixes the cast, so a view with this id but an incompatible
      // class causes a ClassCastException rather than a null.
      ImageView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      Button btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.et_folder_name;
      EditText etFolderName = ViewBindings.findChildViewById(rootView, id);
      if (etFolderName == null) {
        break missingId;
      }

      id = R.id.lbl_folder;
      TextView lblFolder = ViewBindings.findChildViewById(rootView, id);
      if (lblFolder == null) {
        break missingId;
      }

      id = R.id.lbl_parent_folder_hint;
      TextView lblParentFolderHint = ViewBindings.findChildViewById(rootView, id);
      if (lblParentFolderHint == null) {
        break missingId;
      }

      id = R.id.rl_parent_folder;
      RelativeLayout rlParentFolder = ViewBindings.findChildViewById(rootView, id);
      if (rlParentFolder == null) {
        break missingId;
      }

      id = R.id.sep_1;
      View sep1 = ViewBindings.findChildViewById(rootView, id);
      if (sep1 == null) {
        break missingId;
      }

      id = R.id.sep_2;
      View sep2 = ViewBindings.findChildViewById(rootView, id);
      if (sep2 == null) {
        break missingId;
      }

      return new FragEditCollectionBinding((RelativeLayout) rootView, arrow, btnDelete, btnSave,
          etFolderName, lblFolder, lblParentFolderHint, rlParentFolder, sep1, sep2);
    }
    // For example, if both sep_1 and sep_2 are absent, the sep_1 lookup breaks first, so only
    // sep_1 is named, in the form package:id/sep_1.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
