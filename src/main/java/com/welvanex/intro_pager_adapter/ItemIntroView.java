package com.welvanex.intro_pager_adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.FragLogin;
import com.welvanex.fenvomex.Utilities;
import com.thebluealliance.spectrum.R;

/**
 * One intro slide. It inflates either the plain slide layout or the secondary sign-in layout, then
 * fills logo, title, center and bottom text from an IntroModel. A null model or view type 2
 * selects the secondary layout and wires its three buttons to onClick. A click saves the
 * onboarding flag and, depending on the button, either moves to the login screen or leaves the
 * intro and switches to tab 0 with a broadcast.
 */
public class ItemIntroView extends ConstraintLayout implements View.OnClickListener{
    /**
     * With no model the secondary layout is inflated and setData is skipped, so its texts and
     * image stay as the layout defines them.
     */
    public ItemIntroView(Context context) {
        super(context);
        init(context, null);
    }

    public ItemIntroView(Context context, IntroModel model) {
        super(context);
        init(context, model);
    }

    private void init(Context context, IntroModel model) {
        setBackgroundResource(R.color.white);
        // The buttons are looked up only in this branch, because only the secondary layout is
        // expected to contain them.
        if (model == null || model.getViewType() == 2) {
            LayoutInflater.from(context)
                    .inflate(com.welvanex.fenvomex.R.layout.item_view_intro_secondary, this, true);
            findViewById(com.welvanex.fenvomex.R.id.txtSignUp).setOnClickListener(this);
            findViewById(com.welvanex.fenvomex.R.id.txtSignIn).setOnClickListener(this);
            findViewById(com.welvanex.fenvomex.R.id.txtSignUpLater).setOnClickListener(this);
            ((TextView) findViewById(com.welvanex.fenvomex.R.id.textView29)).setText("- ".concat(getResources().getString(com.welvanex.fenvomex.R.string.intro_lbl_or)).concat(" -"));
        } else {
            LayoutInflater.from(context)
                    .inflate(com.welvanex.fenvomex.R.layout.item_view_intro, this, true);
        }
        // setData runs after inflation because it looks up views that the inflated layout
        // provides.
        if (model != null) {
            setData(model);
        }

    }
    /**
     * Both layouts must contain imgLogo, txtCenter, txtBottom and txtTitle; setData calls methods
     * on each lookup without a null check.
     */
    public void setData(IntroModel model){
        ((ImageView) findViewById(com.welvanex.fenvomex.R.id.imgLogo)).setImageResource(model.getLogoId());
        ((TextView) findViewById(com.welvanex.fenvomex.R.id.txtCenter)).setText(model.getCenterText());

        ((TextView) findViewById(com.welvanex.fenvomex.R.id.txtBottom)).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        ((TextView) findViewById(com.welvanex.fenvomex.R.id.txtBottom)).setText(model.getBottomText());
        // A non-empty title is shown. An empty title is hidden only for view type 1, so on the
        // secondary layout it stays visible.
        if (!TextUtils.isEmpty(model.getTitleText())) {
            ((TextView) findViewById(com.welvanex.fenvomex.R.id.txtTitle)).setText(model.getTitleText());
        }else if (model.getViewType() == 1) {
            findViewById(com.welvanex.fenvomex.R.id.txtTitle).setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Every click, including one whose id matches no case, marks onboarding as done before the
        // switch.
        Utilities.SavePreferenceBoolean("is_on_boarding_done", true, getContext());
        // The "value" extra tells the receiver which button was pressed: 1 for sign in or sign up,
        // 2 for later.
        Intent i = new Intent("onBoard");
        switch (view.getId()) {
            case com.welvanex.fenvomex.R.id.txtSignIn:
            case com.welvanex.fenvomex.R.id.txtSignUp:
                // Pops the intro first so the login screen is pushed in its place rather than on
                // top of it.
                BottomNavigationController.getInstance().popFragment();
                BottomNavigationController.getInstance().pushFragment(new FragLogin());
                i.putExtra("value", 1);
                break;
            // Only this branch sends the broadcast, after popping the intro and switching to tab
            // 0.
            case com.welvanex.fenvomex.R.id.txtSignUpLater:
                i.putExtra("value", 2);
                BottomNavigationController.getInstance().popFragment();
                BottomNavigationController.getInstance().switchTab(0);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
                break;
        }
    }
}
