/*
 * Plays the introduction video in a full-screen style: onCreate locks orientation on phones and
 * unlocks it on tablets, onCreateView attaches playback controls to the video view and hides the
 * action bar, and onResume hides ads through the host activity.
 */
package com.welvanex.fenvomex;

import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

public class FragVideoIntro extends STFragment {
    private FragmentActivity context;
    private View vFragVideoIntro;
    private VideoView vidView;
    private MediaController mController;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        setTitle(getResources().getString(R.string.video_title));
        setScreenTitle("FragVideoIntroduction");

        // Phones get Utilities.LockOrientation with mode 2; tablets get their orientation
        // unlocked.
        if (!Utilities.isTablet(context)) {
            Utilities.LockOrientation(context, 2);
        } else {
            Utilities.UnlockOrientation(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        vFragVideoIntro = pInflater.inflate(R.layout.frag_video_intro, pContainer, false);
        vidView = (VideoView) vFragVideoIntro.findViewById(R.id.videoView);
        mController = new MediaController(context);
        // Anchoring the controller to the video view places the playback controls over it.
        mController.setAnchorView(vidView);
        vidView.setMediaController(mController);
        context.getActionBar().hide();


        return vFragVideoIntro;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        // Each resume hides ads through the host, so this fragment must be hosted by ActivityMain
        // or the cast fails.
        super.onResume();

        context.getRequestedOrientation();

        ((ActivityMain) context).hideAds();
    }
}
