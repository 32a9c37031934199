/*
 * Exercises the media paths against the test server started by AccountsTest: the SyncWorker run
 * that uploads queued and older unqueued files, ScriptureBrain.downloadMediaFile fetching a
 * recording into the files directory, and a group picture cached there and shown by
 * FragGroupViewer. Each test registers its own account, and files are checked back through the
 * server's ScriptureAudio.axd by name. The UI test drives the bottom navigation and reads the
 * current fragment from the BottomNavigationController singleton.
 */
package com.welvanex.fenvomex;

import static com.welvanex.fenvomex.AccountsTest.await;
import static com.welvanex.fenvomex.AccountsTest.register;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.welvanex.SyncWorker;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.fragment_stack.BottomNavigationController;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;

import javax.imageio.ImageIO;

/** Jobs W1 (upload of the media queue), W3 (recorded audio on demand) and W4 (group images) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    Context ctx;
    ScriptureBrain brain;
    /**
     * The app's files directory, where media files are written and where downloads and cached
     * group pictures are looked for.
     */
    File dir;

    @BeforeClass
    public static void startServer() throws Exception {
        AccountsTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AccountsTest.stopServer();
    }

    @Before
    public void freshInstall() {
        ctx = RuntimeEnvironment.getApplication();
        brain = ScriptureBrain.getInstance(ctx);
        dir = ctx.getFilesDir();
    }

    private static File write(File file, byte[] bytes) throws Exception {
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static String served(String fileName) {
        // The server's content for that file name; the upload test treats a null result as the
        // file not being on the server.
        return Utilities.getStringFromURL(Utilities.getRemoteHost() + "/ScriptureAudio.axd?platform=android&filename=" + fileName);
    }

    // A recording queued as FragMemorize queues it, and a drawing from before the cut-off date that
    // was never queued, reach the server with the worker's run; a missing file stays queued, a new
    // unqueued one stays home.
    @Test
    public void syncWorkerUploadsTheMediaQueue() throws Exception {
        brain.registerUser("rec@mail.example", "Rec", register("rec@mail.example", "pw"));
        File recording = write(new File(dir, "verse1.caf"), "recording".getBytes());
        File drawing = write(new File(dir, "verse2.png"), "drawing".getBytes());
        // The drawing gets a fixed old modification time, while verse3.caf keeps its fresh write
        // time and so is the new unqueued file that must not be uploaded.
        drawing.setLastModified(1_600_000_000_000L);
        write(new File(dir, "verse3.caf"), "new".getBytes());
        String missing = new File(dir, "gone.caf").getAbsolutePath();
        // A path with no file behind it is queued alongside the real recording; it must remain in
        // AudioUploadQueue afterwards, while the uploaded recording leaves it.
        SyncWorker.startWithFileUpload(ctx, missing);
        SyncWorker.startWithFileUpload(ctx, recording.getAbsolutePath());

        // The unique work named "SyncWorker" is taken from the first WorkInfo, and the test driver
        // marks its constraints met so the work runs under the test WorkManager.
        WorkInfo work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("SyncWorker").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(work.getId());
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(ctx).getWorkInfoById(work.getId()).get().getState());
        assertEquals("recording", served("verse1.caf"));
        assertEquals("drawing", served("verse2.png"));
        assertNull(served("verse3.caf"));
        assertEquals(Set.of(missing), Preferences.getStringSet("AudioUploadQueue"));
    }

    // STAudioService fetches a verse recording it lacks; a reference never recorded is no file
    @Test
    public void downloadRecordedAudioOnDemand() throws Exception {
        byte[] audio = {1, 2, 3, 4, 5};
        File upload = write(File.createTempFile("upload", ".caf"), audio);
        // The bytes are uploaded under abc.caf first, so a download of that name has something to
        // fetch.
        assertEquals("success", Utilities.getStringFromURL(Utilities.getRemoteHost() + "/ScriptureAudioUpload.axd?filename=abc.caf", upload));

        File verse = new File(dir, "abc.caf");
        assertTrue(brain.downloadMediaFile(verse.getAbsolutePath()));
        assertArrayEquals(audio, Files.readAllBytes(verse.toPath()));
        File reference = new File(dir, "abc_ref.caf");
        // No "_ref" file was ever uploaded: the download reports false and leaves no file behind.
        assertFalse(brain.downloadMediaFile(reference.getAbsolutePath()));
        assertFalse(reference.exists());
    }

    // A group's picture comes from the media host: on the group list (ScriptureBrain), and again on
    // the viewer of a group one is not in (Utilities.downloadFileAsync)
    @Test
    public void groupImageDownloadedFromMediaHost() throws Exception {
        String auth = register("pics@mail.example", "pw");
        // A 30 by 20 PNG; the width 30 is checked at the end to tell this picture from the
        // layout's own logo.
        BufferedImage image = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        File picture = write(File.createTempFile("group", ".png"), png.toByteArray());
        Utilities.getStringFromURL(Utilities.getRemoteHost() + "/ScriptureGroups.axd?version=2&action=savegroup&username=pics@mail.example&authcode="
                + auth + "&accesscode=&groupname=Hills&description=Psalm+121&private=0", picture);

        // A different account looks at the group, so the picture has to come from the server
        // rather than from the creator's device.
        brain.registerUser("look@mail.example", "Look", register("look@mail.example", "pw"));
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.action_groups).performClick();
        // Idling one second lets delayed work from the tab switch run before the floating action
        // item with id 2 is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((ViewGroup) top().getView().findViewById(R.id.flFabItems)).findViewById(2).performClick();
        // Beyond the list showing groups, this waits for a single .jpg in the files directory
        // whose length matches the PNG, so a partly written file does not pass.
        await(() -> top() instanceof FragGroupList && list().getCount() > 0 && dir.listFiles((d, n) -> n.endsWith(".jpg")).length == 1
                && dir.listFiles((d, n) -> n.endsWith(".jpg"))[0].length() == png.size());
        File cached = dir.listFiles((d, n) -> n.endsWith(".jpg"))[0];
        // The cached .jpg holds exactly the uploaded PNG bytes, despite the different extension.
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(cached.toPath()));

        // With the cached picture deleted, the viewer has to download it again, which is what the
        // final await checks.
        assertTrue(cached.delete());
        list().performItemClick(list().getAdapter().getView(1, null, list()), 1, 1);
        // The layout's own logo shows until the picture is there
        await(() -> top() instanceof FragGroupViewer && cached.exists() && ((ImageView) top().getView().findViewById(R.id.ivGroupImage))
                .getDrawable() instanceof BitmapDrawable d && d.getBitmap().getWidth() == 30);
    }

    private static Fragment top() {
        // The fragment on top of BottomNavigationController's current stack.
        return BottomNavigationController.getInstance().getCurrentFrag();
    }

    private static ListView list() {
        // Only valid while the top fragment is FragGroupList; the await condition checks that
        // first, so list() is not reached for other fragments.
        return top().getView().findViewById(android.R.id.list);
    }
}
