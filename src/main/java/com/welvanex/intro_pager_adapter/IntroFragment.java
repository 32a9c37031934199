/*
 * Builds the general intro slides and shows them in a SlidingIntroView. The slides pair resource
 * images and top labels with center and bottom texts built in code. The last slide gets view type
 * 2, so ItemIntroView gives it the sign-in and sign-up layout. On resume under ActivityMain the
 * bottom bar, ads and action bar are hidden. Unlike MBIntroFragment, it does not save the
 * onboarding flag.
 */
package com.welvanex.intro_pager_adapter;

import android.content.res.TypedArray;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvanex.fenvomex.ActivityMain;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.STFragment;

public class IntroFragment extends STFragment {

    /**
     * Set in onCreate from getActivity() for later use in onResume.
     */
    private FragmentActivity context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SlidingIntroView introView = (SlidingIntroView) inflater.inflate(R.layout.fragment_intro, container,false);
        introView.setPagerItems(getPagerItems());

        return introView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (context instanceof ActivityMain) {
            ((ActivityMain) context).hideBottomBar();
            ((ActivityMain) context).hideAds();
            ((ActivityMain) context).getSupportActionBar().hide();
        }
    }
    /**
     * Builds body.length models. The drawable and top-label resource arrays need at least that
     * many entries, because index i reads all four sources.
     */
    private IntroModel[] getPagerItems() {
        IntroModel[] models;
        TypedArray logos = getResources().obtainTypedArray(R.array.item_scripture_typer_drawables);
        String[] labelsTop = getResources().getStringArray(R.array.item_scripture_typer_labels_top);
        // Each center text joins several strings with "\n" so they show as separate lines in one
        // TextView.
        String[] labelsCenter =
                new String[]{
                getString(R.string.center_lbl_1),
                        getString(R.string.center_lbl_4).concat("\n").concat(getString(R.string.center_lbl_4a)).concat("\n").concat(getString(R.string.center_lbl_4b))
                };
        String[] body =
                new String[]{
                        getString(R.string.bottom_lbl_1).concat("\n").concat(getString(R.string.bottom_lbl_1a)).concat("\n").concat(getString(R.string.bottom_lbl_1b)),

                        "",
                };
        models = new IntroModel[body.length];
        for (int i = 0; i < body.length; i++) {
            models[i] = new IntroModel();
            models[i].setLogoId(logos.getResourceId(i, -1));
            models[i].setTitleText(labelsTop[i]);
            models[i].setCenterText(labelsCenter[i]);
            models[i].setBottomText(body[i]);
            // With two bodies, model 0 gets type 1 (plain slide) and model 1 gets type 2 (sign-in
            // slide). This holds for any length because the check uses body.length - 1.
            if (i == body.length - 1) {
                models[i].setViewType(2);
            }else {
                models[i].setViewType(1);
            }
        }
        logos.recycle();

        return models;
    }
}
