/*
 * Starts a WebServiceStandIn server and puts its base URL in the fenvomex.host system property. It
 * then launches the activity that the package manager reports as this package's launcher under
 * Robolectric with native graphics. After the main looper drains, the decor view is drawn into a
 * bitmap and written as PNG, and printTexts walks the visible view tree printing every non-empty
 * text. The server is stopped in a finally block, so a launch that throws still shuts it down.
 */
package com.welvanex.fenvomex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.WebServiceStandIn;

/**
 * The start command (not a test; Surefire's default includes skip it):
 * mvn -B -ntp test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the web-service stand-in, launches the app as a phone does (the manifest's application,
 * then the launcher activity), saves the window to target/start-screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void start() throws Exception {
        WebServiceStandIn server = WebServiceStandIn.start(0);
        // The property is set before the launcher activity is built, so any code that reads
        // fenvomex.host during startup sees this server's address.
        System.setProperty("fenvomex.host", server.getBaseUrl());
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Class.forName turns the launch intent's component name into a class, so the activity
            // started is whatever the manifest marks as launcher. setup() drives it through
            // create, start, resume and visible.
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // Runs work posted during startup, so the captured screen includes it.
            shadowOf(Looper.getMainLooper()).idle();
            View decor = activity.getWindow().getDecorView();
            // The size comes from the laid-out decor view; a width or height of zero would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            // The result of mkdirs is ignored because it also returns false when target already
            // exists.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Stand-in at " + server.getBaseUrl() + "; screen saved to " + png.getAbsolutePath());
            printTexts(decor);
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first walk. isShown is false when this view or any ancestor is not visible, so a
     * hidden subtree is skipped as a whole.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
