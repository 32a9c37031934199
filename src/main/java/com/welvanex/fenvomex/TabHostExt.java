/*
 * A TabHost with nothing added: both constructors only pass the context and layout attributes on
 * to TabHost.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class TabHostExt extends TabHost {

    public TabHostExt(Context context) {
        super(context);
    }

    public TabHostExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
