/*
 * Builds the onboarding slides for the memory Bible and shows them in a SlidingIntroView. Slide
 * images, top labels and center labels come from resource arrays, while the bottom text is built
 * in code. Building the view also marks onboarding as done. On resume, if the host is
 * ActivityMain, the bottom bar, ads and action bar are hidden so the slides fill the screen.
 */
package com.welvanex.bible_memory.view_controllers;

import android.content.res.TypedArray;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvanex.intro_pager_adapter.IntroModel;
import com.welvanex.intro_pager_adapter.SlidingIntroView;
import com.welvanex.fenvomex.ActivityMain;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.STFragment;
import com.welvanex.fenvomex.Utilities;

public class MBIntroFragment extends STFragment {

    /**
     * Captured in onCreate and reused in onCreateView and onResume.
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
        // The flag is saved as soon as the slides are created, before the user reaches any slide.
        Utilities.SavePreferenceBoolean("is_on_boarding_done", true, context);
        return introView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The instanceof check keeps other host activities from being cast.
        if (context instanceof ActivityMain) {
            ((ActivityMain) context).hideBottomBar();
            ((ActivityMain) context).hideAds();
            ((ActivityMain) context).getSupportActionBar().hide();
        }
    }
    /**
     * Returns one model per entry of body. Each resource array must hold at least body.length
     * entries: a shorter string array throws, while a missing drawable entry gives the default -1.
     */
    private IntroModel[] getPagerItems() {
        IntroModel[] models;
        TypedArray logos = getResources().obtainTypedArray(R.array.item_scripture_typer_drawables);
        String[] labelsTop = getResources().getStringArray(R.array.item_scripture_typer_labels_top);
        String[] labelsCenter = getResources().getStringArray(R.array.item_scripture_typer_labels_center);
        // Two entries, because of the trailing comma: joined bottom labels for the first slide and
        // an empty string for the second.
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
            if (i == 3) {
                models[i].setViewType(2);
            }else {
                models[i].setViewType(1);
            }
        }
        // Recycles the TypedArray only after the loop has read all resource ids it needs.
        logos.recycle();

        return models;
    }
}
