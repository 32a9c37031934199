/*
 * Wraps the fragment_bible_tag_editor layout, exposing its ConstraintLayout root and five
 * children: a name EditText, a Palette, a PaletteItem, a SeekBar and textView31. The inflate
 * overloads create the view tree and delegate to bind. bind resolves the children by id in
 * declaration order and builds the instance only if all five exist.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.palette.Palette;
import com.welvanex.palette.PaletteItem;
import com.welvanex.fenvomex.R;

public final class FragmentBibleTagEditorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText etName;

  @NonNull
  public final Palette palette;

  @NonNull
  public final PaletteItem piSelected;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView textView31;

  private FragmentBibleTagEditorBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText etName, @NonNull Palette palette, @NonNull PaletteItem piSelected,
      @NonNull SeekBar seekBar, @NonNull TextView textView31) {
    this.rootView = rootView;
    this.etName = etName;
    this.palette = palette;
    this.piSelected = piSelected;
    this.seekBar = seekBar;
    this.textView31 = textView31;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBibleTagEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBibleTagEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so inflate returns the layout root itself. Attaching happens
    // afterwards by hand, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_bible_tag_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBibleTagEditorBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id it is about to look up. A null result breaks out with that id, so
    // only the first missing view is reported and later ones are not checked.
    missingId: {
      id = R.id.et_name;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.palette;
      Palette palette = ViewBindings.findChildViewById(rootView, id);
      if (palette == null) {
        break missingId;
      }

      id = R.id.pi_selected;
      PaletteItem piSelected = ViewBindings.findChildViewById(rootView, id);
      if (piSelected == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.textView31;
      TextView textView31 = ViewBindings.findChildViewById(rootView, id);
      if (textView31 == null) {
        break missingId;
      }

      return new FragmentBibleTagEditorBinding((ConstraintLayout) rootView, etName, palette,
          piSelected, seekBar, textView31);
    }
    // For example, a missing seekBar gives a message ending in its name as returned by
    // getResourceName, in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
