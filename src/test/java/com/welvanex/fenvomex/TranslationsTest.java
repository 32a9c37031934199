package com.welvanex.fenvomex;

import static com.welvanex.fenvomex.BibleReaderTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.bible_memory.view_controllers.BibleListFragment;
import com.welvanex.bible_memory.view_controllers.BibleSearchFragment;
import com.welvanex.bible_memory.view_controllers.BibleUpgradeFragment;
import com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment;
import com.welvanex.dal.UserReward;
import com.welvanex.fragment_stack.BottomNavigationController;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.WebServiceStandIn;

// The translation list (O1), buying a translation (O3) and downloading a purchased one again (O4)
@RunWith(RobolectricTestRunner.class)
public class TranslationsTest {
    private static WebServiceStandIn server;
    private ActivityMain a;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WebServiceStandIn.start(0);
        System.setProperty("fenvomex.host", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    // KJV installed as the translation list installs it, and the reader open at John 3
    @Before
    public void openReader() {
        a = BibleReaderTest.startAtJohn3();
    }

    private Fragment top() {
        idleUntil(() -> true);
        return BottomNavigationController.getInstance().getCurrentFrag();
    }

    // The translation list's row for a translation (rows follow Versification.sBibleList: CSB, ESV, KJV, ...)
    private View row(int position) {
        RecyclerView list = top().getView().findViewById(R.id.rv_bibles);
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    // ESV bought as the code stores a purchase (the test's own call), optionally with its files in place
    private void licenseEsv(boolean installed) throws Exception {
        RewardsSystemMethods.addBibleLicense("ESV", "PAID", new UserReward(a, Utilities.getUserName(a)), a);
        if (installed) {
            File kjv = new File(a.getFilesDir(), "kjv"), esv = new File(a.getFilesDir(), "esv");
            for (String name : new String[]{"styles.xml", "USX_1/JHN.usx"}) {
                new File(esv, name).getParentFile().mkdirs();
                Files.copy(new File(kjv, name).toPath(), new File(esv, name).toPath());
            }
        }
    }

    private boolean esvLicensed() {
        return RewardsSystemMethods.getLicensedBibles(new UserReward(a, Utilities.getUserName(a))).contains("ESV");
    }

    @Test
    public void switchTranslationFromToolbarVersionButton() throws Exception {
        licenseEsv(true);
        a.findViewById(R.id.bible_toolbar).findViewById(R.id.btn_right).performClick();
        assertTrue(top() instanceof BibleListFragment);
        View esv = row(1);
        assertEquals(View.VISIBLE, esv.findViewById(R.id.txt_select).getVisibility());
        esv.findViewById(R.id.txt_select).performClick();
        assertTrue(top() instanceof MemoryBiblePagerFragment);
        assertEquals("ESV", Versification.getInstance().getCurrentBibleTranslationId());
        // A translation other than KJV shows its licence first; accepting it opens the reader in it
        View license = top().getView().findViewById(R.id.license);
        assertEquals(View.VISIBLE, license.getVisibility());
        license.findViewById(R.id.txt_accept).performClick();
        idleUntil(() -> true);
        assertEquals(View.GONE, license.getVisibility());
        assertTrue(Preferences.getBoolean("ESVLicenseAccepted", false));
        assertEquals("ESV", ((TextView) a.findViewById(R.id.bible_toolbar).findViewById(R.id.btn_right)).getText().toString());
    }

    // Offline (a connection that isn't validated counts as none), only downloaded translations can be chosen
    @Test
    public void translationListOfflineOffersOnlyDownloaded() throws Exception {
        licenseEsv(false);
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        a.findViewById(R.id.bible_toolbar).findViewById(R.id.btn_right).performClick();

        assertTrue(row(2).isEnabled());
        View esv = row(1);
        assertFalse(esv.isEnabled());
        esv.findViewById(R.id.txt_select).performClick();
        assertTrue(top() instanceof BibleListFragment);
    }

    // A second installed translation ticked in the search's list is searched too
    @Test
    public void chooseTranslationsToSearch() throws Exception {
        licenseEsv(true);
        Query.INSERT("TranslationId, BookIndex, ChapterNumber, VerseNumber, VerseText").INTO("BibleSearch")
                .VALUES("ESV", "43", "3", "16", "For God so loved the world, that he gave his only Son").ExecuteNonQuery(a);
        a.findViewById(R.id.bible_toolbar).findViewById(R.id.img_search).performClick();
        assertTrue(top() instanceof BibleSearchFragment);
        shadowOf(a).clickMenuItem(R.id.action_select_bible);
        assertTrue(top() instanceof BibleListFragment);
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.img_selected).getVisibility());
        row(1).performClick();
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.img_selected).getVisibility());
        // The ticked frame confirms the choice and goes back to the search
        row(1).findViewById(R.id.fl_selection).performClick();
        Fragment search = top();
        assertTrue(search instanceof BibleSearchFragment);
        ((EditText) search.getView().findViewById(R.id.etSearch)).setText("so loved the world");
        TextView count = search.getView().findViewById(R.id.txt_match_count);
        idleUntil(() -> count.getText().toString().startsWith("2"));

        assertEquals("2 matches", count.getText().toString());
        assertEquals(2, Versification.getInstance().getSelectedBibles(a).size());
    }

    // No Play service here: the list keeps an unbought row disabled (no price), so the store screen is opened
    // as the row's tap opens it with the fallback prices; the purchase is refused and no licence is written
    @Test
    public void buyTranslationRefusedWithoutPlayService() {
        BottomNavigationController.getInstance().pushFragment(BibleUpgradeFragment.newInstance("ESV", false, false, "ESV", "$9.99", "$9.99"));
        TextView buy = top().getView().findViewById(R.id.btnBuyItNow);
        assertTrue(buy.getText().toString().startsWith("$9.99\nESV"));
        buy.performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(esvLicensed());
        assertFalse(Utilities.isLicensed(a));
        assertFalse(new File(a.getFilesDir(), "esv").exists());

        // The all-translations bundle with PRO: its own button, refused the same way
        ShadowDialog.getLatestDialog().dismiss();
        BottomNavigationController.getInstance().pushFragment(BibleUpgradeFragment.newInstance("ultimate7", false, true, "smb_ultimate7_pro", "$19.99", "$19.99"));
        TextView bundle = top().getView().findViewById(R.id.btn_bundles);
        assertTrue(bundle.getText().toString().startsWith("$19.99"));
        bundle.performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog().isShowing());

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, RewardsSystemMethods.getLicensedBibles(new UserReward(a, Utilities.getUserName(a))).size());
        assertFalse(Utilities.isLicensed(a));
    }

    // A bought translation offers "Download again"; the stand-in has no ESV text, so the download fails and installs nothing
    @Test
    public void downloadPurchasedTranslationAgain() throws Exception {
        licenseEsv(false);
        a.findViewById(R.id.bible_toolbar).findViewById(R.id.btn_right).performClick();
        row(1).performClick();
        assertTrue(top() instanceof BibleUpgradeFragment);
        TextView button = top().getView().findViewById(R.id.btnBuyItNow);
        assertTrue(button.getText().toString().startsWith("Download again"));
        button.performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Download failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof BibleUpgradeFragment);
        assertFalse(new File(a.getFilesDir(), "esv/BibleSearch-ESV.db").exists());
        assertEquals(0, Query.SELECT("COUNT(*)").FROM("BibleSearch").WHERE("TranslationId", "ESV").GetCount(a));
        assertEquals("KJV", Versification.getInstance().getCurrentBibleTranslationId());
    }
}
