/*
 * ImageView that, when its drawable is a BitmapDrawable, draws a rounded-corner bitmap built by
 * Utilities from the view's width and height instead of the normal drawing. Any other drawable, or
 * none, is drawn by the standard ImageView code.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewRounded extends ImageView {
    public ImageViewRounded(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageViewRounded(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewRounded(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        if( drawable != null && (drawable instanceof BitmapDrawable) ) {
            Bitmap b =  ((BitmapDrawable)drawable).getBitmap() ;
            // A mutable ARGB_8888 copy is made on each draw pass, so the bitmap held by the
            // drawable is never modified.
            Bitmap bitmap = b.copy(Bitmap.Config.ARGB_8888, true);

            int w = getWidth();
            int h = getHeight();

            // The radius 10 and the four boolean flags are passed straight to Utilities, which
            // decides their effect; the result is drawn at the top-left corner.
            Bitmap roundBitmap = Utilities.getRoundedCornerBitmap(getContext(), bitmap, 10,
                    w, h, true, false, true, false);
            canvas.drawBitmap(roundBitmap, 0,0, null);
        } else {
            super.onDraw(canvas);
        }
    }
}
