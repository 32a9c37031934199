/*
 * Builds one Robolectric activity themed with AppTheme, then, for each name in BINDINGS, loads the
 * matching generated binding class from this package and calls its static inflate by reflection
 * with that activity's LayoutInflater. A binding that offers only the two-argument inflate gets a
 * new FrameLayout as its parent. Any exception thrown inside inflate is reduced to its deepest
 * cause and added to one report, and the single assertion at the end fails if that report is not
 * empty. A missing class, or a binding with neither inflate form, is not caught and ends the test
 * at once.
 */
package com.welvanex.fenvomex.databinding;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.welvanex.fenvomex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Each checked-in binding inflates its own layout through its static inflate(), so every layout
 * holds the views, ids and types that its binding's bind() requires.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BindingLayoutsTest {
    /**
     * Class names without package or suffix; the loop prepends com.welvanex.fenvomex.databinding.
     * and appends Binding, so ActivityMainRelative loads ActivityMainRelativeBinding.
     */
    private static final String[] BINDINGS = {
            "ActivityMainRelative", "BibleToolbar", "BottomSheet", "ButtonBibleIntelligence",
            "CellAddNew", "CellBadgeGrid", "CellBible", "CellMemoryVerse", "CellPreference",
            "CellProAccounts", "CellRanking", "CellReviewVerse", "CellReviewVerseLeftPanel",
            "CellSettings", "CellSpinnerSimple", "CellSubscriptionPlanCard", "CellUpgrade",
            "CellUpgradeDetail", "CellUserCategory", "CellVerseLibraryCollection", "CellVersePlain",
            "ContentPrivacy", "ContentTerms", "CustomSpinnerActionbar", "FragEditCollection",
            "FragEditVerseNew", "FragFlashCard", "FragFollowUpOffer", "FragGroupAddVerses",
            "FragHistoryGraph", "FragIllustrationViewer", "FragIllustrations", "FragInstructions",
            "FragLeftPanel", "FragLevelUpDialog", "FragLogin", "FragMainMenu", "FragMemorize",
            "FragMyVerses", "FragNotificationSettings", "FragNotificationTime",
            "FragOnboardingSignin", "FragPersonalization", "FragPreferencesNew", "FragProAccounts",
            "FragProfile", "FragRankings", "FragReview", "FragSettings", "FragStats",
            "FragSubscriptionUpgrade", "FragSubscriptionUpgradeNew", "FragTypingCompleteNew",
            "FragUpgrade", "FragVerseLibrary", "FragVerseLibraryCollection", "FragWelcome",
            "FragmentAddBibleChapter", "FragmentAddBibleVerses", "FragmentBibleGetStarted",
            "FragmentBibleIntelligence", "FragmentBibleLicense", "FragmentBibleList",
            "FragmentBibleNotes", "FragmentBibleSearch", "FragmentBibleTagEditor",
            "FragmentBibleTags", "FragmentBibleUpgrade", "FragmentCategoryList",
            "FragmentCollectionFolders", "FragmentFabMenu", "FragmentGroupDescription",
            "FragmentMemoryBible", "FragmentMemoryPagerBible", "FragmentMyGoups",
            "FragmentPreferenceOptions", "ItemFeature", "MediaControlView", "MenuItem",
            "NotificationBadge", "SearchBar", "SelectionCardItem", "SignUpInLater",
            "StepViewLabels", "TextView", "TypingActionMenu", "TypingStepView", "UpHeader",
            "ViewArc", "ViewBottomAction"
    };

    @Test
    public void everyBindingInflatesItsLayout() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is applied before create() so the activity, and the inflater taken from it
        // below, resolve the theme attributes the layouts use against AppTheme.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.create().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Collects one line per failing binding instead of stopping at the first, so one run
        // reports them all.
        StringBuilder failures = new StringBuilder();
        for (String name : BINDINGS) {
            Class<?> binding = Class.forName("com.welvanex.fenvomex.databinding." + name + "Binding");
            try {
                try {
                    // getMethod throws NoSuchMethodException when the binding has only the inflate
                    // that takes a parent, which sends control to the catch below.
                    Method inflate = binding.getMethod("inflate", LayoutInflater.class);
                    inflate.invoke(null, inflater);
                } catch (NoSuchMethodException e) {
                    // merge layouts inflate into a parent
                    Method inflate = binding.getMethod("inflate", LayoutInflater.class, ViewGroup.class);
                    // The new FrameLayout only gives the merged children a parent to attach to;
                    // nothing keeps it after the call.
                    inflate.invoke(null, inflater, new FrameLayout(activity));
                }
            } catch (InvocationTargetException e) {
                // Reflection wraps whatever inflate threw in InvocationTargetException; the loop
                // walks down to the throwable with no further cause, so when bind() misses a
                // required view the report shows the NullPointerException naming its id rather
                // than the wrappers.
                Throwable cause = e.getCause();
                while (cause.getCause() != null && cause.getCause() != cause) {
                    cause = cause.getCause();
                }
                failures.append('\n').append(name).append(": ").append(cause);
            }
        }
        // An empty report means every binding inflated; otherwise the message lists each failing
        // name and its cause on a line of its own.
        assertTrue("Bindings that failed to inflate:" + failures, failures.length() == 0);
    }
}
