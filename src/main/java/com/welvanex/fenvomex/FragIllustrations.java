/*
 * Gives a verse a freehand drawing screen: finger strokes over an optional saved picture, with
 * colours, an eraser, brush size, undo/redo, zoom with a panning pad, copy/paste of the visible
 * area, and saving to a PNG. Sizing is deferred: onCreateView loads any stored image, then posted
 * work waits for layout, measures the drawing wrapper, sizes the canvas and background bitmap, and
 * only then adds the inner DrawingPanel to its container. The outer fragment and the inner panel
 * share state through fields: bmpBackground and bFileExists decide what the panel paints under its
 * strokes, and every stroke, undo, redo or clear resets bAlreadySaved. saveDrawing renders the
 * panel to the verse's file, queues an upload, marks the verse as illustrated and broadcasts the
 * edit.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.SyncWorker;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.fragment_stack.BottomNavigationController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Holds every view reference and all zoom and pan state, so all handlers run on the UI thread and
 * read each other's fields directly.
 */
public class FragIllustrations extends STFragment {

    /**
     * Set once in the constructor to 23/32, that is 0.71875.
     */
    private final float ffHEIGHT_WIDTH_RATIO;
    private final static float LANDSCAPE_DRAWING_RATIO = 0.67f;
    /**
     * Pixels cut from each side of the container in landscape, so the canvas is 16 pixels narrower
     * and shorter than its container.
     */
    private static final int CANVAS_PADDING = 8;
    /**
     * Reference width; together with BASE_CANVAS_HEIGHT it sets the screen scale multiplier and
     * the pan limits in onDrag.
     */
    private static final int BASE_CANVAS_WIDTH = 640;
    private static final int BASE_CANVAS_HEIGHT = 460;
    private DrawingPanel drawView;
    private FragmentActivity context;
    /**
     * Arrow size at the current zoom, equal to the measured size divided by fZoomScale.
     */
    private float currentArrowHeight;
    private float currentArrowWidth;
    /**
     * Wrap-content size of the move arrow, measured once after the canvas is sized.
     */
    private float fArrowHeight, fArrowWidth;
    /**
     * Wrap-content size of the navigation pad; onDrag treats it as the full range of the pan
     * position.
     */
    private float rlNavHeight, rlNavWidth;
    /**
     * Arrow position as a fraction of the pad's free travel, from 0 at the left or top edge to 1
     * at the right or bottom edge.
     */
    private float fXPct;
    private float fYPct;
    /**
     * Container position from the last onDrag call; the copy button reads it to find which part of
     * the drawing is on screen.
     */
    private int iDrawingContainerX;
    private int iDrawingContainerY;
    /**
     * Scale from calculateOptimalDimensions; zooming multiplies the container's scale by it.
     */
    private float screenScaleMultiplier;
    /**
     * Offsets that centre the canvas in landscape (8 and 8 with the current padding, otherwise 0);
     * restored when zoom returns to 1.
     */
    private float fXOffset;
    private float fYOffset;
    private ImageView ivMoveArrow;
    private ImageView ivColorEraser;
    private float scale;
    private Bitmap bmpBackground;
    private ArrayList<TextView> alButtons;
    private String sVerseGuid;
    private MemoryVerse mVerse;
    private String sFullVerseText;
    private Bitmap bmpClip;
    /**
     * Whole-number zoom level, kept between 1 and 8 by the zoom buttons.
     */
    private float fZoomScale = 1;
    private LinearLayout llDrawingContainer;
    /**
     * Last touch point on the navigation pad; zoom out re-applies it through onDrag.
     */
    private float fLastX = 0, fLastY = 0;
    /**
     * True once there is a background bitmap to paint, either loaded from disk or created blank in
     * handleBitmapCreation.
     */
    private boolean bFileExists = false;
    /**
     * Starts true so that leaving an untouched screen asks nothing; the panel sets it false on any
     * touch, undo, redo or clear.
     */
    private boolean bAlreadySaved = true;
    /**
     * Set by the copy button; paste does nothing until this is true and bmpClip is set.
     */
    private boolean bClipExists = false;
    private RelativeLayout rlNavLayout;
    /**
     * Canvas size in pixels from the last sizing pass; onDrag uses it to work out the pan limits.
     */
    private int iScreenWidth;
    private int iAdjustedScreenHeight;

    /**
     * No-argument constructor, as the platform needs in order to recreate fragments; the verse id
     * comes from the arguments bundle.
     */
    public FragIllustrations(){
        ffHEIGHT_WIDTH_RATIO = 23f / 32f;
    }

    /**
     * Reads "sVerseGuid" from the arguments, so the fragment must be created with that key or
     * getString returns null. The display text adds a verse range only when start and end differ,
     * for example text + " John 3:16" or text + " John 3:16-18"; the ends are compared by their
     * string forms.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        sVerseGuid = getArguments().getString("sVerseGuid");
        mVerse = new MemoryVerse(context, sVerseGuid);
        sFullVerseText = mVerse.VerseText + " " +
                mVerse.RefBook + " " +
                mVerse.RefChapter + ":" +
                mVerse.RefVerseStart +
                (!mVerse.RefVerseStart.toString().equals(mVerse.RefVerseEnd.toString()) ? ("-" + mVerse.RefVerseEnd) : "");
    }

    /**
     * Builds the view in a fixed order: the DrawingPanel is created before setupLayoutAndCanvas
     * and loadPreviousImage, because both use drawView. The stored image is loaded here,
     * synchronously, while canvas sizing is posted and runs later, so bmpBackground is ready when
     * handleBitmapCreation decides whether to create or resize it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Hide keyboard first (if it's open)
        Utilities.HideKeyboard(context);
        
        View v = inflater.inflate(R.layout.frag_illustrations, container, false);

        setScreenTitle(getString(R.string.illustrations_scrn_title));

        llDrawingContainer = v.findViewById(R.id.flDrawingContainer);
        drawView = new DrawingPanel(context);
        setupLayoutAndCanvas(v);

        rlNavLayout = v.findViewById(R.id.rlNavLayout);
        ivMoveArrow = v.findViewById(R.id.ivMoveArrow);
        ivMoveArrow.setVisibility(View.GONE);
        drawView.setColor(Color.BLACK);
        drawView.setBrushSize(6);
        // The bar runs from 0 to 30, but its thumb is not set to the starting width of 6. The new
        // width is applied only when the finger lifts and affects later strokes only. At 0 the
        // stroke width is zero, which Android paints as a one-pixel hairline.
        SeekBar sbBrushSize = v.findViewById(R.id.sbBrushSize);
        sbBrushSize.setMax(30);
        sbBrushSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                drawView.setBrushSize(seekBar.getProgress());
            }
        });

        bFileExists = loadPreviousImage();

        setUpColorButtons(v);
        setUpMenuButtons(v);
        setUpActionButtons(v);

        return v;
    }
    
    /**
     * If the layout lacks either the wrapper or the controls container, nothing is scheduled, so
     * the panel is never sized or added and the drawing area stays empty. The 100 ms delay lets a
     * closing soft keyboard give back its space before anything is measured.
     */
    private void setupLayoutAndCanvas(View v){
        LinearLayout drawingWrapper = v.findViewById(R.id.drawingWrapper);
        LinearLayout controlsContainer = v.findViewById(R.id.controlsContainer);
        
        if (drawingWrapper != null && controlsContainer != null) {
            // First ensure keyboard is hidden
            Utilities.HideKeyboard(context);
            
            // Wait for keyboard to dismiss before measuring
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupLayoutAfterKeyboardDismissal(v, drawingWrapper, controlsContainer);
                }
            }, 100);
        }
    }
    
    /**
     * Sizing runs on the first global layout pass after the delay. A second try 500 ms later
     * covers the case where no further layout pass happens. The retry runs only while the
     * container still has no child, meaning setupDrawingView has not added the panel yet, and
     * setupDrawingView itself checks getParent, so the panel is never added twice.
     */
    private void setupLayoutAfterKeyboardDismissal(View vFragIllustrations, LinearLayout drawingWrapper, LinearLayout controlsContainer) {
        // Continue with layout setup - wait for layout pass
        vFragIllustrations.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Remove listener to avoid multiple calls
                vFragIllustrations.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                
                // The listener removes itself first, because the layout parameter changes made
                // below start another layout pass that would otherwise call it again.
                applyAdaptiveLayoutIfNeeded(vFragIllustrations, drawingWrapper, controlsContainer);
                calculateCanvasSizeFromDrawingArea(drawingWrapper, vFragIllustrations);
            }
        });
        
        // Fallback: if layout changes already happened, check after a short delay
        vFragIllustrations.postDelayed(() -> {
            // Only retry if drawing view hasn't been properly setup
            if (drawView != null && llDrawingContainer != null && llDrawingContainer.getChildCount() == 0) {
                applyAdaptiveLayoutIfNeeded(vFragIllustrations, drawingWrapper, controlsContainer);
                calculateCanvasSizeFromDrawingArea(drawingWrapper, vFragIllustrations);
            }
        }, 500);
    }
    
    /**
     * In landscape only, sets both heights to 0 so that the weights split the free height 2:1: two
     * thirds to drawing and one third to controls. Portrait keeps the XML layout unchanged.
     */
    private void applyAdaptiveLayoutIfNeeded(View view, LinearLayout drawingWrapper, LinearLayout controlsContainer) {
        int orientation = getResources().getConfiguration().orientation;
        
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Apply layout weights in landscape
            LinearLayout.LayoutParams drawingParams = (LinearLayout.LayoutParams) drawingWrapper.getLayoutParams();
            LinearLayout.LayoutParams controlsParams = (LinearLayout.LayoutParams) controlsContainer.getLayoutParams();
            
            if (drawingParams != null && controlsParams != null) {
                // Make drawing area dominant in landscape
                drawingParams.weight = 2.0f;
                drawingParams.height = 0;
                controlsParams.weight = 1.0f;
                controlsParams.height = 0;
                
                drawingWrapper.setLayoutParams(drawingParams);
                controlsContainer.setLayoutParams(controlsParams);
            }
        }
    }
    
    /**
     * A wrapper that has not been laid out yet reports 0 by 0, and then nothing is sized; the
     * later retry or layout pass must supply real sizes.
     */
    private void calculateCanvasSizeFromDrawingArea(LinearLayout drawingWrapper, View fallbackView) {
        // Ensure view is not null
        if (fallbackView == null) {
            return;
        }
        
        // Use drawing wrapper dimensions for proper container sizing
        int width, height;
        if (drawingWrapper != null) {
            width = drawingWrapper.getWidth();
            height = drawingWrapper.getHeight();
        } else {
            // Fallback if drawing wrapper not found
            width = fallbackView.getWidth();
            height = fallbackView.getHeight();
        }
        
        if (width > 0 && height > 0) {
            calculateCanvasSize(width, height);
        }
    }
    
    /**
     * The order matters: layout params first, then the bitmap at the new size, then the panel
     * (which is added to the container here), then the pad measurements, and last the stored
     * values that the zoom and drag handlers read.
     */
    private void calculateCanvasSize(int containerWidth, int containerHeight) {
        CanvasDimensions dimensions = calculateOptimalDimensions(containerWidth, containerHeight);
        updateLayoutParameters(dimensions);
        handleBitmapCreation(dimensions.width, dimensions.height);
        setupDrawingView(dimensions.width, dimensions.height);
        initializeNavigationElements();
        storeDrawingValues(dimensions);
    }
    
    /**
     * Example in landscape: a 656x476 container becomes 640x460 with offsets 8 and 8, and scale is
     * max(640/640, 460/460) = 1. In portrait there is no padding, so a 1080x776 area keeps its
     * size and scale is max(1.6875, 1.687) = 1.6875. The larger ratio is kept, so the base 640x460
     * area covers the canvas in both directions.
     */
    private CanvasDimensions calculateOptimalDimensions(int containerWidth, int containerHeight) {
        int finalWidth = containerWidth;
        int finalHeight = containerHeight;
        float xOffset = 0;
        float yOffset = 0;
        
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Reduce canvas by 8px on each side
            finalWidth = containerWidth - (CANVAS_PADDING * 2);
            finalHeight = containerHeight - (CANVAS_PADDING * 2);
            // Center the canvas in the allocated drawing container
            xOffset = (containerWidth - finalWidth) / 2.0f;
            yOffset = (containerHeight - finalHeight) / 2.0f;
        }
        
        // Calculate scale to fit base canvas dimensions
        float scale = Math.max((float)finalWidth / (float)BASE_CANVAS_WIDTH, 
                               (float)finalHeight / (float)BASE_CANVAS_HEIGHT);
        
        return new CanvasDimensions(finalWidth, finalHeight, xOffset, yOffset, scale);
    }
    
    /**
     * The panel and its container get the same fixed size, and the container is moved by the
     * centring offsets with setX and setY rather than by margins.
     */
    private void updateLayoutParameters(CanvasDimensions dimensions) {
        if (drawView == null || llDrawingContainer == null) {
            return;
        }
        
        // Update drawing view layout params
        LinearLayout.LayoutParams drawViewParams = new LinearLayout.LayoutParams(
                dimensions.width, dimensions.height);
        drawView.setLayoutParams(drawViewParams);
        
        // Update container layout params and position
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                dimensions.width, dimensions.height);
        llDrawingContainer.setLayoutParams(containerParams);
        llDrawingContainer.setX(dimensions.xOffset);
        llDrawingContainer.setY(dimensions.yOffset);
    }
    
    /**
     * With no stored file, a blank ARGB_8888 bitmap of the canvas size is made and bFileExists is
     * set true so onDraw paints it. With a stored file of another size, the bitmap is stretched to
     * fit. An out-of-memory or invalid-size error is only logged, and bmpBackground keeps its
     * earlier value.
     */
    private void handleBitmapCreation(int canvasWidth, int canvasHeight) {
        if (canvasWidth <= 0 || canvasHeight <= 0) {
            return;
        }
        
        Log.d("FragIllustrations", "handleBitmapCreation: canvas=" + canvasWidth + "x" + canvasHeight + 
              ", bFileExists=" + bFileExists + ", bmpBackground=" + 
              (bmpBackground != null ? bmpBackground.getWidth() + "x" + bmpBackground.getHeight() : "null"));
        
        try {
            if (!bFileExists) {
                // No existing illustration - create new bitmap
                bmpBackground = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                bFileExists = true;
                Log.d("FragIllustrations", "Created new bitmap: " + canvasWidth + "x" + canvasHeight);
            } else if (bmpBackground != null) {
                // Existing illustration found - check if we need to resize
                if (bmpBackground.getWidth() != canvasWidth || bmpBackground.getHeight() != canvasHeight) {
                    Log.d("FragIllustrations", "Bitmap dimensions mismatch - resizing from " + 
                          bmpBackground.getWidth() + "x" + bmpBackground.getHeight() + " to " + canvasWidth + "x" + canvasHeight);
                    resizeExistingBitmap(canvasWidth, canvasHeight);
                } else {
                    Log.d("FragIllustrations", "Bitmap dimensions match - no resize needed");
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e("Scripture Typer", "Out of memory creating bitmap: " + canvasWidth + "x" + canvasHeight);
        } catch (IllegalArgumentException e) {
            Log.e("Scripture Typer", "Invalid bitmap dimensions: " + canvasWidth + "x" + canvasHeight);
        }
    }
    
    /**
     * Draws the whole old bitmap into the whole new rectangle, so the aspect ratio is not kept;
     * for example, a 640x460 image stretched to 1080x776 scales x by 1.6875 and y by about 1.687.
     */
    private void resizeExistingBitmap(int newWidth, int newHeight) {
        if (bmpBackground == null || bmpBackground.isRecycled()) {
            Log.e("FragIllustrations", "resizeExistingBitmap: bmpBackground is null or recycled");
            return;
        }
        
        Log.d("FragIllustrations", "resizeExistingBitmap: resizing " + 
              bmpBackground.getWidth() + "x" + bmpBackground.getHeight() + " to " + newWidth + "x" + newHeight);
        
        // On failure the old bitmap stays in bmpBackground, so onDraw still paints it, unscaled,
        // at the top-left corner.
        try {
            // Create a new bitmap with the new dimensions
            Bitmap resizedBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resizedBitmap);
            
            // Draw the existing bitmap scaled to the new size
            canvas.drawBitmap(bmpBackground, 
                new Rect(0, 0, bmpBackground.getWidth(), bmpBackground.getHeight()),
                new Rect(0, 0, newWidth, newHeight), 
                null);
            
            // Replace the old bitmap
            bmpBackground = resizedBitmap;
            Log.d("FragIllustrations", "resizeExistingBitmap: successfully resized bitmap");
        } catch (OutOfMemoryError e) {
            Log.e("Scripture Typer", "Out of memory resizing bitmap: " + newWidth + "x" + newHeight);
        } catch (IllegalArgumentException e) {
            Log.e("Scripture Typer", "Invalid bitmap resize dimensions: " + newWidth + "x" + newHeight);
        }
    }
    
    private void setupDrawingView(int canvasWidth, int canvasHeight) {
        if (drawView == null) {
            Log.e("FragIllustrations", "setupDrawingView: drawView is null");
            return;
        }
        
        // updateCanvasDimensions only invalidates the panel; the bitmap is read from bmpBackground
        // each time onDraw runs.
        Log.d("FragIllustrations", "setupDrawingView: canvasWidth=" + canvasWidth + ", canvasHeight=" + canvasHeight +
              ", bFileExists=" + bFileExists + ", bmpBackground=" + (bmpBackground != null ? "not null" : "null"));
        
        // Update the drawing view with new canvas dimensions
        drawView.updateCanvasDimensions(canvasWidth, canvasHeight, bmpBackground);
        
        // If we loaded an existing image, make sure it gets drawn
        if (bFileExists && bmpBackground != null) {
            Log.d("FragIllustrations", "setupDrawingView: calling setScreenNotCleared because we have a loaded image");
            drawView.setScreenNotCleared();
        }
        
        // Add drawing view to container if not already added
        if (drawView.getParent() == null) {
            Log.d("FragIllustrations", "setupDrawingView: adding drawView to container");
            llDrawingContainer.addView(drawView);
        } else {
            Log.d("FragIllustrations", "setupDrawingView: drawView already has parent");
        }
    }
    
    /**
     * measure(0, 0) passes UNSPECIFIED specs for both axes, so these are wrap-content sizes and do
     * not depend on the parent. The arrow is measured even while it is GONE.
     */
    private void initializeNavigationElements() {
        if (rlNavLayout == null || ivMoveArrow == null) {
            return;
        }
        
        // Cache navigation element dimensions
        rlNavLayout.measure(0, 0);
        rlNavWidth = rlNavLayout.getMeasuredWidth();
        rlNavHeight = rlNavLayout.getMeasuredHeight();
        ivMoveArrow.measure(0, 0);
        fArrowWidth = ivMoveArrow.getMeasuredWidth();
        fArrowHeight = ivMoveArrow.getMeasuredHeight();
    }
    
    /**
     * These values are replaced on each sizing pass; the zoom buttons, onDrag and the copy button
     * read them afterwards.
     */
    private void storeDrawingValues(CanvasDimensions dimensions) {
        screenScaleMultiplier = dimensions.scale;
        fXOffset = dimensions.xOffset;
        fYOffset = dimensions.yOffset;
        iScreenWidth = dimensions.width;
        iAdjustedScreenHeight = dimensions.height;
    }

    /**
     * Both lifecycle methods cast the host to ActivityMain, so this fragment may only be shown
     * inside that activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((ActivityMain)context).hideBottomBars();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((ActivityMain)context).showBottomBar();
    }

    /**
     * Looks for <verse id>.png in the app's files directory and copies the decoded image into a
     * mutable ARGB_8888 bitmap, so paste can replace it and it can be resized. If decoding gives
     * null, the copy call throws, the catch logs it and false is returned, and then
     * handleBitmapCreation treats the verse as having no image.
     */
    private boolean loadPreviousImage() {
        try {
            File fileStored = new File(context.getFilesDir().getAbsolutePath() + "/" + sVerseGuid + ".png");
            Log.d("FragIllustrations", "Looking for illustration file: " + fileStored.getAbsolutePath());
            Log.d("FragIllustrations", "File exists: " + fileStored.exists());
            
            if (fileStored.exists()) {
                FileInputStream inputStream = new FileInputStream(fileStored);
                Bitmap loadedBitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                bmpBackground = loadedBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Log.d("FragIllustrations", "Successfully loaded illustration with dimensions: " + loadedBitmap.getWidth() + "x" + loadedBitmap.getHeight());

                // Make sure the drawing view knows not to clear the background
                if (drawView != null) {
                    drawView.setScreenNotCleared();
                }
                return true;
            }
        } catch (Exception e) {
            Log.e("Scripture Typer", "File Read Error ||| " + e.getMessage());
        }
        return false;
    }

    //region Color Buttons
    private void setUpColorButtons(View v){
        // Eraser
        ivColorEraser = v.findViewById(R.id.ivColorEraser);
        // Alpha 122 shows the eraser as unselected and 255 as selected. The eraser paints opaque
        // white strokes; it does not remove pixels, so a saved image keeps white marks over the
        // background.
        ivColorEraser.setImageAlpha(122);
        ivColorEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.setColor(Color.WHITE);
                setButtonCheck(null);
                ivColorEraser.setImageAlpha(255);
            }
        });

        // Black
        TextView btnColorBlack = v.findViewById(R.id.btnColorBlack);
        // Each colour button sets the colour for the next stroke only; strokes already drawn keep
        // the colour stored with them.
        btnColorBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.setColor(Color.BLACK);
                setButtonCheck(btnColorBlack);
            }
        });

        // Red
        TextView btnColorRed = v.findViewById(R.id.btnColorRed);
        btnColorRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.setColor(Color.RED);
                setButtonCheck(btnColorRed);
            }
        });

        // Brown
        TextView btnColorBrown = v.findViewById(R.id.btnColorBrown);
        btnColorBrown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.setColor(Color.rgb(153,102,51));
                setButtonCheck(btnColorBrown);
            }
        });

        // Orange
        TextView btnColorOrange = v.findViewById(R.id.btnColorOrange);
        btnColorOrange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.setColor(Color.rgb(255, 127, 0));
                setButtonCheck(btnColorOrange);
            }
        });

        // Yellow
        TextView btnColorYellow = v.findViewById(R.id.btnColorYellow);
        btnColorYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.setColor(Color.YELLOW);
                setButtonCheck(btnColorYellow);
            }
        });

        // Green
        TextView btnColorGreen = v.findViewById(R.id.btnColorGreen);
        btnColorGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.setColor(Color.GREEN);
                setButtonCheck(btnColorGreen);
            }
        });

        // Blue
        TextView btnColorBlue = v.findViewById(R.id.btnColorBlue);
        btnColorBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.setColor(Color.BLUE);
                setButtonCheck(btnColorBlue);
            }
        });

        // Purple
        TextView btnColorPurple = v.findViewById(R.id.btnColorPurple);
        btnColorPurple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.setColor(Color.rgb(64, 0, 128));
                setButtonCheck(btnColorPurple);
            }
        });

        // Holds the eight colour buttons that setButtonCheck walks through; their order does not
        // matter.
        alButtons = new ArrayList<>();
        alButtons.add(btnColorBlack);
        alButtons.add(btnColorBlue);
        alButtons.add(btnColorBrown);
        alButtons.add(btnColorGreen);
        alButtons.add(btnColorOrange);
        alButtons.add(btnColorPurple);
        alButtons.add(btnColorRed);
        alButtons.add(btnColorYellow);
    }

    /**
     * Dims the eraser, then shows the check mark on the chosen button only and clears the text on
     * the rest; null clears all of them, which is how the eraser handler unmarks every colour
     * before it brightens itself.
     */
    private void setButtonCheck(TextView tvSelected)
    {
        ivColorEraser.setImageAlpha(122);
        for(TextView btn : alButtons){
            if(btn == tvSelected){
                btn.setText("\u2714");
            }
            else {
                btn.setText("");
            }
        }
    }
    //endregion

    //region MenuButtons
    private void setUpMenuButtons(View v){
        // Exit button
        Button btnExit = v.findViewById(R.id.btnExit);
        // Leaves straight away when nothing has changed since the last save or since opening.
        // Otherwise it asks first: Yes requests the pop and then calls saveDrawing in the same
        // handler, and No pops without saving.
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!getSavedState()){
                    new AlertStacked(context)
                        .setTitle(R.string.illustrations_save)
                        .setMessage(R.string.illustrations_save_msg)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                BottomNavigationController.getInstance().popFragment();
                                saveDrawing();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BottomNavigationController.getInstance().popFragment();
                            }
                        })
                        .show();
                }
                else {
                    BottomNavigationController.getInstance().popFragment();
                }
            }
        });

        // Save button
        Button btnSave = v.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDrawing();
            }
        });

        // Undo button
        Button btnUndo = v.findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.undo();
            }
        });

        // Redo button
        Button btnRedo = v.findViewById(R.id.btnRedo);
        btnRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.redo();
            }
        });

        // Copy button
        Button btnCopy = v.findViewById(R.id.btnCopy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Copies the part of the drawing that is on screen at the current zoom and pan,
                // using the panel's drawing cache as the source.
                drawView.setDrawingCacheEnabled(true);
                Bitmap bmpOverlay = drawView.getDrawingCache();
                // Example: a 640-wide container at zoom 2 with scale 1 gives a clip 320 wide; a
                // container x of 320 gives a start of 320 / 2 / 1 = 160.
                int iClipStartX = (int)(iDrawingContainerX / fZoomScale/screenScaleMultiplier);
                int iClipStartY = (int)(iDrawingContainerY / fZoomScale/screenScaleMultiplier);
                int iClipWidth = (int)(llDrawingContainer.getWidth()/fZoomScale);
                int iClipHeight = (int)(llDrawingContainer.getHeight()/fZoomScale);
                // Clamps the start so the clip stays inside the cache: with a 640-wide cache and a
                // 320-wide clip, the start is held between 0 and 320.
                iClipStartX = Math.max(0, Math.min(iClipStartX, bmpOverlay.getWidth() - iClipWidth));
                iClipStartY = Math.max(0, Math.min(iClipStartY, bmpOverlay.getHeight() - iClipHeight));

                bmpClip = Bitmap.createBitmap(bmpOverlay, iClipStartX, iClipStartY, iClipWidth, iClipHeight);
                bClipExists = true;
            }
        });

        // Paste button
        Button btnPaste = v.findViewById(R.id.btnPaste);
        btnPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to paste until something was copied
                if (!bClipExists || bmpClip == null) {
                    return;
                }

                // The paste position is the current arrow size scaled by the ratio of the pad size
                // to the container size.
                int x = (int)((rlNavWidth/llDrawingContainer.getWidth()) * currentArrowWidth);
                int y = (int)((rlNavHeight/llDrawingContainer.getHeight()) * currentArrowHeight);
                // The result replaces bmpBackground, so the pasted pixels become part of the
                // background, are saved with it and cannot be undone; they are painted only while
                // bFileExists is true and the canvas has not been cleared.
                bmpBackground = overlay(bmpBackground, bmpClip, x, y, 1/fZoomScale);
                drawView.invalidate();
            }
        });
    }

    /**
     * Returns a new bitmap with bmp1's size and config: bmp1 is drawn in full at the origin, then
     * bmp2 at its own size with its top-left corner at (startx, starty). Parts of bmp2 that fall
     * outside bmp1's bounds are cut off.
     */
    public Bitmap overlay(Bitmap bmp1, Bitmap bmp2, int startx, int starty, float scale) {
        int h2 = bmp2.getHeight();
        int w2 = bmp2.getWidth();
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, startx, starty, null);

        return bmOverlay;
    }
    //endregion

    // region Action Buttons
    private void setUpActionButtons(View v){

        // Clear canvas button
        Button btnClearCanvas = v.findViewById(R.id.btnClearCanvas);
        btnClearCanvas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes clears every stroke and the undo history, and hides the background; No
                // closes the dialog without changes.
                new AlertStacked(context)
                    .setTitle(R.string.illustrations_clear_title)
                    .setMessage(R.string.illustrations_clear_msg)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            drawView.clear();
                        }
                    })
                    .setNeutralButton(R.string.no, null)
                    .show();
            }
        });

        // Show verse button
        Button btnShowVerse = v.findViewById(R.id.btnShowVerse);
        // While the button is held down, the panel is hidden and a centred text view with the full
        // verse and reference takes its place; releasing removes it again.
        btnShowVerse.setOnTouchListener(new View.OnTouchListener() {
            private TextView tbVerseText;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    tbVerseText = new TextView(context);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tbVerseText.setLayoutParams(layoutParams);
                    tbVerseText.setGravity(Gravity.CENTER_HORIZONTAL);
                    tbVerseText.setText(sFullVerseText);
                    drawView.setVisibility(View.GONE);
                    llDrawingContainer.addView(tbVerseText);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    llDrawingContainer.removeView(tbVerseText);
                    drawView.setVisibility(View.VISIBLE);
                }
                // Returning false lets the button's own touch handling run too, so it still shows
                // its pressed state.
                return false;
            }
        });

        // Zoom in button
        Button btnZoomIn = v.findViewById(R.id.btnZoomIn);
        btnZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zoom in goes up one whole step at a time, to at most 8. The arrow shrinks to
                // 1/zoom of its measured size, so at zoom 2 it is half size, and it is placed in
                // the centre of the pad. onDrag then pans the container to the middle of its
                // range.
                if (fZoomScale < 8) {
                    ivMoveArrow.setVisibility(View.VISIBLE);
                    fZoomScale++;
                    // The container scale multiplies the zoom by the screen scale, so zoom 2 with
                    // a screen scale of 1.6875 scales the container by 3.375.
                    llDrawingContainer.setScaleX(fZoomScale * screenScaleMultiplier);
                    llDrawingContainer.setScaleY(fZoomScale * screenScaleMultiplier);
                    scale = 1 / fZoomScale;
                    currentArrowWidth = fArrowWidth * scale;
                    currentArrowHeight = fArrowHeight * scale;
                    ivMoveArrow.setLayoutParams(new RelativeLayout.LayoutParams((int) currentArrowWidth, (int) currentArrowHeight));
                    fLastX = rlNavWidth / 2 - currentArrowWidth / 2;
                    fLastY = rlNavHeight / 2 - currentArrowHeight / 2;
                    ivMoveArrow.setX(fLastX);
                    ivMoveArrow.setY(fLastY);
                    onDrag(fLastX, fLastY);
                }
            }
        });

        // Zoom out button
        Button btnZoomOut = v.findViewById(R.id.btnZoomOut);
        btnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zoom out goes down one step, to no less than 1. The arrow is resized and centred
                // again.
                if (fZoomScale > (float)1) {
                    ivMoveArrow.setVisibility(View.VISIBLE);
                    fZoomScale--;
                    llDrawingContainer.setScaleX(fZoomScale * screenScaleMultiplier);
                    llDrawingContainer.setScaleY(fZoomScale * screenScaleMultiplier);
                    scale = 1 / fZoomScale;
                    currentArrowWidth = fArrowWidth * scale;
                    currentArrowHeight = fArrowHeight * scale;
                    ivMoveArrow.setLayoutParams(new RelativeLayout.LayoutParams((int) currentArrowWidth, (int) currentArrowHeight));
                    ivMoveArrow.setX(rlNavWidth / 2 - currentArrowWidth / 2);
                    ivMoveArrow.setY(rlNavHeight / 2 - currentArrowHeight / 2);
                }
                // At zoom 1 the arrow is hidden and the container goes back to its centring
                // offsets. The onDrag call below then does nothing, because it acts only above
                // zoom 1.
                if (fZoomScale == 1)
                {
                    ivMoveArrow.setVisibility(View.INVISIBLE);
                    llDrawingContainer.setX(fXOffset);
                    llDrawingContainer.setY(fYOffset);
                }
                // Applies the last pad position, so at a zoom still above 1 the arrow and the
                // container move back to where the user last dragged, rather than staying centred.
                onDrag(fLastX, fLastY);
            }
        });

        // Navigation grid x/y pad
        rlNavLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch event updates fLastX and fLastY, lift included, so a later zoom out
                // uses the point where the finger left the pad.
                float xPos = event.getX();
                float yPos = event.getY();
                fLastX = xPos;
                fLastY = yPos;

                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onDrag(xPos, yPos);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        onDrag(xPos, yPos);
                        break;

                    case MotionEvent.ACTION_UP:
                        break;
                }
                // Returning true claims the gesture, so the pad keeps getting move events after
                // the first touch.
                return true;
            }
        });
    }

    /**
     * Maps a point on the navigation pad to a container position, and only acts when zoomed in.
     * Points within half an arrow of an edge snap to that edge; points between are turned into a
     * fraction of the free travel.
     */
    public void onDrag(float x, float y) {
        if (fZoomScale > 1) {

            float MAX_CANVAS_WIDTH = BASE_CANVAS_WIDTH;
            float MAX_CANVAS_HEIGHT = BASE_CANVAS_HEIGHT;
            float maxDragWidth = fZoomScale * iScreenWidth;
            float maxDragHeight = fZoomScale * iAdjustedScreenHeight;
            // Example with a 640x460 canvas at zoom 2: maxDragWidth is 1280, so minX = (1280 -
            // 640) / 2 = 320 and maxX = 320 - (1280 - 640) = -320. Fractions 0, 0.5 and 1 then put
            // the container at 320, 0 and -320. For height, 920 gives minY = 230 and maxY = -230.
            int minX = (int)(maxDragWidth - MAX_CANVAS_WIDTH) / 2;
            int maxX = minX - ((int)maxDragWidth - iScreenWidth);
            int minY = (int)(maxDragHeight - MAX_CANVAS_HEIGHT) / 2;
            int maxY = minY - ((int) maxDragHeight - iAdjustedScreenHeight);

            // The arrow is kept fully inside the pad: its left edge is never below 0 or beyond the
            // pad width minus the arrow width.
            if (x < currentArrowWidth / 2) {
                ivMoveArrow.setX(0);
                iDrawingContainerX = minX;
                llDrawingContainer.setX(minX);
            } else if (x > rlNavWidth - currentArrowWidth / 2) {
                ivMoveArrow.setX(rlNavWidth - currentArrowWidth);
                iDrawingContainerX = maxX;
                llDrawingContainer.setX(maxX);
            } else {
                ivMoveArrow.setX(x - currentArrowWidth / 2);
                // The arrow's left edge divided by the pad's free travel, so the arrow at the far
                // right gives 1.
                fXPct = (float) (x - currentArrowWidth / 2) / (float) (rlNavWidth - currentArrowWidth);
                float xOffset = maxX - minX;
                // The stored value and the value applied to the container are computed the same
                // way, so the copy button sees the position that is shown on screen.
                iDrawingContainerX = (int) ((xOffset * fXPct) + minX);
                llDrawingContainer.setX((int) ((maxX - minX) * fXPct + minX));
            }

            // The vertical axis is handled the same way as the horizontal one, using the pad
            // height, arrow height and the Y limits.
            if (y < currentArrowHeight / 2) {
                ivMoveArrow.setY(0);
                iDrawingContainerY = minY;
                llDrawingContainer.setY(minY);
            } else if (y > rlNavHeight - currentArrowHeight / 2) {
                ivMoveArrow.setY(rlNavHeight - currentArrowHeight);
                iDrawingContainerY = maxY;
                llDrawingContainer.setY(maxY);
            } else {
                ivMoveArrow.setY(y - currentArrowHeight / 2);
                fYPct = (float) (y - currentArrowHeight / 2) / (float) (rlNavHeight - currentArrowHeight);
                float yOffset = maxY - minY;
                iDrawingContainerY = (int) ((yOffset * fYPct) + minY);
                llDrawingContainer.setY((int) ((maxY - minY) * fYPct + minY));
            }
        }
    }
    //endregion


    public void saveDrawing() {
        // The drawing cache renders the panel as it appears, background included, at the panel's
        // size; the cache stays enabled after saving.
        drawView.setDrawingCacheEnabled(true);
        Bitmap bmpDrawingCache = drawView.getDrawingCache();

        try {
            // Writes <verse id>.png in private mode, replacing the file that loadPreviousImage
            // reads next time.
            FileOutputStream fileStored = context.openFileOutput(sVerseGuid + ".png", Context.MODE_PRIVATE);
            boolean bWritten = bmpDrawingCache.compress(Bitmap.CompressFormat.PNG, 100, fileStored);
            fileStored.close();
            // If PNG compression reports failure, the method returns before the upload, the verse
            // update and the saved flag, so leaving the screen still asks whether to save.
            if (!bWritten) {
                return;
            }
            // Rebuilds the same path that openFileOutput wrote to and hands it to the sync worker
            // for upload.
            File file = new File(context.getFilesDir().getAbsolutePath() + "/" + sVerseGuid + ".png");
            SyncWorker.startWithFileUpload(context, file.getAbsolutePath());
            // Marks the verse as illustrated and stamps the current time before saving the verse
            // record.
            mVerse.Illustrated = "1";
            mVerse.LastIllustrationDate = DateTime.now().toString();
            mVerse.save();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The saved flag and the broadcast are set only when the write above succeeded.
        bAlreadySaved = true;

        // Other screens listening for "msg_VerseEdited" are told after the file and the verse
        // record have both been written.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_VerseEdited"));
    }

    /**
     * True when nothing has changed since the screen opened or since the last successful save.
     */
    public boolean getSavedState(){
        return bAlreadySaved;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stores each stroke as a Path with its colour and width in three parallel lists that are
     * always changed together, so index i of each list describes the same stroke; undo and redo
     * move the last entry of all three between the drawn and the undone lists.
     */
    class DrawingPanel extends View implements View.OnTouchListener {

        /**
         * Movements smaller than 4 pixels on both axes are ignored. For example, from (10,10) a
         * move to (12,13) is dropped, while a move to (15,10) adds a curve.
         */
        private static final float TOUCH_TOLERANCE = 4;
        private static final String TAG= "DrawView";

        /**
         * Paint with the dither flag set, used only to draw the background bitmap.
         */
        private final Paint mBitmapPaint;
        private Canvas canvas;
        private Paint mPaint;
        private float mX, mY;
        private Path mPath;

        private ArrayList<Path> paths = new ArrayList<Path>();
        private int iSelectedColor;
        private ArrayList<Integer> colors = new ArrayList<Integer>();

        private int iSelectedBrushSize;
        private ArrayList<Integer> brushSize = new ArrayList<Integer>();

        /**
         * Set by clear to stop the background from being drawn; setScreenNotCleared unsets it.
         */
        private boolean bScreenCleared = false;
        /**
         * Undone strokes, their colours and their widths, kept in the same order so redo restores
         * the last one undone; only clear empties these lists.
         */
        ArrayList<Path> undonePaths = new ArrayList<Path>();
        ArrayList<Integer> undoneColors = new ArrayList<Integer>();
        ArrayList<Integer> undoneBrushSize = new ArrayList<Integer>();

        /**
         * Colour and width are still 0 here, since setColor and setBrushSize are called after
         * construction. The initial empty path is added with those values so that all three lists
         * start with one entry each.
         */
        public DrawingPanel(Context c) {

            super(c);
            setFocusable(true);
            setFocusableInTouchMode(true);
            canvas = new Canvas();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            this.setOnTouchListener(this);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            // mPaint is only a shared brush; onDraw sets its width and colour again for each
            // stored stroke.
            mPaint.setColor(iSelectedColor);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(iSelectedBrushSize);

            mPath = new Path();
            paths.add(mPath);

            colors.add(iSelectedColor);
            brushSize.add(iSelectedBrushSize);
        }

        /**
         * Layout changes need no work here, since the background bitmap is sized before the panel
         * is added.
         */
        @Override
        protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld){
            super.onSizeChanged(xNew,yNew,xOld,yOld);
            // bmpBackground is left alone here; its size is handled in handleBitmapCreation
        }
        /**
         * Paints the background at the top-left corner, then every stroke in the order drawn, so
         * later strokes cover earlier ones and the background. Strokes are not baked into the
         * bitmap; they are drawn again on every frame.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            // Debug logging
            Log.d("FragIllustrations", "onDraw called - view size: " + getWidth() + "x" + getHeight() + 
                  ", canvas size: " + canvas.getWidth() + "x" + canvas.getHeight());
            Log.d("FragIllustrations", "onDraw called - bFileExists: " + bFileExists + ", bScreenCleared: " + bScreenCleared + 
                  ", bmpBackground: " + (bmpBackground != null ? "not null" : "null"));
            
            // Draw existing illustration if it exists
            if (bFileExists && !bScreenCleared) {
                // The background is drawn at its own size; if it is smaller than the panel, the
                // rest of the panel stays empty.
                if (bmpBackground != null) {
                    Log.d("FragIllustrations", "Drawing background bitmap with dimensions: " + 
                          bmpBackground.getWidth() + "x" + bmpBackground.getHeight() + " at position (0,0)");
                    // Draw at top-left to avoid centering
                    canvas.drawBitmap(bmpBackground, 0, 0, mBitmapPaint);
                } else {
                    Log.e("FragIllustrations", "bmpBackground is null, cannot draw");
                }
            } else {
                Log.d("FragIllustrations", "Not drawing background - conditions not met");
            }
            
            // Draw all existing paths
            Log.d("FragIllustrations", "Drawing " + paths.size() + " paths");
            // The stroke width and colour are set from the parallel lists for each path before it
            // is drawn.
            for (int i = 0; i < paths.size(); i++) {
                mPaint.setStrokeWidth(brushSize.get(i));
                mPaint.setColor(colors.get(i));
                canvas.drawPath(paths.get(i), mPaint);
            }
        }

        /**
         * Each touch starts a new stroke with the colour and width chosen at that moment; the
         * undone lists are not cleared, so redo can still add back strokes undone earlier.
         */
        private void touch_start(float x, float y) {
            mPath = new Path();
            paths.add(mPath);

            colors.add(iSelectedColor);
            brushSize.add(iSelectedBrushSize);

            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }
        /**
         * Adds a quadratic curve through the last point, ending halfway to the new one; for
         * example, from (10,10) to (20,10) it ends at (15,10), which gives smooth corners.
         */
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);

            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
            }
        }
        /**
         * Finishes the stroke with a straight line to the last accepted point, because each curve
         * stops at a midpoint.
         */
        private void touch_up() {
            mPath.lineTo(mX, mY);
        }

        /**
         * Any touch on the panel, including a bare tap, adds a stroke and marks the drawing
         * unsaved; returning true keeps the move and lift events coming to this listener.
         */
        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }

            bAlreadySaved = false;
            return true;
        }

        /**
         * Affects only the next stroke, because touch_start reads this value.
         */
        public void setColor(int color){
            iSelectedColor = color;
        }
        /**
         * Like the colour, the width is stored with each stroke when it starts.
         */
        public void setBrushSize(int size){
            iSelectedBrushSize = size;
        }

        /**
         * Moves the newest stroke to the undone lists; the initial empty path also counts as a
         * stroke, so one more undo than the user drew is possible. The panel is redrawn whether or
         * not anything was removed.
         */
        public void undo(){
            this.invalidate();
            if(paths.size()>0)
            {
                undonePaths.add(paths.remove(paths.size() - 1));
                undoneColors.add(colors.remove(colors.size() - 1));
                undoneBrushSize.add(brushSize.remove(brushSize.size() - 1));

                bAlreadySaved = false;
            }
        }
        /**
         * Brings back the stroke that was undone most recently, with its own colour and width.
         */
        public void redo(){
            this.invalidate();
            if(undonePaths.size()>0)
            {
                paths.add(undonePaths.remove(undonePaths.size() - 1));
                colors.add(undoneColors.remove(undoneColors.size() - 1));
                brushSize.add(undoneBrushSize.remove(undoneBrushSize.size() - 1));

                bAlreadySaved = false;
            }
        }
        /**
         * Empties the strokes and the undo history, so a clear cannot be undone. It hides the
         * background without deleting the stored file; saving afterwards writes the cleared canvas
         * over that file.
         */
        public void clear(){
            this.invalidate();
            paths.clear();

            colors.clear();
            brushSize.clear();

            undonePaths.clear();
            undoneColors.clear();
            undoneBrushSize.clear();

            // From here on onDraw skips the background, and a later paste stays hidden, until
            // setScreenNotCleared is called again.
            bScreenCleared = true;
            bAlreadySaved = false;
        }
        
        /**
         * The size arguments and the bitmap are not used; the panel reads bmpBackground itself
         * each time it draws.
         */
        public void updateCanvasDimensions(int width, int height, Bitmap newBitmap) {
            invalidate(); // Just redraw; the bitmap itself is not modified here
        }
        
        // Method to indicate that we loaded an existing image
        public void setScreenNotCleared() {
            // Called after an image is loaded or the canvas is sized, so the background is drawn
            // again even after an earlier clear.
            Log.d("FragIllustrations", "setScreenNotCleared called - changing bScreenCleared from " + bScreenCleared + " to false");
            bScreenCleared = false;
        }
    }
    
    /**
     * Fixed result of one sizing pass: the canvas size in pixels, the centring offsets and the
     * scale against the 640x460 base.
     */
    private static class CanvasDimensions {
        final int width;
        final int height;
        final float xOffset;
        final float yOffset;
        final float scale;
        
        CanvasDimensions(int width, int height, float xOffset, float yOffset, float scale) {
            this.width = width;
            this.height = height;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            this.scale = scale;
        }
    }
}
