/*
 * Builds a simple dialog with a centred title, an optional message and a vertical stack of
 * full-width borderless buttons, each preceded by a thin divider. Setters create the views and
 * return this for chaining. create assembles them into the plain Dialog made in the constructor,
 * and show also sizes the window. setTitle must be called before create, because the title view is
 * added without a null check. create or show should run only once per instance, because the stored
 * buttons would otherwise be added to a second parent.
 */
package com.welvanex.fenvomex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.util.ArrayList;

public class AlertStacked {
    private TextView tvTitle, tvMessage;
    /**
     * Buttons keep the order in which the set*Button methods were called; positive, negative and
     * neutral buttons are built the same way.
     */
    private ArrayList<Button> buttonList = new ArrayList<>();
    /**
     * Created in the constructor so that setCancelable and setOnCancelListener act on it directly
     * before create.
     */
    private Dialog dlg;
    private Context context;

    public AlertStacked(Context context) {
        this.context = context;
        this.dlg = new Dialog(context);
    }

    public AlertStacked setTitle(CharSequence title){
        this.tvTitle = new TextView(context);
        this.tvTitle.setTextColor(context.getResources().getColor(R.color.black_lables));
        this.tvTitle.setText(title);
        this.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        this.tvTitle.setPadding(10,25,10,25);
        this.tvTitle.setTextSize(20);
        return this;
    }

    public AlertStacked setTitle(@StringRes int titleId){
        CharSequence title = context.getText(titleId);
        return setTitle(title);
    }

    public AlertStacked setMessage(CharSequence message){
        this.tvMessage = new TextView(context);
        this.tvMessage.setText(message);
        this.tvMessage.setTextColor(context.getResources().getColor(R.color.black_lables));
        this.tvMessage.setGravity(Gravity.CENTER_HORIZONTAL);
        this.tvMessage.setPadding(20, 0, 20, 10);
        this.tvMessage.setTextSize(15);
        return this;
    }

    public AlertStacked setMessage(@StringRes int messageId){
        CharSequence message = context.getText(messageId);
        return setMessage(message);
    }

    /**
     * Each button calls its listener, if any, with a null dialog and which 0, then dismisses the
     * dialog.
     */
    private void addButton(CharSequence button, final DialogInterface.OnClickListener listener, Boolean dimissDlgOnClick){
        Button btn = new Button(context, null, android.R.attr.borderlessButtonStyle);
        btn.setText(button);
        btn.setTextColor(context.getResources().getColor(R.color.colorAccent));
        btn.setAllCaps(false);
        // Passing 0 removes the background that the borderless style would draw.
        btn.setBackgroundResource(0);
        btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onClick(null, 0);
                }
                dlg.dismiss();
            }
        });
        buttonList.add(btn);
    }

    public AlertStacked setPositiveButton(CharSequence positiveButton, @Nullable final DialogInterface.OnClickListener listener){
        addButton(positiveButton, listener, false);
        return this;
    }

    public AlertStacked setPositiveButton(@StringRes int positiveButtonId, @Nullable final DialogInterface.OnClickListener listener){
        CharSequence positiveButton = context.getText(positiveButtonId);
        return setPositiveButton(positiveButton, listener);
    }

    public AlertStacked setNegativeButton(CharSequence positiveButton, @Nullable final DialogInterface.OnClickListener listener){
        addButton(positiveButton, listener, false);
        return this;
    }

    public AlertStacked setNegativeButton(@StringRes int negativeButtonId, @Nullable final DialogInterface.OnClickListener listener){
        CharSequence negativeButton = context.getText(negativeButtonId);
        return setNegativeButton(negativeButton, listener);
    }

    public AlertStacked setNeutralButton(CharSequence positiveButton, @Nullable final DialogInterface.OnClickListener listener){
        addButton(positiveButton, listener, false);
        return this;
    }

    public AlertStacked setNeutralButton(@StringRes int negativeButtonId, @Nullable final DialogInterface.OnClickListener listener){
        CharSequence negativeButton = context.getText(negativeButtonId);
        return setNeutralButton(negativeButton, listener);
    }

    public AlertStacked setOnCancelListener(@Nullable final DialogInterface.OnCancelListener onCancelListener){
        dlg.setOnCancelListener(onCancelListener);
        return this;
    }

    public AlertStacked setCancelable(boolean status){
        dlg.setCancelable(status);
        return this;
    }

    /**
     * Builds the layout from the views set so far; the message is optional but the title is not.
     */
    public Dialog create(){
        dlg.requestWindowFeature(1);

        //Content Container
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(tvTitle);
        if (tvMessage != null) linearLayout.addView(tvMessage);

        LinearLayout buttonContainer = new LinearLayout(context);
        buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        buttonContainer.setPadding(0, 15, 0, 15);

        int color = context.getResources().getColor(R.color.et_outline_grey);
        // All dividers share one LayoutParams, whose height comes from R.dimen.divider_height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,context.getResources().getDimensionPixelOffset(R.dimen.divider_height));

        for(Button button: buttonList){
            View v = new View(context);
            v.setBackgroundColor(color);
            v.setLayoutParams(params);
            buttonContainer.addView(v);
            buttonContainer.addView(button);
        }

        linearLayout.addView(buttonContainer);

        this.dlg.setContentView(linearLayout);
        return this.dlg;
    }

    /**
     * The width is set after show, once the window is displayed, and the returned dialog is the
     * same object as this.dlg. For example, a screen 1080 px wide in portrait gives 1026 px, and
     * 2400 px in landscape gives 1080 px.
     */
    public Dialog show(){
        Dialog dlg = create();
        dlg.show();
        int orientation = context.getResources().getConfiguration().orientation;
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels);
        WindowManager.LayoutParams layoutParams = this.dlg.getWindow().getAttributes();
        if(Configuration.ORIENTATION_LANDSCAPE == orientation) {
            layoutParams.width = (int) (width * 0.45);
        } else {
            layoutParams.width = (int) (width * 0.95);
        }
        this.dlg.getWindow().setAttributes(layoutParams);
        return dlg;
    }
}
