/*
 * Binds the views of the fragment_memory_pager_bible layout to typed, final fields so callers need
 * no repeated lookups. Each inflate overload builds the view tree and hands its root to bind. bind
 * looks up all sixteen children by id, wraps the two included layouts in their own binding
 * objects, and only then calls the private constructor. If any lookup fails, no object is made and
 * a NullPointerException names the missing id. The fields never change after construction.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.welvanex.fenvomex.R;

public final class FragmentMemoryPagerBibleBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the cast of the view given to bind, so bind fails with
   * ClassCastException if the layout's top view is not a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnCrossRefClose;

  /**
   * A binding object, not a View: views inside the included get_started layout are reached through
   * its fields, and its root is the view found under R.id.get_started.
   */
  @NonNull
  public final FragmentBibleGetStartedBinding getStarted;

  @NonNull
  public final RelativeLayout headerContainer;

  @NonNull
  public final FragmentBibleLicenseBinding license;

  @NonNull
  public final LinearLayout llGuide;

  @NonNull
  public final LinearLayout llGuideMem;

  @NonNull
  public final LinearLayout mainContentContainer;

  @NonNull
  public final TextView txtCrossRefTitle;

  @NonNull
  public final TextView txtGuideChapter;

  @NonNull
  public final TextView txtGuideDrag;

  @NonNull
  public final TextView txtGuideMemDetail;

  @NonNull
  public final TextView txtGuideMemOk;

  @NonNull
  public final TextView txtGuideOk;

  @NonNull
  public final TextView txtGuideSwipe;

  @NonNull
  public final TextView txtGuideVerse;

  @NonNull
  public final ViewPager viewPager;

  private FragmentMemoryPagerBibleBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView btnCrossRefClose, @NonNull FragmentBibleGetStartedBinding getStarted,
      @NonNull RelativeLayout headerContainer, @NonNull FragmentBibleLicenseBinding license,
      @NonNull LinearLayout llGuide, @NonNull LinearLayout llGuideMem,
      @NonNull LinearLayout mainContentContainer, @NonNull TextView txtCrossRefTitle,
      @NonNull TextView txtGuideChapter, @NonNull TextView txtGuideDrag,
      @NonNull TextView txtGuideMemDetail, @NonNull TextView txtGuideMemOk,
      @NonNull TextView txtGuideOk, @NonNull TextView txtGuideSwipe, @NonNull TextView txtGuideVerse,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.btnCrossRefClose = btnCrossRefClose;
    this.getStarted = getStarted;
    this.headerContainer = headerContainer;
    this.license = license;
    this.llGuide = llGuide;
    this.llGuideMem = llGuideMem;
    this.mainContentContainer = mainContentContainer;
    this.txtCrossRefTitle = txtCrossRefTitle;
    this.txtGuideChapter = txtGuideChapter;
    this.txtGuideDrag = txtGuideDrag;
    this.txtGuideMemDetail = txtGuideMemDetail;
    this.txtGuideMemOk = txtGuideMemOk;
    this.txtGuideOk = txtGuideOk;
    this.txtGuideSwipe = txtGuideSwipe;
    this.txtGuideVerse = txtGuideVerse;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMemoryPagerBibleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent with attachToRoot false lets the inflater build layout parameters suited to the
   * parent's type without adding the view yet. The view is attached afterwards only when
   * attachToParent is true, and bind then runs on the finished tree either way.
   */
  @NonNull
  public static FragmentMemoryPagerBibleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_memory_pager_bible, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMemoryPagerBibleBinding bind(@NonNull View rootView) {
    // Holds the id being looked up at each step, so after a break it names exactly the first view
    // that was not found.
    int id;
    // Every failed lookup breaks out of this labelled block, skipping the return and landing on
    // the throw below. The lookups run in a fixed order and stop at the first miss.
    missingId: {
      id = R.id.btn_cross_ref_close;
      ImageView btnCrossRefClose = ViewBindings.findChildViewById(rootView, id);
      if (btnCrossRefClose == null) {
        break missingId;
      }

      id = R.id.get_started;
      View getStarted = ViewBindings.findChildViewById(rootView, id);
      if (getStarted == null) {
        break missingId;
      }
      // The found view is handed to the include's own binding class immediately, ahead of the
      // remaining lookups in this layout.
      FragmentBibleGetStartedBinding binding_getStarted = FragmentBibleGetStartedBinding.bind(getStarted);

      id = R.id.header_container;
      RelativeLayout headerContainer = ViewBindings.findChildViewById(rootView, id);
      if (headerContainer == null) {
        break missingId;
      }

      id = R.id.license;
      View license = ViewBindings.findChildViewById(rootView, id);
      if (license == null) {
        break missingId;
      }
      FragmentBibleLicenseBinding binding_license = FragmentBibleLicenseBinding.bind(license);

      id = R.id.ll_guide;
      LinearLayout llGuide = ViewBindings.findChildViewById(rootView, id);
      if (llGuide == null) {
        break missingId;
      }

      id = R.id.ll_guide_mem;
      LinearLayout llGuideMem = ViewBindings.findChildViewById(rootView, id);
      if (llGuideMem == null) {
        break missingId;
      }

      id = R.id.main_content_container;
      LinearLayout mainContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContentContainer == null) {
        break missingId;
      }

      id = R.id.txt_cross_ref_title;
      TextView txtCrossRefTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtCrossRefTitle == null) {
        break missingId;
      }

      id = R.id.txt_guide_chapter;
      TextView txtGuideChapter = ViewBindings.findChildViewById(rootView, id);
      if (txtGuideChapter == null) {
        break missingId;
      }

      id = R.id.txt_guide_drag;
      TextView txtGuideDrag = ViewBindings.findChildViewById(rootView, id);
      if (txtGuideDrag == null) {
        break missingId;
      }

      id = R.id.txt_guide_mem_detail;
      TextView txtGuideMemDetail = ViewBindings.findChildViewById(rootView, id);
      if (txtGuideMemDetail == null) {
        break missingId;
      }

      id = R.id.txt_guide_mem_ok;
      TextView txtGuideMemOk = ViewBindings.findChildViewById(rootView, id);
      if (txtGuideMemOk == null) {
        break missingId;
      }

      id = R.id.txt_guide_ok;
      TextView txtGuideOk = ViewBindings.findChildViewById(rootView, id);
      if (txtGuideOk == null) {
        break missingId;
      }

      id = R.id.txt_guide_swipe;
      TextView txtGuideSwipe = ViewBindings.findChildViewById(rootView, id);
      if (txtGuideSwipe == null) {
        break missingId;
      }

      id = R.id.txt_guide_verse;
      TextView txtGuideVerse = ViewBindings.findChildViewById(rootView, id);
      if (txtGuideVerse == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded; the FrameLayout cast matches the root
      // type this class declares.
      return new FragmentMemoryPagerBibleBinding((FrameLayout) rootView, btnCrossRefClose,
          binding_getStarted, headerContainer, binding_license, llGuide, llGuideMem,
          mainContentContainer, txtCrossRefTitle, txtGuideChapter, txtGuideDrag, txtGuideMemDetail,
          txtGuideMemOk, txtGuideOk, txtGuideSwipe, txtGuideVerse, viewPager);
    }
    // Example: if btn_cross_ref_close through license are found but ll_guide is not, id still
    // holds R.id.ll_guide. getResourceName turns it into its package:type/entry form, and the
    // message reads "Missing required view with ID: " followed by that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
