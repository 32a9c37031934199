/*
 * A search field built as a compound LinearLayout that inflates R.layout.search_bar and wires up
 * its EditText and close icon. The bar is its own TextWatcher and click listener. Each text change
 * shows or hides the close icon and passes non-empty text to the optional SearchBarListener. Text
 * that becomes empty, whether typed away or cleared with the icon, hides the keyboard and reports
 * a cancel. The keyboard's Done action hides the keyboard and takes focus off the field.
 */
package com.welvanex.search_bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvanex.fenvomex.R;

public class SearchBar extends LinearLayout implements TextWatcher, View.OnClickListener {

    private EditText etSearch;

    private ImageView imgSearchIcon;
    private ImageView imgCloseIcon;
    private boolean mIsEnabled;
    private SearchBarListener mSearchBarListener;

    public SearchBar(Context context) {
        super(context);
        init(context, null);
    }


    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SearchBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attributeSet) {
        // Making the bar focusable lets the requestFocus calls below move focus onto the bar
        // itself and away from the EditText.
        setFocusable(true);
        setFocusableInTouchMode(true);
        LayoutInflater.from(context).inflate(R.layout.search_bar, this);

        etSearch = (EditText) findViewById(R.id.etSearch);
        // A hint set in the XML attributes replaces the one from the inflated layout. The typed
        // array is recycled after it is read.
        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SearchBar,
                    0, 0);
            CharSequence hint = typedArray.getText(9);
            if (hint != null) {
                etSearch.setHint(hint);
            }
            typedArray.recycle();
        }
        imgCloseIcon = (ImageView) findViewById(R.id.img_close_icon);

        etSearch.addTextChangedListener(this);

        etSearch.setOnEditorActionListener(new DoneActionListener());

        imgCloseIcon.setOnClickListener(this);
    }

    private void toggleCloseButtonVisibility(boolean b) {
        imgCloseIcon.setVisibility(b ? VISIBLE : INVISIBLE);
    }

    /**
     * Clear the "edit text" so it will display the default text.
     */
    private void clearSearchField() {
        // setText("") fires afterTextChanged, so a registered listener already receives
        // onSearchCanceled there, and then receives it again below.
        etSearch.setText("");
        requestFocus();
        hideKeyboard();
        if (null != mSearchBarListener) {
            mSearchBarListener.onSearchCanceled();
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // The close icon shows only while there is text. INVISIBLE keeps its space, so the field
        // does not shift.
        if (charSequence.length() > 0) {
            toggleCloseButtonVisibility(true);
        } else {
            toggleCloseButtonVisibility(false);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Example: typing "a" calls onSearchTextChange("a"). Deleting it again hides the keyboard
        // and calls onSearchCanceled. Without a listener, neither branch does anything.
        if (null != mSearchBarListener && editable.toString().length() > 0) {
            mSearchBarListener.onSearchTextChange(editable.toString());
        } else {
            if (null != mSearchBarListener) {
                hideKeyboard();
                mSearchBarListener.onSearchCanceled();
            }
        }
    }

    @Override
    public void onClick(View view) {
        clearSearchField();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager;
        // From API 23 the service can be looked up by class; older versions need the string key
        // and a cast.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            inputMethodManager = getContext().getSystemService(InputMethodManager.class);
        else
            inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is caught before the IME handles it, so focus moves to the bar. The event still
        // goes to super, so normal handling continues.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            requestFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setSearchBarChangeListener(SearchBarListener stepListener) {
        this.mSearchBarListener = stepListener;
    }

    public void setSearchHint(int stringResource) {
        etSearch.setHint(stringResource);
    }

    public void enableSearch(boolean b) {
        // This is only a record of the last call. It starts false even though the EditText starts
        // enabled.
        mIsEnabled = b;
        etSearch.setEnabled(b);
    }

    public boolean isSearchEnabled() {
        return mIsEnabled;
    }

    class DoneActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only Done is consumed. Other actions return false and keep their default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                etSearch.clearFocus();
                return true;
            }
            return false;
        }
    }

}
