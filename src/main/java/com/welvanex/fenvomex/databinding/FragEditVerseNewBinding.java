/*
 * Binds the frag_edit_verse_new layout, whose FrameLayout root wraps a scroll view, a LinearLayout
 * form and a progress bar. It also covers the verse inputs (chapter, start verse, end verse and
 * text fields), four GeneralRowItem rows, and save, cancel, delete and import buttons. inflate
 * creates the view tree and hands it to bind, which resolves fifteen children by id in a fixed
 * order and throws on the first missing one. The root is stored twice, as rootView and as
 * container, so getRoot and the container field return the same FrameLayout.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.GeneralRowItem;
import com.welvanex.fenvomex.R;

public final class FragEditVerseNewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as GeneralRowItem from the com.welvanex package. bind casts the found view to this type,
   * so the layout must use that class, or a subclass, for this id.
   */
  @NonNull
  public final GeneralRowItem btnBibleVersion;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final GeneralRowItem btnCollections;

  @NonNull
  public final Button btnDelete;

  @NonNull
  public final Button btnImportVerseText;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final GeneralRowItem btnSelectBook;

  /**
   * This is the same object as rootView: bind takes it by casting the root instead of looking it
   * up by id.
   */
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final LinearLayout fragEditVerse;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final GeneralRowItem spReviewBucket;

  @NonNull
  public final EditText txtChapter;

  @NonNull
  public final EditText txtVerseEnd;

  @NonNull
  public final EditText txtVerseStart;

  @NonNull
  public final EditText txtVerseText;

  private FragEditVerseNewBinding(@NonNull FrameLayout rootView,
      @NonNull GeneralRowItem btnBibleVersion, @NonNull Button btnCancel,
      @NonNull GeneralRowItem btnCollections, @NonNull Button btnDelete,
      @NonNull Button btnImportVerseText, @NonNull Button btnSave,
      @NonNull GeneralRowItem btnSelectBook, @NonNull FrameLayout container,
      @NonNull LinearLayout fragEditVerse, @NonNull ProgressBar progressBar,
      @NonNull ScrollView scrollView, @NonNull GeneralRowItem spReviewBucket,
      @NonNull EditText txtChapter, @NonNull EditText txtVerseEnd, @NonNull EditText txtVerseStart,
      @NonNull EditText txtVerseText) {
    this.rootView = rootView;
    this.btnBibleVersion = btnBibleVersion;
    this.btnCancel = btnCancel;
    this.btnCollections = btnCollections;
    this.btnDelete = btnDelete;
    this.btnImportVerseText = btnImportVerseText;
    this.btnSave = btnSave;
    this.btnSelectBook = btnSelectBook;
    this.container = container;
    this.fragEditVerse = fragEditVerse;
    this.progressBar = progressBar;
    this.scrollView = scrollView;
    this.spReviewBucket = spReviewBucket;
    this.txtChapter = txtChapter;
    this.txtVerseEnd = txtVerseEnd;
    this.txtVerseStart = txtVerseStart;
    this.txtVerseText = txtVerseText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragEditVerseNewBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach. Because no container builds params for it, the layout_ attributes
    // on the root element are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragEditVerseNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and adding by hand means the returned view is the inflated FrameLayout
    // itself, not the parent. bind depends on that, because it casts this view to FrameLayout.
    View root = inflater.inflate(R.layout.frag_edit_verse_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragEditVerseNewBinding bind(@NonNull View rootView) {
    int id;
    // Each step below first assigns id, then looks up the view, then breaks on null. Nothing is
    // constructed until the last lookup, txtVerseText, has passed.
    missingId: {
      id = R.id.btnBibleVersion;
      GeneralRowItem btnBibleVersion = ViewBindings.findChildViewById(rootView, id);
      if (btnBibleVersion == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnCollections;
      GeneralRowItem btnCollections = ViewBindings.findChildViewById(rootView, id);
      if (btnCollections == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      Button btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnImportVerseText;
      Button btnImportVerseText = ViewBindings.findChildViewById(rootView, id);
      if (btnImportVerseText == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSelectBook;
      GeneralRowItem btnSelectBook = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectBook == null) {
        break missingId;
      }

      // findChildViewById searches only below the root, so the root view is taken here by cast. If
      // the root is not a FrameLayout, this cast throws ClassCastException before any later lookup
      // runs.
      FrameLayout container = (FrameLayout) rootView;

      id = R.id.frag_edit_verse;
      LinearLayout fragEditVerse = ViewBindings.findChildViewById(rootView, id);
      if (fragEditVerse == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.spReviewBucket;
      GeneralRowItem spReviewBucket = ViewBindings.findChildViewById(rootView, id);
      if (spReviewBucket == null) {
        break missingId;
      }

      id = R.id.txtChapter;
      EditText txtChapter = ViewBindings.findChildViewById(rootView, id);
      if (txtChapter == null) {
        break missingId;
      }

      id = R.id.txtVerseEnd;
      EditText txtVerseEnd = ViewBindings.findChildViewById(rootView, id);
      if (txtVerseEnd == null) {
        break missingId;
      }

      id = R.id.txtVerseStart;
      EditText txtVerseStart = ViewBindings.findChildViewById(rootView, id);
      if (txtVerseStart == null) {
        break missingId;
      }

      id = R.id.txtVerseText;
      EditText txtVerseText = ViewBindings.findChildViewById(rootView, id);
      if (txtVerseText == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. Four are GeneralRowItem, four are
      // Button and four are EditText, so swapping two of the same type would still compile but
      // bind the wrong views.
      return new FragEditVerseNewBinding((FrameLayout) rootView, btnBibleVersion, btnCancel,
          btnCollections, btnDelete, btnImportVerseText, btnSave, btnSelectBook, container,
          fragEditVerse, progressBar, scrollView, spReviewBucket, txtChapter, txtVerseEnd,
          txtVerseStart, txtVerseText);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so a missing
    // txtVerseText is reported ending in id/txtVerseText. The NullPointerException is unchecked
    // and passes through inflate to its caller.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
