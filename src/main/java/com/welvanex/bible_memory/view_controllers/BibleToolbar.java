/*
 * Toolbar view that inflates bible_toolbar into itself and forwards taps on the title, menu icon,
 * search icon and right-hand button to one BibleMenuListener as a view id. enableBackButton
 * switches the menu icon between back and overflow and also changes what a tap on it reports.
 * setReadOnlyMode strips the interactive parts for screens that only display.
 */
package com.welvanex.bible_memory.view_controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.fenvomex.R;

public class BibleToolbar extends ConstraintLayout implements View.OnClickListener {

    private TextView txtTitle;
    private ImageButton imgMenu;
    private ImageView imgSearch;
    private Button btnRightMenu;
    private BibleMenuListener mMenuListener;
    private boolean mIsUpEnabled;

    /**
     * Each constructor calls init, so the child views exist whether the toolbar is created in code
     * or inflated from XML.
     */
    public BibleToolbar(Context context) {
        super(context);
        init(context, null);
    }

    public BibleToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BibleToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        // Attaches the layout to this view, so the findViewById calls below search its own
        // children.
        LayoutInflater.from(context).inflate(R.layout.bible_toolbar, this, true);

        txtTitle = findViewById(R.id.txt_title);
        imgMenu = findViewById(R.id.img_menu);
        imgSearch = findViewById(R.id.img_search);
        btnRightMenu = findViewById(R.id.btn_right);

        txtTitle.setOnClickListener(this);
        imgMenu.setOnClickListener(this);
        imgSearch.setOnClickListener(this);
        btnRightMenu.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks are dropped.
        if(mMenuListener != null){
            // With back enabled, the menu icon reports -11 instead of its own id, so the listener
            // can tell going back from opening the menu.
            if(v.getId() == R.id.img_menu && mIsUpEnabled){
                mMenuListener.onBibleMenuSelected(-11);
            }else {
                mMenuListener.onBibleMenuSelected(v.getId());
            }
        }
    }

    /**
     * Back mode hides the search icon with INVISIBLE, which keeps its space so the title does not
     * shift.
     */
    public void enableBackButton(boolean enabled){
        mIsUpEnabled = enabled;

        if(enabled){
            imgSearch.setVisibility(View.INVISIBLE);
            imgMenu.setImageResource(R.drawable.ic_back);
        }else{
            imgSearch.setVisibility(View.VISIBLE);
            imgMenu.setImageResource(R.drawable.ic_action_overflow);
        }
        // The right button's text is refreshed with the current translation id from Versification
        // each time the back state changes.
        btnRightMenu.setText(Versification.getInstance().getCurrentBibleTranslationId());
    }

    public void setMenuListener(BibleMenuListener menuListener){
        mMenuListener = menuListener;
    }

    public void setTitle(String title){
        txtTitle.setText(title);
    }

    /**
     * Read-only mode removes the title's arrow and clickability and hides the right button and the
     * search icon. Leaving it restores the title and the right button, but the search icon comes
     * back only through enableBackButton(false).
     */
    public void setReadOnlyMode(boolean readOnly){

        if(readOnly){
            txtTitle.setClickable(false);
            txtTitle.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            btnRightMenu.setVisibility(GONE);
            imgSearch.setVisibility(GONE);
        }else{
            txtTitle.setClickable(true);
            txtTitle.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_arrow_down,0);
            btnRightMenu.setVisibility(VISIBLE);
        }

    }

    public void setMenuIcon(int resId){
        imgMenu.setImageResource(resId);
    }

    public void setSearchIcon(int resId){
        imgSearch.setImageResource(resId);
    }

    public void setRightMenu(String title){
        btnRightMenu.setText(title);
    }

    public String getRightMenuTitle(){
        return btnRightMenu.getText().toString();
    }
}
