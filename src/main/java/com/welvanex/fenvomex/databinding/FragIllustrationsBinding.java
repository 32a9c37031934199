/*
 * Binds the drawing-screen layout: a LinearLayout root with 26 descendant views, namely ten
 * Buttons, nine TextViews, three LinearLayouts, two ImageViews, a RelativeLayout and a SeekBar.
 * inflate produces the view tree and hands its root to bind. bind looks up each view by id in
 * order of field name and builds the binding only when all 26 are found, so every public field is
 * non-null. The first id that resolves to nothing stops the search and becomes the subject of a
 * NullPointerException. The binding only holds references; it sets no listeners, values or other
 * state on the views.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class FragIllustrationsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every field is final and assigned once in the private constructor from bind's lookups.
   */
  @NonNull
  public final Button btnClearCanvas;

  /**
   * The colour swatches are typed TextView, so the layout may use TextView or any subclass, such
   * as Button, under these ids; an ImageView there would fail the cast in bind.
   */
  @NonNull
  public final TextView btnColorBlack;

  @NonNull
  public final TextView btnColorBlue;

  @NonNull
  public final TextView btnColorBrown;

  @NonNull
  public final TextView btnColorGreen;

  @NonNull
  public final TextView btnColorOrange;

  @NonNull
  public final TextView btnColorPurple;

  @NonNull
  public final TextView btnColorRed;

  @NonNull
  public final TextView btnColorYellow;

  @NonNull
  public final Button btnCopy;

  @NonNull
  public final Button btnExit;

  @NonNull
  public final Button btnPaste;

  @NonNull
  public final Button btnRedo;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnShowVerse;

  @NonNull
  public final Button btnUndo;

  @NonNull
  public final Button btnZoomIn;

  @NonNull
  public final Button btnZoomOut;

  /**
   * The container types are enforced by the typed locals in bind. Changing a container's class in
   * the layout means changing its type here, in the constructor parameter and in bind.
   */
  @NonNull
  public final LinearLayout controlsContainer;

  @NonNull
  public final LinearLayout drawingWrapper;

  @NonNull
  public final LinearLayout flDrawingContainer;

  @NonNull
  public final ImageView ivColorEraser;

  @NonNull
  public final ImageView ivMoveArrow;

  @NonNull
  public final RelativeLayout rlNavLayout;

  /**
   * Only the SeekBar reference is exposed; its range and change listener are left to whoever uses
   * the binding.
   */
  @NonNull
  public final SeekBar sbBrushSize;

  @NonNull
  public final TextView textView;

  /**
   * Private, so bind is the only way to get an instance, and bind passes non-null views only.
   * Adding a view means adding a field, a parameter, an assignment here and a lookup in bind, with
   * the argument order in bind's final call kept in step with this parameter list.
   */
  private FragIllustrationsBinding(@NonNull LinearLayout rootView, @NonNull Button btnClearCanvas,
      @NonNull TextView btnColorBlack, @NonNull TextView btnColorBlue,
      @NonNull TextView btnColorBrown, @NonNull TextView btnColorGreen,
      @NonNull TextView btnColorOrange, @NonNull TextView btnColorPurple,
      @NonNull TextView btnColorRed, @NonNull TextView btnColorYellow, @NonNull Button btnCopy,
      @NonNull Button btnExit, @NonNull Button btnPaste, @NonNull Button btnRedo,
      @NonNull Button btnSave, @NonNull Button btnShowVerse, @NonNull Button btnUndo,
      @NonNull Button btnZoomIn, @NonNull Button btnZoomOut,
      @NonNull LinearLayout controlsContainer, @NonNull LinearLayout drawingWrapper,
      @NonNull LinearLayout flDrawingContainer, @NonNull ImageView ivColorEraser,
      @NonNull ImageView ivMoveArrow, @NonNull RelativeLayout rlNavLayout,
      @NonNull SeekBar sbBrushSize, @NonNull TextView textView) {
    this.rootView = rootView;
    this.btnClearCanvas = btnClearCanvas;
    this.btnColorBlack = btnColorBlack;
    this.btnColorBlue = btnColorBlue;
    this.btnColorBrown = btnColorBrown;
    this.btnColorGreen = btnColorGreen;
    this.btnColorOrange = btnColorOrange;
    this.btnColorPurple = btnColorPurple;
    this.btnColorRed = btnColorRed;
    this.btnColorYellow = btnColorYellow;
    this.btnCopy = btnCopy;
    this.btnExit = btnExit;
    this.btnPaste = btnPaste;
    this.btnRedo = btnRedo;
    this.btnSave = btnSave;
    this.btnShowVerse = btnShowVerse;
    this.btnUndo = btnUndo;
    this.btnZoomIn = btnZoomIn;
    this.btnZoomOut = btnZoomOut;
    this.controlsContainer = controlsContainer;
    this.drawingWrapper = drawingWrapper;
    this.flDrawingContainer = flDrawingContainer;
    this.ivColorEraser = ivColorEraser;
    this.ivMoveArrow = ivMoveArrow;
    this.rlNavLayout = rlNavLayout;
    this.sbBrushSize = sbBrushSize;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragIllustrationsBinding inflate(@NonNull LayoutInflater inflater) {
    // Single-argument form with no parent: the root's layout_ attributes have no container to
    // resolve against, and the view is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragIllustrationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. attachToParent is applied by addView below, so the view passed
    // to bind is the inflated LinearLayout and not parent. Passing true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.frag_illustrations, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragIllustrationsBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error message.
    int id;
    missingId: {
      // Each lookup first stores the id it is about to try, and the break depends on that. Any new
      // lookup must set id before calling findChildViewById, or the error would name the previous
      // view.
      id = R.id.btnClearCanvas;
      Button btnClearCanvas = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCanvas == null) {
        break missingId;
      }

      id = R.id.btnColorBlack;
      // findChildViewById is generic, so the assignment to a TextView local casts the found view.
      // A view of an unrelated class under this id throws ClassCastException here instead of being
      // reported as missing.
      TextView btnColorBlack = ViewBindings.findChildViewById(rootView, id);
      if (btnColorBlack == null) {
        break missingId;
      }

      id = R.id.btnColorBlue;
      TextView btnColorBlue = ViewBindings.findChildViewById(rootView, id);
      if (btnColorBlue == null) {
        break missingId;
      }

      id = R.id.btnColorBrown;
      TextView btnColorBrown = ViewBindings.findChildViewById(rootView, id);
      if (btnColorBrown == null) {
        break missingId;
      }

      id = R.id.btnColorGreen;
      TextView btnColorGreen = ViewBindings.findChildViewById(rootView, id);
      if (btnColorGreen == null) {
        break missingId;
      }

      id = R.id.btnColorOrange;
      TextView btnColorOrange = ViewBindings.findChildViewById(rootView, id);
      if (btnColorOrange == null) {
        break missingId;
      }

      id = R.id.btnColorPurple;
      TextView btnColorPurple = ViewBindings.findChildViewById(rootView, id);
      if (btnColorPurple == null) {
        break missingId;
      }

      id = R.id.btnColorRed;
      TextView btnColorRed = ViewBindings.findChildViewById(rootView, id);
      if (btnColorRed == null) {
        break missingId;
      }

      id = R.id.btnColorYellow;
      TextView btnColorYellow = ViewBindings.findChildViewById(rootView, id);
      if (btnColorYellow == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      Button btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnExit;
      Button btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btnPaste;
      Button btnPaste = ViewBindings.findChildViewById(rootView, id);
      if (btnPaste == null) {
        break missingId;
      }

      id = R.id.btnRedo;
      Button btnRedo = ViewBindings.findChildViewById(rootView, id);
      if (btnRedo == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnShowVerse;
      Button btnShowVerse = ViewBindings.findChildViewById(rootView, id);
      if (btnShowVerse == null) {
        break missingId;
      }

      id = R.id.btnUndo;
      Button btnUndo = ViewBindings.findChildViewById(rootView, id);
      if (btnUndo == null) {
        break missingId;
      }

      id = R.id.btnZoomIn;
      Button btnZoomIn = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomIn == null) {
        break missingId;
      }

      id = R.id.btnZoomOut;
      Button btnZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomOut == null) {
        break missingId;
      }

      id = R.id.controlsContainer;
      // A LinearLayout local, so the view under controlsContainer must be a LinearLayout or a
      // subclass.
      LinearLayout controlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (controlsContainer == null) {
        break missingId;
      }

      id = R.id.drawingWrapper;
      LinearLayout drawingWrapper = ViewBindings.findChildViewById(rootView, id);
      if (drawingWrapper == null) {
        break missingId;
      }

      id = R.id.flDrawingContainer;
      LinearLayout flDrawingContainer = ViewBindings.findChildViewById(rootView, id);
      if (flDrawingContainer == null) {
        break missingId;
      }

      id = R.id.ivColorEraser;
      ImageView ivColorEraser = ViewBindings.findChildViewById(rootView, id);
      if (ivColorEraser == null) {
        break missingId;
      }

      id = R.id.ivMoveArrow;
      ImageView ivMoveArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivMoveArrow == null) {
        break missingId;
      }

      id = R.id.rlNavLayout;
      RelativeLayout rlNavLayout = ViewBindings.findChildViewById(rootView, id);
      if (rlNavLayout == null) {
        break missingId;
      }

      id = R.id.sbBrushSize;
      // The eraser and arrow lookups above and this one follow the same rule: each local's
      // declared type is the class the layout must provide under that id.
      SeekBar sbBrushSize = ViewBindings.findChildViewById(rootView, id);
      if (sbBrushSize == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // Reached only after all 26 lookups return non-null. The arguments follow the constructor's
      // parameter order. The cast of rootView succeeds only when bind is given a LinearLayout, as
      // inflate guarantees.
      return new FragIllustrationsBinding((LinearLayout) rootView, btnClearCanvas, btnColorBlack,
          btnColorBlue, btnColorBrown, btnColorGreen, btnColorOrange, btnColorPurple, btnColorRed,
          btnColorYellow, btnCopy, btnExit, btnPaste, btnRedo, btnSave, btnShowVerse, btnUndo,
          btnZoomIn, btnZoomOut, controlsContainer, drawingWrapper, flDrawingContainer,
          ivColorEraser, ivMoveArrow, rlNavLayout, sbBrushSize, textView);
    }
    // Only the first missing id in lookup order is named. For example, with both btnSave and
    // textView absent, the message names btnSave's resource and textView is never checked.
    // getResourceName throws Resources.NotFoundException if id is not a resource known to
    // rootView's resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
