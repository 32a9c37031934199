/*
 * Tests drawing an illustration for a verse and the collection's grid of illustrations under
 * Robolectric, reusing FlashCardsTest helpers to add verses, open the collection, read the current
 * fragment, idle and answer dialogs. Each test starts from an activity with onboarding marked done
 * and a new "Lazarus" collection. paid() writes a lifetime package into UserRewards and clears the
 * cached status, turning the upgrade prompt into access to the editor. Menu items are clicked by
 * id, and touches are dispatched as raw MotionEvents.
 */
package com.welvanex.fenvomex;

import static com.welvanex.fenvomex.FlashCardsTest.current;
import static com.welvanex.fenvomex.FlashCardsTest.dialogText;
import static com.welvanex.fenvomex.FlashCardsTest.idleUntil;
import static com.welvanex.fenvomex.FlashCardsTest.tapDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.MemoryVerse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Jobs M1 and M2: draw an illustration for a verse, and the collection's grid of illustrations. */
@RunWith(RobolectricTestRunner.class)
public class IllustrationsTest {
    ActivityMain a;
    String collection;

    @Before
    public void collectionWithVerse() {
        // Set before the activity is built, so setup sees onboarding as done.
        Preferences.putBoolean("is_on_boarding_done", true);
        a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        collection = ScriptureBrain.getInstance(a).createCategory("Lazarus", "", "");
    }

    // The purchase state the licence check reads, as a purchase stores it
    private void paid() {
        // The current user name is bound as a parameter, and a NULL PackageEndDate goes with the
        // 'lifetime' package.
        DBAccess.getInstance(a).executeSQL("UPDATE UserRewards SET PackageName = 'lifetime', PackageEndDate = NULL WHERE UserName = ?", new String[]{ScriptureBrain.getInstance(a).sUserName});
        // Cleared after the row changes, so an earlier unpaid result is not reused.
        SubscriptionStatusManager.clearAllProStatusCaches(a);
    }

    /**
     * One stroke from (20,20) through (80,60) to (140,100); on the first segment y = 20 + (x −
     * 20)·40/60, so at x = 50 y = 40, the pixel checked later.
     */
    private void stroke(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 140, 100, 0));
    }

    // Memorize menu "Draw": unpaid gets the upgrade prompt; paid draws, and back -> "Yes" saves and uploads it
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels in the saved file
    public void drawIllustrationAndSaveOnBack() throws Exception {
        String guid = FlashCardsTest.verse(a, collection, "35", "Jesus wept.", "1");
        FlashCardsTest.openCollection(a);
        ((RecyclerView) a.findViewById(R.id.list)).getChildAt(0).performClick();
        idleUntil(() -> true);
        assertTrue(current() instanceof FragMemorize);
        // Clicked before paid(), so the Draw item only shows the upgrade prompt and FragMemorize
        // stays on top.
        shadowOf(a).clickMenuItem(12);
        idleUntil(() -> true);
        assertTrue(dialogText().contains(a.getString(R.string.memorize_upgrade_msg_ill)));
        assertTrue(current() instanceof FragMemorize);

        paid();
        shadowOf(a).clickMenuItem(12);
        idleUntil(() -> true);
        assertTrue(current() instanceof FragIllustrations);
        // The drawing view is the first child of the drawing container.
        View canvas = ((ViewGroup) a.findViewById(R.id.flDrawingContainer)).getChildAt(0);
        stroke(canvas);
        // Back asks whether to save, and "Yes" saves and returns to FragMemorize.
        a.onBackPressed();
        idleUntil(() -> true);
        tapDialogButton(a.getString(R.string.yes));

        assertTrue(current() instanceof FragMemorize);
        File png = new File(a.getFilesDir(), guid + ".png");
        // The file is named by the verse guid; the pixel at (50,40) lies on the stroke and must be
        // black.
        assertEquals(Color.BLACK, BitmapFactory.decodeByteArray(Files.readAllBytes(png.toPath()), 0, (int) png.length()).getPixel(50, 40)); // on the stroke
        assertEquals("1", new MemoryVerse(a, guid).Illustrated.toString());
        // The saved file's path must be in the "AudioUploadQueue" preference set.
        assertTrue(Preferences.getStringSet("AudioUploadQueue").contains(png.getAbsolutePath()));
    }

    // Zoomed in and panned to the right and bottom edge, Copy clips the drawing without a crash
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void copyZoomedAtEdge() {
        FlashCardsTest.verse(a, collection, "35", "Jesus wept.", "1");
        paid();
        FlashCardsTest.openCollection(a);
        ((RecyclerView) a.findViewById(R.id.list)).getChildAt(0).performClick();
        idleUntil(() -> true);
        shadowOf(a).clickMenuItem(12);
        idleUntil(() -> true);
        a.findViewById(R.id.btnZoomIn).performClick();
        long t = SystemClock.uptimeMillis();
        // After zooming in, a touch-down at (100,100) on the navigation layout moves the view
        // toward the right and bottom edge before Copy.
        a.findViewById(R.id.rlNavLayout).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        a.findViewById(R.id.btnCopy).performClick();
        // The pass condition is only that Copy ran without throwing and the editor is still on
        // top.
        assertTrue(current() instanceof FragIllustrations);
    }

    private static View cell(RecyclerView grid, String reference) {
        View v = MyVersesTest.find(grid, reference);
        while (v.getParent() != grid) v = (View) v.getParent();
        return v;
    }

    // Collection menu "Illustrations": a grid of the collection's verses with their pictures; a cell opens the editor
    @Test
    public void illustrationGridOpensEditor() throws Exception {
        String drawn = FlashCardsTest.verse(a, collection, "35", "Jesus wept.", "1");
        FlashCardsTest.verse(a, collection, "43", "Lazarus, come forth.", "1");
        try (FileOutputStream out = new FileOutputStream(new File(a.getFilesDir(), drawn + ".png"))) {
            // A blank 64×46 PNG named by the verse guid gives only the first verse a picture.
            Bitmap.createBitmap(64, 46, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        paid();
        FlashCardsTest.openCollection(a);
        shadowOf(a).clickMenuItem(4);
        idleUntil(() -> true);
        assertTrue(current() instanceof FragIllustrationViewer);
        RecyclerView grid = a.findViewById(R.id.recyclerView);
        // Both verses get a cell, whether or not they have a picture.
        assertEquals(2, grid.getAdapter().getItemCount());
        View cell = cell(grid, "John 11:35");
        ImageView thumbnail = cell.findViewById(R.id.ivThumbnail);
        idleUntil(() -> thumbnail.getDrawable() != null); // loaded in the background
        assertNotNull(thumbnail.getDrawable());
        // The second verse has no file, so its thumbnail has no drawable.
        assertNull(((ImageView) cell(grid, "John 11:43").findViewById(R.id.ivThumbnail)).getDrawable());

        cell.performClick();
        idleUntil(() -> true);
        assertTrue(current() instanceof FragIllustrations);
        // The editor receives the cell's verse guid as "sVerseGuid".
        assertEquals(drawn, current().getArguments().getString("sVerseGuid"));
    }
}
