/*
 * Runs the Bible Intelligence panel end to end under Robolectric, against a local web server that
 * is started once for the class and whose base URL is put in a system property. Most tests follow
 * one path: start() opens the main activity at John 3, tapIntelligence() selects verse 16 and taps
 * Intelligence, and agree() accepts the first-use terms and returns the panel's view. After that,
 * waitFor() polls the answer text while idling the paused main looper, because answers arrive from
 * real HTTP calls. Shared preferences carry the request counters and flags that the tests set and
 * then assert on.
 */
package com.fenvomex.bibleintelligence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.view_controllers.CrossReferencesFragment;
import com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment;
import com.welvanex.fenvomex.ActivityMain;
import com.welvanex.fenvomex.BibleReaderTest;
import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.FragPreference;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;
import com.welvanex.fragment_stack.BottomNavigationController;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import standin.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class BibleIntelligenceTest {
    /**
     * Static and shared by every test. secondRequestServedFromCacheButNotAnError replaces it, so
     * it must be restarted on the same port before that test ends.
     */
    static WebServiceStandIn server;
    ActivityMain activity;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, and getBaseUrl() reports which one was chosen.
        server = WebServiceStandIn.start(0);
        // Set once, before any test builds an activity.
        System.setProperty("fenvomex.host", server.getBaseUrl());
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    @Before
    public void freshInstallPastOnboarding() {
        // Runs before every test, so each start() call skips onboarding.
        Preferences.putBoolean("is_on_boarding_done", true);
    }

    void start() {
        Preferences.putInt("CurrentBibleBookIndex", 43); // the reader was left at John 3
        Preferences.putInt("CurrentBibleChapter", 3);
        // setup() takes the activity through create, start and resume. The idle then runs whatever
        // those steps posted to the main looper.
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Selects verse 16 as the chapter view does and taps Intelligence in the Bible tab's bottom sheet
    void tapIntelligence() {
        activity.onVerseSelected(1, new ArrayList<>(List.of(16)), new HashMap<>(), null, null);
        activity.findViewById(R.id.bottom_menu_bible_intelligence).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    View open() {
        return open(false);
    }

    // Opens the panel for John 3:16 from the Bible tab and agrees to the terms shown on first use
    View open(boolean subscribed) {
        start();
        if (subscribed) // the purchase state SubscriptionStatusManager reads
            DBAccess.getInstance(activity).executeSQL("INSERT INTO Subscriptions (SubscriptionId, UserName, ProductId, PurchaseDate, ExpirationDate, Platform, CreatedOn, ModifiedOn) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    new String[]{"s1", Utilities.getUserName(activity), "sub_bible_intelligence_monthly", "2020-01-01", "2999-01-01", "android", "2020-01-01", "2020-01-01"});
        // The agree button belongs to the first-use terms that the tap brings up, so it only
        // exists after tapIntelligence().
        tapIntelligence();
        return agree();
    }

    // Agrees to the terms shown on first use and returns the panel
    View agree() {
        activity.findViewById(R.id.agree_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The panel is the fragment added under the tag "BibleIntelligence". Its view is the root
        // that the other helpers search.
        return activity.getSupportFragmentManager().findFragmentByTag("BibleIntelligence").getView();
    }

    // Turns Bible Intelligence off with its switch in Preferences
    void turnOffInPreferences() {
        BottomNavigationController.getInstance().pushFragment(new FragPreference());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = activity.findViewById(R.id.rv_preferences);
        // RecyclerView only binds rows that are laid out, and findViewHolderForAdapterPosition
        // gives null for a row that is not. So row 9, the Bible Intelligence switch, is scrolled
        // into view first.
        rows.scrollToPosition(9);
        shadowOf(Looper.getMainLooper()).idle();
        rows.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.switch_toggle).performClick();
    }

    // Idles the main looper every 50 ms, for up to 10 s, until the panel's text contains the given text and has settled
    static String waitFor(View panel, String text) throws InterruptedException {
        TextView content = panel.findViewById(R.id.content_view);
        String last = "";
        // The loop stops once the text both contains the target and has stayed the same for 6
        // polls in a row (about 300 ms), or after 200 polls (about 10 s). For example, if the text
        // stops changing at poll 40 and contains the target, `same` reaches 6 at poll 46. If the
        // target never appears, the last text is returned as it is, and the caller's contains
        // check fails.
        for (int i = 0, same = 0; i < 200 && (same < 6 || !last.contains(text)); i++) {
            // A real sleep lets the HTTP work on other threads make progress. idleFor then moves
            // the paused looper clock forward so posted UI updates run.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String now = content.getText().toString();
            // Any change resets the count, so an answer that is still growing is not read halfway
            // through.
            same = now.equals(last) ? same + 1 : 0;
            last = now;
        }
        return last;
    }

    /**
     * The index is a child of the laid-out recycler, not an adapter position. In these tests 0 is
     * Commentary, 2 is historical context and 4 is Geography.
     */
    static void pick(View panel, int feature) {
        ((ViewGroup) panel.findViewById(R.id.features_recycler_view)).getChildAt(feature).performClick();
    }

    @Test
    public void generateFeatureForPassage() throws Exception {
        View panel = open();
        // Opening the panel asks for Commentary on its own, so no pick is needed first.
        assertTrue(waitFor(panel, "For God so loved the world").contains("Commentary: John 3:16 (KJV)"));
        pick(panel, 2);
        String shown = waitFor(panel, "Historicalcontext: John 3:16 (KJV)");
        assertTrue(shown, shown.contains("For God so loved the world"));
    }

    @Test
    public void secondRequestServedFromCacheButNotAnError() throws Exception {
        View panel = open();
        waitFor(panel, "Commentary: John 3:16");
        int port = Integer.parseInt(server.getBaseUrl().replaceAll(".*:", ""));
        server.stop();
        try {
            pick(panel, 4);
            assertTrue(waitFor(panel, "No Internet connection").contains("No Internet connection"));
            // The count is still the 1 from the automatic Commentary, so the failed Geography
            // request was not counted.
            assertEquals(1, Preferences.getInt("unsubscribedRequests", 0));
            pick(panel, 0);
            // The service is down, so this answer can only come from the cache of the first
            // Commentary.
            assertTrue(waitFor(panel, "Commentary: John 3:16").contains("For God so loved the world"));
        } finally {
            // Restarted on the same port because the host property still points there. It sits in
            // finally so that later tests have a server even if an assertion fails.
            server = WebServiceStandIn.start(port);
        }
        // the failed request was not cached: picking it again asks the service
        pick(panel, 4);
        assertTrue(waitFor(panel, "Geography: John 3:16").contains("For God so loved the world"));
    }

    @Test
    public void deeperAnalysisAppendsToAnswer() throws Exception {
        View panel = open();
        String first = waitFor(panel, "Commentary: John 3:16");
        View deeper = panel.findViewById(R.id.deeper_analysis_button);
        assertTrue(deeper.isEnabled());
        deeper.performClick();
        // The target is the first answer, a blank line, then its first 30 characters. So the
        // second answer is expected to be appended and to start the same way as the first one.
        assertTrue(waitFor(panel, first + "\n\n" + first.substring(0, 30)).startsWith(first));
    }

    @Test
    public void freeLimitReachedShowsSubscribe() throws Exception {
        // Set one below the limit, so the automatic Commentary uses the last free request. The
        // label at that point reads "Trial:15/15".
        Preferences.putInt("unsubscribedRequests", RateLimiter.TRIAL_LIMIT - 1);
        View panel = open();
        waitFor(panel, "Commentary: John 3:16");
        assertEquals(RateLimiter.TRIAL_LIMIT, Preferences.getInt("unsubscribedRequests", 0));
        assertEquals("Trial:15/15", ((TextView) panel.findViewById(R.id.txt_rate_limit)).getText().toString());
        // This request is over the limit, so the panel shows the subscribe message and button
        // instead of an answer.
        pick(panel, 4);
        assertTrue(waitFor(panel, "You have used all 15 of your free requests").contains("Subscribe to Bible Intelligence"));
        View subscribe = panel.findViewById(R.id.subscribe_button);
        assertTrue(subscribe.isShown());
        subscribe.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SubscriptionUpgrade").isVisible());
    }

    @Test
    public void subscriberCountsPerDayWithoutPrompt() throws Exception {
        View panel = open(true);
        waitFor(panel, "Commentary: John 3:16");
        // Subscribed requests are counted under a key for each day, built from today's date in
        // yyyy-MM-dd format with Locale.US. The trial counter stays at 0.
        assertEquals(1, Preferences.getInt("subscribedRequests_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), 0));
        assertEquals(0, Preferences.getInt("unsubscribedRequests", 0));
        assertFalse(panel.findViewById(R.id.subscribe_button).isShown());
        assertFalse(panel.findViewById(R.id.txt_rate_limit).isShown());
    }

    @Test
    public void rateAnswerStoredByFeedbackService() throws Exception {
        View panel = open();
        waitFor(panel, "Commentary: John 3:16");
        ((ViewGroup) panel.findViewById(R.id.rating_container)).getChildAt(4).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls for up to 10 s until a dialog other than the confirmation becomes the latest one,
        // which shows the submission has finished.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == confirm; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Reads the server's private mExtras object by reflection, then the mFeedback list of
        // strings it received. They are checked as JSON text.
        Object extras = ReflectionHelpers.getField(server, "mExtras");
        List<String> stored = ReflectionHelpers.getField(extras, "mFeedback");
        assertEquals(1, stored.size());
        assertTrue(stored.get(0), stored.get(0).contains("\"feedbackType\":\"Rated 5\"") && stored.get(0).contains("John 3:16 (KJV)"));
    }

    @Test
    public void turnedOffInPreferencesOffersCrossReferences() {
        start();
        turnOffInPreferences();
        assertFalse(BibleIntelligence.isEnabled());
        tapIntelligence();
        // With the feature off, the tap goes to cross references instead, and the next line checks
        // that no panel fragment was added.
        assertTrue(BottomNavigationController.getInstance().getCurrentFrag() instanceof CrossReferencesFragment);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("BibleIntelligence"));
    }

    // A sheet laid out shorter than its peek strip, as before its content is measured, is placed without a crash
    @Test
    public void sheetShorterThanPeekIsPlaced() {
        start();
        FreeDraggableBottomSheet sheet = new FreeDraggableBottomSheet(activity);
        sheet.enableIntelligentPositioning();
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(sheet, new ViewGroup.LayoutParams(100, 10));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, sheet.getTranslationY(), 0f);
    }

    // The sheet dragged fully open stays open when the layout changes
    @Test
    public void sheetDraggedOpenStaysOpen() {
        View sheet = open().findViewById(R.id.bottom_sheet);
        long t = SystemClock.uptimeMillis();
        // Dragging from y 10 to y -5000 moves far past the top, so the sheet must come to rest
        // fully open at translation 0.
        sheet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sheet.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, -5000, 0));
        sheet.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, -5000, 0));
        assertEquals(0f, sheet.getTranslationY(), 0f);
        // Shrinking the sheet by 1 px forces a layout change. Afterwards the sheet may move by at
        // most 1 px.
        sheet.layout(sheet.getLeft(), sheet.getTop(), sheet.getRight(), sheet.getBottom() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(String.valueOf(sheet.getTranslationY()), sheet.getTranslationY() <= 1f);
    }

    // The reader page's button opens the panel: the answer above the sheet's feature list, both over the overlay; off in Preferences, the button goes
    @Test
    public void readerPageButtonOpensPanel() throws Exception {
        activity = BibleReaderTest.startAtJohn3();
        activity.findViewById(R.id.bibleIntelligenceButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View panel = agree();
        // startAtJohn3 leaves the reader at verse 1, so the answer is for John 3:1, not 3:16.
        assertTrue(waitFor(panel, "Commentary: John 3:1 (KJV)").contains("There was a man of the Pharisees"));
        Rect answer = new Rect(), sheet = new Rect(), feature = new Rect();
        assertTrue(panel.findViewById(R.id.content_view).getGlobalVisibleRect(answer));
        assertTrue(panel.findViewById(R.id.bottom_sheet).getGlobalVisibleRect(sheet));
        assertTrue(((ViewGroup) panel.findViewById(R.id.features_recycler_view)).getChildAt(0).getGlobalVisibleRect(feature));
        // The answer starts above the sheet, and the first feature row lies inside the sheet's
        // visible area.
        assertTrue(answer.top < sheet.top && sheet.contains(feature));
        ViewGroup frames = (ViewGroup) activity.findViewById(R.id.frameRight).getParent();
        assertTrue(activity.findViewById(R.id.modal_overlay).isShown());
        // A lower child index means the overlay is drawn beneath frameRight, the frame that holds
        // the panel.
        assertTrue(frames.indexOfChild(activity.findViewById(R.id.modal_overlay)) < frames.indexOfChild(activity.findViewById(R.id.frameRight)));

        panel.findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        turnOffInPreferences();
        // Going back returns to the reader page. The wait is for the button view to exist again,
        // and then the check is that it is hidden.
        activity.onBackPressed();
        BibleReaderTest.idleUntil(() -> activity.findViewById(R.id.bibleIntelligenceButton) != null);
        assertFalse(activity.findViewById(R.id.bibleIntelligenceButton).isShown());
    }

    // A place named in the answer opens the read-only reader scrolled to that verse
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void placeInAnswerOpensReader() throws Exception {
        // Native graphics mode gives real text layout, which the line-top and scroll checks below
        // depend on.
        activity = BibleReaderTest.startAtJohn3();
        tapIntelligence();
        View panel = agree();
        int at = waitFor(panel, "Romans 8:26").indexOf("Romans 8:26");
        TextView content = panel.findViewById(R.id.content_view);
        ((Spanned) content.getText()).getSpans(at, at, ClickableSpan.class)[0].onClick(content);
        shadowOf(Looper.getMainLooper()).idle();
        MemoryBiblePagerFragment reader = (MemoryBiblePagerFragment) BottomNavigationController.getInstance().getCurrentFrag();
        assertTrue(reader.isReadOnlyMode());
        assertEquals("Romans 8", ((TextView) reader.getView().findViewById(R.id.txt_cross_ref_title)).getText().toString());
        ViewPager pager = reader.getView().findViewById(R.id.view_pager);
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        TextView text = page.findViewById(R.id.txt_title);
        ScrollView scroll = page.findViewById(R.id.sv_chapter);
        BibleReaderTest.idleUntil(() -> text.getText().toString().contains("26\u00a0"));
        // The scroll target is the top pixel of the laid-out line that holds verse 26's number.
        int top = text.getLayout().getLineTop(text.getLayout().getLineForOffset(text.getText().toString().indexOf("26\u00a0")));
        // The reader scrolls smoothly to the verse's line, a step each time a frame is drawn
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        BibleReaderTest.idleUntil(() -> { page.draw(frame); return scroll.getScrollY() == top; });
        assertEquals(top, scroll.getScrollY());
    }
}
