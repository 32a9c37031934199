/*
 * Static helpers used across the screens, grouped under banner comments. Dates are stored as UTC
 * text printed by DATE_FORMAT and read back through toMillis, which the comparison and interval
 * helpers share. Review buckets are day counts that bucketToIndex and indexToBucket map onto
 * BUCKETS and the review_bucket string arrays. Navigation pushes fragments on
 * BottomNavigationController, and the context menus pair those pushes with MemoryVerse or Query
 * writes followed by SyncWorker.start. Every group web-service call builds its URL through
 * groupUrl, runs on a new thread and posts its callback to the main thread.
 */
package com.welvanex.fenvomex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.ncapdevi.fragnav.FragNavController;
import com.ncapdevi.fragnav.FragNavTransactionOptions;
import com.welvanex.ItemChangeListener;
import com.welvanex.SyncWorker;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.bible_memory.view_controllers.BibleUpgradeFragment;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.UserReward;
import com.welvanex.fenvomex.util.FrequencyChangeUtils;
import com.welvanex.fragment_stack.BottomNavigationController;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers shared by the screens: dates, review buckets, preferences, navigation, licence,
 * dialogs and the calls to the group web service.
 */
public final class Utilities {

    private static final String TAG = "Utilities";

    // Review buckets are stored as their interval in days; -1 is "Never" (locked), 0 a verse just
    // mastered (reviewed the next day). Position i here is max_review_bucket[i] and
    // review_bucket[i + 1]; review_bucket[0] is "Not memorized" and its last entry is "Never".
    private static final int[] BUCKETS = {1, 2, 4, 7, 14, 30, 60, 80};

    /**
     * The '-00:00' suffix is literal text; it matches the instant only because the formatter is
     * set to UTC. Reading goes through the ISO parser instead.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'-00:00'").withZoneUTC();

    private Utilities() {
    }

    /**
     * Callbacks of the async helpers below, each called on the main thread.
     */
    public interface ISendCompleteStatus {
        void onComplete(boolean success);
    }

    public interface ISendRecordset {
        void onSendRecordset(boolean success, Recordset rs);
    }

    public interface IGroupInfo {
        void onLoadComplete(boolean success, String groupName, String description, String groupImageId, boolean isPublic, boolean isAdmin, boolean isMember);
    }

    /**
     * Calls the url in the background and reports whether the server accepted it.
     */
    public static class PostToUrl extends AsyncTask<String, Void, Boolean> {
        /**
         * Called on the main thread from onPostExecute.
         */
        private final ISendCompleteStatus mCallback;

        public PostToUrl(ISendCompleteStatus callback) {
            mCallback = callback;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // Only the first url is fetched. A null reply, or one starting with ERROR, counts as
            // failure.
            return isSuccess(getStringFromURL(urls[0]));
        }

        @Override
        protected void onPostExecute(Boolean success) {
            mCallback.onComplete(success);
        }
    }

    // ===========================================================
    // Dates (stored as UTC ISO-8601 text, e.g. 2010-06-08T16:40:36.343-00:00)
    // ===========================================================

    public static String getDateTime() {
        // The current instant in the stored text format.
        return DATE_FORMAT.print(System.currentTimeMillis());
    }

    public static String getStringFromDateTime(DateTime dateTime) {
        return DATE_FORMAT.print(dateTime);
    }

    public static DateTime getDateTimeFromString(String date) {
        // A space is accepted in place of the T. Text with no offset is read as UTC, and null or
        // unparsable text throws.
        return ISODateTimeFormat.dateTimeParser().withZoneUTC().parseDateTime(date.trim().replace(' ', 'T'));
    }

    public static Calendar getCalendarFromString(String date) throws ParseException {
        try {
            // The calendar keeps the parser's UTC zone.
            return getDateTimeFromString(date).toGregorianCalendar();
        } catch (RuntimeException e) {
            // Any runtime failure, null input included, becomes the checked ParseException with
            // error offset 0.
            throw new ParseException(String.valueOf(date), 0);
        }
    }

    public static String getFormattedDateTime(DateTime dateTime) {
        // Shown in the device's default zone and locale, as month, day, year and 12-hour time.
        return dateTime.withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a");
    }

    // A missing or unreadable date counts as long ago.
    private static long toMillis(String date) {
        try {
            return getDateTimeFromString(date).getMillis();
        } catch (RuntimeException e) {
            // 0 is the epoch, so an unreadable date sorts before any later date and counts as very
            // long ago in the interval helpers.
            return 0;
        }
    }

    public static int compareDates(String first, String second) {
        // Negative when first is earlier; two unreadable dates compare as equal.
        return Long.compare(toMillis(first), toMillis(second));
    }

    public static float daysBetweenFloat(String from, String to) {
        // Positive when to is later: dates 36 hours apart give 1.5.
        return (toMillis(to) - toMillis(from)) / 86400000f;
    }

    public static int hoursBetween(String from, String to) {
        // Whole hours, truncated toward zero: 90 minutes gives 1, and minus 90 minutes gives -1.
        return (int) ((toMillis(to) - toMillis(from)) / 3600000L);
    }

    /**
     * Text for a review that is days away (negative when overdue, with a leading "-"); null when
     * no review is scheduled.
     */
    public static String getTimeUntilNextReview(float days) {
        if (days >= 9999) return null;
        // The sign is held apart so the size rules below can work on the absolute value.
        String sign = days < 0 ? "-" : "";
        float d = Math.abs(days);
        if (d < 1) {
            // Hours truncate: 0.99 of a day shows as 23 hours.
            int hours = (int) (d * 24);
            return sign + hours + (hours == 1 ? " hour" : " hours");
        }
        if (d < 14) {
            // From 1 to under 14 days the whole day count shows, e.g. 1.9 gives "1 day".
            int n = (int) d;
            return sign + n + (n == 1 ? " day" : " days");
        }
        // From 14 to under 60 days the text is in whole weeks, at least 2: 20 days give "2 weeks".
        if (d < 60) return sign + (int) (d / 7) + " weeks";
        // From 60 days up the text is in 30-day months: 75 days give "2 months".
        return sign + (int) (d / 30) + " months";
    }

    // ===========================================================
    // Review buckets
    // ===========================================================

    private static int parseBucket(CharSequence bucket) {
        try {
            // Spaces around the number are allowed; null, blank or non-numeric text falls to 0
            // through the catch.
            return Integer.parseInt(bucket.toString().trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static int bucketToIndex(int bucket) {
        // Never (-1) maps one past the last BUCKETS position, to 8.
        if (bucket == -1) return BUCKETS.length;
        // The loop below walks to the last entry not above the bucket: 10 gives 3 (7 days) and 100
        // gives 7. 0, 1 and other negatives give 0.
        int index = 0;
        while (index + 1 < BUCKETS.length && BUCKETS[index + 1] <= bucket) index++;
        return index;
    }

    public static int bucketToIndex(CharSequence bucket) {
        // Text is parsed first, so unreadable text is treated as bucket 0.
        return bucketToIndex(parseBucket(bucket));
    }

    public static int bucketToIndex(String bucket) {
        return bucketToIndex(parseBucket(bucket));
    }

    public static int indexToBucket(int index) {
        // Takes a review_bucket position, one above the bucketToIndex result: position 4 gives 7,
        // and indexToBucket(bucketToIndex(7) + 1) returns 7.
        if (index <= 0) return 0;
        // Position 9 and above gives -1 (Never), so bucket -1 also round-trips; a position of 0 or
        // less gives 0.
        return index <= BUCKETS.length ? BUCKETS[index - 1] : -1;
    }

    public static String indexToBucketAsString(int index) {
        return Integer.toString(indexToBucket(index));
    }

    public static String bucketToFriendlyString(int bucket, Context context) {
        // The +1 skips Not memorized, so bucket 7 reads entry 4.
        return context.getResources().getStringArray(R.array.review_bucket)[bucketToIndex(bucket) + 1];
    }

    public static String[] getReviewBuckets(Context context, boolean withNotMemorized) {
        // With Not memorized included, the list is review_bucket, whose positions are one above
        // the bucketToIndex result.
        return context.getResources().getStringArray(withNotMemorized ? R.array.review_bucket : R.array.max_review_bucket);
    }

    /**
     * The next longer bucket, or the same bucket when it would pass the user's maximum
     * (UserRewards.MaxBucket) or the last bucket.
     */
    public static String getNextBucket(CharSequence bucket, Context context) {
        int current = parseBucket(bucket);
        // Never stays Never.
        if (current == -1) return bucket.toString();
        // A value below the first bucket moves to 1; any other moves one step up, capped at the
        // last: 7 gives 14, 3 gives 4, and 80 stays 80.
        int next = current < BUCKETS[0] ? BUCKETS[0] : BUCKETS[Math.min(bucketToIndex(current) + 1, BUCKETS.length - 1)];
        // The cap is the current user's MaxBucket, read through a new UserReward on each call.
        int max = parseBucket(new UserReward(context, getUserName(context)).MaxBucket);
        // A missing, zero or negative cap, Never included, allows every bucket up to 80.
        if (max <= 0) max = BUCKETS[BUCKETS.length - 1];
        // With a cap of 30, bucket 7 moves to 14 but bucket 30 stays at 30. When nothing changes,
        // the input text is returned as given.
        return next > max || next <= current ? bucket.toString() : Integer.toString(next);
    }

    /**
     * NextReviewOn for a verse in the bucket, counted from the given date (now when empty); null
     * for the "Never" bucket.
     */
    public static String nextReviewDateForBucket(CharSequence bucket, CharSequence from) {
        int days = parseBucket(bucket);
        // Never and other negative buckets give no date.
        if (days < 0) return null;
        // An unreadable start date counts from the epoch, through toMillis.
        DateTime start = from == null || from.length() == 0 ? DateTime.now() : new DateTime(toMillis(from.toString()));
        // At least one day is added, so bucket 0 is due a day later; bucket 7 is due seven days
        // after the start, printed in UTC.
        return getStringFromDateTime(start.plusDays(Math.max(days, 1)));
    }

    // ===========================================================
    // Licence
    // ===========================================================

    public static boolean isLicensed(Context context) {
        return SubscriptionStatusManager.hasActiveSubscription(context);
    }

    public static boolean isPro(Context context) {
        return SubscriptionStatusManager.isPro(context);
    }

    public static int getMaxFreeVerses() {
        return SubscriptionStatusManager.getMaxFreeVerses();
    }

    public static void upgradeUser(FragmentActivity context) {
        BibleUpgradeFragment.upgradeUser(context);
        // The pro status caches are cleared after the upgrade flow is started.
        SubscriptionStatusManager.clearAllProStatusCaches(context);
    }

    public static boolean isPrimaryAccount(Context context) {
        // Checks the signed-in user.
        return isPrimaryAccount(context, getUserName(context));
    }

    public static boolean isPrimaryAccount(Context context, String userName) {
        UserReward reward = new UserReward(context, userName);
        String packageName = reward.PackageName.toString();
        // Primary means FamilyAccount is not "1" and the package is "lifetime" or "lifetime2".
        return !"1".equals(reward.FamilyAccount.toString()) && ("lifetime".equals(packageName) || "lifetime2".equals(packageName));
    }

    // ===========================================================
    // User, ids and device
    // ===========================================================

    public static String getUserName(Context context) {
        String userName = ScriptureBrain.getInstance(context).sUserName;
        // A null name becomes empty, so callers always get a non-null name.
        return userName == null ? "" : userName;
    }

    public static boolean isWebUser(Context context) {
        return ScriptureBrain.getInstance(context).isWebUser();
    }

    public static ArrayList<String> getInactiveUsers(Context context) {
        ArrayList<String> users = new ArrayList<>();
        Recordset rs = ScriptureBrain.getInstance(context).getUserProfilesInactive();
        // A null recordset gives an empty list.
        for (int i = 0; rs != null && i < rs.recordCount; i++) {
            users.add(rs.getData(i, "UserName"));
        }
        return users;
    }

    public static String getGUID() {
        // Upper-case 8-4-4-4-12 hex, so the result passes isGuid.
        return UUID.randomUUID().toString().toUpperCase();
    }

    public static String getEmptyGuid() {
        return "00000000-0000-0000-0000-000000000000";
    }

    public static boolean isGuid(String text) {
        // Accepts hyphenated 8-4-4-4-12 hex in either case, without braces; null gives false.
        return text != null && text.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    }

    public static String getAppId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String appId = prefs.getString("AppId", "");
        // The first call makes and stores the id. Later calls get the same id until resetAppId
        // removes it.
        if (appId.isEmpty()) {
            appId = getGUID();
            // apply() updates the in-memory value at once and writes it to disk in the background.
            prefs.edit().putString("AppId", appId).apply();
        }
        return appId;
    }

    public static void resetAppId(Context context) {
        // The next getAppId call then makes a new id.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("AppId").apply();
    }

    public static String getAppVersion(Context context) {
        return BuildConfig.VERSION_NAME;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static boolean IsDebuggable(Context context) {
        // Set for builds marked debuggable.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean IsKindleFire() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && (Build.MODEL.startsWith("KF") || Build.MODEL.startsWith("Kindle"));
    }

    public static boolean IsSamsungGalaxyS4() {
        return Build.MODEL.matches("(?i).*(GT-I95|SGH-I337|SCH-I545|SPH-L720|SGH-M919).*");
    }

    public static boolean isTablet(Context context) {
        return ScriptureBrain.getInstance(context).IsTablet();
    }

    // ===========================================================
    // Preferences (the default store that Preferences also uses)
    // ===========================================================

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean GetPreferenceBoolean(String key, Context context) {
        // A missing key reads as false.
        return GetPreferenceBoolean(key, false, context);
    }

    public static boolean GetPreferenceBoolean(String key, boolean defaultValue, Context context) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static int GetPreferenceInt(String key, int defaultValue, Context context) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static String GetPreferenceString(String key, Context context) {
        // A missing key reads as an empty string.
        return GetPreferenceString(key, "", context);
    }

    public static String GetPreferenceString(String key, String defaultValue, Context context) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void SavePreferenceBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void SavePreferenceInt(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void SavePreferenceString(String key, CharSequence value, Context context) {
        // A null value is passed as putString(key, null), which removes the key.
        prefs(context).edit().putString(key, value == null ? null : value.toString()).apply();
    }

    // ===========================================================
    // Navigation: screens are pushed on the current tab of the FragNav controller
    // ===========================================================

    public static void transact(Fragment fragment) {
        // By default the fragment is pushed onto the current tab's stack.
        transact(fragment, true, true);
    }

    public static void transact(Fragment fragment, boolean bReplace) {
        transact(fragment, bReplace, true);
    }

    /**
     * FragNav always stacks, so bReplace (replace rather than add over the current screen) changes
     * nothing; without bAddToBackStack the current screen is replaced in its stack.
     */
    public static void transact(Fragment fragment, boolean bReplace, boolean bAddToBackStack) {
        if (fragment == null) return;
        // The controller must already exist; a null one throws here.
        FragNavController nav = BottomNavigationController.getInstance();
        if (bAddToBackStack) {
            nav.pushFragment(fragment);
        } else {
            // Replaces the top of the current tab's stack instead of adding a level.
            nav.replaceFragment(fragment);
        }
    }

    public static void transact(Context context, Fragment fragment, String tag) {
        transact(fragment, true, true);
    }

    public static void transact(Context context, Fragment fragment, String tag, boolean bReplace) {
        transact(fragment, bReplace, true);
    }

    public static void transact(Context context, Fragment fragment, String tag, boolean bReplace, boolean bAddToBackStack) {
        transact(fragment, bReplace, bAddToBackStack);
    }

    public static void transactFromTop(Context context, Fragment fragment, String tag, boolean bReplace) {
        // Pushes with fade in and fade out for enter, exit, pop enter and pop exit.
        BottomNavigationController.getInstance().pushFragment(fragment, FragNavTransactionOptions.Companion.newBuilder()
                .customAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out).build());
    }

    public static void clearBackStackImmediate(FragmentManager fragmentManager) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The FragNav stack is then
        // cleared as well, when a controller exists.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (BottomNavigationController.getInstance() != null) {
            BottomNavigationController.getInstance().clearStack();
        }
    }

    public static void restart(Activity activity) {
        Intent intent = new Intent(activity, ActivityMain.class);
        // NEW_TASK with CLEAR_TASK starts ActivityMain in a fresh task and finishes the task's
        // other activities.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // The calling activity finishes after the new one is started.
        activity.finish();
    }

    public static void startSyncService(Context context) {
        SyncWorker.start(context);
    }

    // ===========================================================
    // Keyboard and orientation
    // ===========================================================

    public static void HideKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view still supplies the window token that the hide call
        // needs.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void ShowKeyboard(Activity activity, EditText editText) {
        // Focus comes first, so the soft keyboard opens on this field.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void LockOrientation(Activity activity) {
        // LOCKED keeps whatever orientation the screen has now.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    // orientation is a Configuration.ORIENTATION_* value
    public static void LockOrientation(Activity activity, int orientation) {
        // Any value other than landscape, undefined included, locks portrait.
        activity.setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void LockInPortraitOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void UnlockOrientation(Activity activity) {
        // UNSPECIFIED hands the choice back to the system.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // ===========================================================
    // Sizes, fonts, colours, bitmaps and files
    // ===========================================================

    public static float getDpSize(Context context, float dp) {
        // E.g. 16 dp at density 2 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float getScaledFontSize(Context context, float size) {
        // Works like dp but is also scaled by the user's font-size setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics());
    }

    public static float getBaseFontSize(Context context) {
        // The saved BibleFontSize wins; otherwise the size is 27 on tablets and 19 elsewhere.
        return Preferences.getInt("BibleFontSize", isTablet(context) ? 27 : 19);
    }

    public static int getColorGreenSoft() {
        return Color.rgb(150, 200, 150);
    }

    public static int getColorRedSoft() {
        return Color.rgb(200, 100, 100);
    }

    public static BitmapDrawable bitmapToDrawable(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Bitmap loadBitmap(String path) {
        // Null for a missing file; decodeFile also returns null for data it cannot decode.
        return new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
    }

    public static Bitmap loadBitmapFromFilesDirectory(Context context, String fileName) {
        // Null when the file is not in the files directory.
        return loadBitmap(new File(context.getFilesDir(), fileName).getAbsolutePath());
    }

    public static Bitmap loadBitmapFromView(View view) {
        // The bitmap is at least 1 x 1 because createBitmap rejects a zero size, so a view not yet
        // laid out draws as an empty 1 x 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Copy of the bitmap scaled to w x h with rounded corners; a corner flagged square stays square.
     */
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, int pixels, int w, int h, boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR) {
        // The output is w x h whatever the input's size.
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final float densityMultiplier = context.getResources().getDisplayMetrics().density;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, w, h);
        // The corner radius is in dp: 8 at density 3 gives 24 px.
        final float roundPx = pixels * densityMultiplier;
        paint.setAntiAlias(true);
        // Starts fully transparent, so only the mask shape ends up opaque.
        canvas.drawARGB(0, 0, 0, 0);
        // Only this colour's alpha matters, because SRC_IN later keeps the source pixels wherever
        // the mask is.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
        // Filling a quadrant over a rounded corner makes that corner square again.
        if (squareTL) canvas.drawRect(0, 0, w / 2, h / 2, paint);
        if (squareTR) canvas.drawRect(w / 2, 0, w, h / 2, paint);
        if (squareBL) canvas.drawRect(0, h / 2, w / 2, h, paint);
        if (squareBR) canvas.drawRect(w / 2, h / 2, w, h, paint);
        // SRC_IN must be set after the mask is drawn; the bitmap is then kept only where the mask
        // was painted.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A null source rect draws the whole input, scaled to w x h.
        canvas.drawBitmap(input, null, rect, paint);
        return output;
    }

    public static String getDocDirectoryPath(Context context, String name) {
        // E.g. name "kjv" gives <files>/kjv.
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }

    public static boolean FileExistsInFilesDirectory(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).exists();
    }

    public static boolean fileExists(Context context, String name) {
        // Same check as FileExistsInFilesDirectory, made through getDocDirectoryPath.
        return new File(getDocDirectoryPath(context, name)).exists();
    }

    // ===========================================================
    // Text and numbers
    // ===========================================================

    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            while ((n = is.read(buffer)) != -1) out.write(buffer, 0, n);
        } finally {
            // The input stream is closed even when a read fails.
            is.close();
        }
        // Bytes are decoded as UTF-8 only after the whole stream is read, so a character split
        // across two buffers stays whole.
        return out.toString("UTF-8");
    }

    public static InputStream convertStringToStream(String text) {
        // Encoded as UTF-8, matching convertStreamToString.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String escapeXML(String text) {
        if (text == null) return null;
        // & is replaced first so the entities added after it are not escaped again: "a<b" gives
        // "a&lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static String decodeXml(String text) {
        if (text == null) return null;
        // &amp; is replaced last, so "&amp;lt;" gives "&lt;" and not "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * Splits text on a literal separator and drops the empty parts; an empty result is {""}.
     */
    public static String[] splitAndIgnoreEmpty(String text, String separator) {
        ArrayList<String> parts = new ArrayList<>();
        // Pattern.quote treats the separator literally, so "." or "|" work; "a,,b," split on ","
        // gives {"a","b"}.
        for (String part : text.split(java.util.regex.Pattern.quote(separator))) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts.isEmpty() ? new String[]{""} : parts.toArray(new String[0]);
    }

    public static boolean IsInteger(String text) {
        try {
            // Null, spaces or out-of-range values throw NumberFormatException and give false; a
            // leading + or - is allowed.
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static int Factorial(int n) {
        // Any n up to 1, negatives included, gives 1. The int result wraps from 13 upward, since
        // 13! is past the int range.
        return n <= 1 ? 1 : n * Factorial(n - 1);
    }

    private static int toInt(CharSequence number) {
        // Null or empty counts as 0; spaces are trimmed, and other text throws
        // NumberFormatException.
        return number == null || number.length() == 0 ? 0 : Integer.parseInt(number.toString().trim());
    }

    public static String mathWithCharSequence(CharSequence number, String operator, int value) {
        int n = toInt(number);
        // E.g. ("12", "-", 5) gives "7". Any other operator divides with truncation, and a zero
        // value throws ArithmeticException.
        switch (operator) {
            case "+": return Integer.toString(n + value);
            case "-": return Integer.toString(n - value);
            case "*": return Integer.toString(n * value);
            default: return Integer.toString(n / value);
        }
    }

    public static boolean comparisonWithCharSequence(CharSequence number, String operator, int value) {
        int n = toInt(number);
        // E.g. ("3", "<=", 3) is true; an unknown operator tests for equality.
        switch (operator) {
            case "<": return n < value;
            case "<=": return n <= value;
            case ">": return n > value;
            case ">=": return n >= value;
            case "!=": return n != value;
            default: return n == value;
        }
    }

    public static String getVerseReference(MemoryVerse verse) {
        String reference = verse.RefBook + " " + verse.RefChapter + ":" + verse.RefVerseStart;
        // Start and end are compared as text: "John 3:16" for a single verse, "John 3:16-18" for a
        // range.
        return verse.RefVerseStart.toString().equals(verse.RefVerseEnd.toString()) ? reference : reference + "-" + verse.RefVerseEnd;
    }

    public static HashMap<String, Integer> getChapterCount() {
        // The live map from Versification, with its Psalms name lookup.
        return Versification.getInstance().getChapterCounts();
    }

    // bookIndex as Versification.getBibleBookIndex (Genesis = 1)
    public static int getVerseCountForChapter(int chapter, int bookIndex) {
        Versification v = Versification.getInstance();
        // E.g. chapter 3 of Exodus (book 2): Exodus starts at 50, so entry 52 gives 22 verses.
        return v.getChapterVerseCounts()[v.getBookFirstChapterIndices()[bookIndex - 1] + chapter - 1];
    }

    // ===========================================================
    // Messages, sharing, analytics (log only)
    // ===========================================================

    public static void messageBox(Context context, String title, String message) {
        new AlertStacked(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void oneTimeTipWithId(String tipId, String title, String message, Context context) {
        String key = "OneTimeTip_" + tipId;
        // Keyed per tip id. The flag is saved before the dialog shows, so later calls with the
        // same id do nothing, however the dialog is closed.
        if (!GetPreferenceBoolean(key, context)) {
            SavePreferenceBoolean(key, true, context);
            messageBox(context, title, message);
        }
    }

    public static void shareVerse(String verseGuid, String reference, String text, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, reference);
        // The body is the reference, a blank line, the verse text, a blank line, then a share link
        // under getRemoteHost that ends in the verse GUID.
        intent.putExtra(Intent.EXTRA_TEXT, reference + "\n\n" + text + "\n\n" + getRemoteHost() + "/share/verse/" + verseGuid);
        // The chooser is titled with the reference.
        context.startActivity(Intent.createChooser(intent, reference));
    }

    public static void sendGroupInvite(Context context, String accessCode, String groupName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, groupName);
        // The invite carries the access code twice: once in the text and once at the end of a join
        // link.
        intent.putExtra(Intent.EXTRA_TEXT, "Join my group \"" + groupName + "\" with the access code " + accessCode
                + ":\n" + getRemoteHost() + "/group/join/" + accessCode);
        context.startActivity(Intent.createChooser(intent, groupName));
    }

    public static void LogAnalyticsEvent(Context context, String category, String action, String label, long value) {
        // Only writes to the log; nothing is sent.
        Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }

    public static void addCrashReportContext(Context context, String text) {
        Log.i(TAG, "context " + text);
    }

    // ===========================================================
    // Context menus
    // ===========================================================

    private static boolean licensedOrUpgrade(Context context) {
        // Licensed users pass at once. Others get the upgrade prompt and false, so the requested
        // action does not run even if they then upgrade.
        if (isLicensed(context)) return true;
        new AlertStacked(context)
                .setTitle(R.string.utilities_upgrade)
                .setMessage(R.string.utilities_upgrade_msg)
                .setPositiveButton(R.string.utilities_upgrade_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The upgrade button pushes FragSubscriptionUpgrade onto the current tab.
                        transact(new FragSubscriptionUpgrade());
                    }
                })
                .setNeutralButton(R.string.utilities_upgrade_no, null)
                .setCancelable(true)
                .show();
        // Returns before the user chooses; the dialog goes on by itself.
        return false;
    }

    private static void openCollection(Fragment fragment, String collectionGuid) {
        // Opens at the first index and first verse of the collection.
        Bundle args = new Bundle();
        args.putInt("iIndex", 0);
        args.putInt("iVerseIndex", 0);
        args.putString("memoryVerseGuid", "");
        args.putString("collectionGuid", collectionGuid);
        fragment.setArguments(args);
        // Pushed as a new level on the current tab.
        transact(fragment);
    }

    public static void showVerseContextMenu(ItemChangeListener listener, String verseGuid, String reference, String verseText, String currentBucket, String maxBucket, String memorized, String collectionGuid, int index, Context context) {
        showVerseContextMenu(listener, verseGuid, reference, verseText, currentBucket, maxBucket, memorized, collectionGuid, index, context, "");
    }

    public static void showVerseContextMenu(final ItemChangeListener listener, final String verseGuid, final String reference, final String verseText, final String currentBucket, final String maxBucket, String memorized, final String collectionGuid, final int index, final Context context, final String abbreviation) {
        final boolean bMemorized = "1".equals(memorized);
        ArrayList<String> items = new ArrayList<>();
        items.add(context.getString(R.string.menu_edit));
        items.add(context.getString(R.string.myverses_share));
        // The review-frequency item exists only for memorized verses, so item positions differ
        // from one menu to the next.
        if (bMemorized) items.add(context.getString(R.string.collection_change_review_freq));
        items.add(context.getString(R.string.delete));
        final String[] labels = items.toArray(new String[0]);
        // Labels come from string resources, so the click handler can match them back to actions.
        new AlertDialog.Builder(context, R.style.AppAlertDialogTheme)
                .setTitle(reference)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Matching on label text instead of position copes with the optional item.
                        String label = labels[which];
                        if (label.equals(context.getString(R.string.menu_edit))) {
                            Fragment fragment = new FragEditVerseNew();
                            Bundle args = new Bundle();
                            args.putString("verseGuid", verseGuid);
                            args.putString("categoryGuid", collectionGuid);
                            fragment.setArguments(args);
                            // Edit opens FragEditVerseNew with the verse, and the collection as
                            // categoryGuid.
                            transact(fragment);
                        } else if (label.equals(context.getString(R.string.myverses_share))) {
                            // Appends " (ABBR)" to the reference when an abbreviation is given,
                            // e.g. "John 3:16 (KJV)".
                            shareVerse(verseGuid, abbreviation == null || abbreviation.isEmpty() ? reference : reference + " (" + abbreviation + ")", verseText, context);
                        } else if (label.equals(context.getString(R.string.delete))) {
                            new AlertStacked(context)
                                    .setTitle(R.string.edit_verse_delete)
                                    .setMessage(R.string.edit_verse_delete_msg)
                                    .setPositiveButton(R.string.edit_verse_delete_btn, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Deletion sets a flag instead of removing rows: the
                                            // verse gets Deleted "1", its collection links are
                                            // flagged with a fresh ModifiedOn, and then a sync
                                            // starts.
                                            MemoryVerse verse = new MemoryVerse(context, verseGuid);
                                            verse.Deleted = "1";
                                            verse.save();
                                            Query.UPDATE("MemoryVersesXCategories")
                                                    .SET("Deleted", "1")
                                                    .AND("ModifiedOn", getDateTime())
                                                    .WHERE("MemoryVerseGUID", verseGuid)
                                                    .ExecuteNonQuery(context);
                                            SyncWorker.start(context);
                                            // Here the listener gets 1 and the row index; the
                                            // collection menu passes 0.
                                            if (listener != null) listener.onItemDeleted(1, index);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                        } else if (licensedOrUpgrade(context)) {
                            // Only the review-frequency label reaches this branch, and only for
                            // licensed users.
                            new AlertDialog.Builder(context, R.style.AppAlertDialogTheme)
                                    .setTitle(R.string.collection_change_review_freq)
                                    .setSingleChoiceItems(getReviewBuckets(context, true), bucketToIndex(currentBucket) + 1, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            MemoryVerse verse = new MemoryVerse(context, verseGuid);
                                            // which is a review_bucket position. The list opens
                                            // checked at bucketToIndex(current) + 1, e.g. 4 for
                                            // bucket 7.
                                            FrequencyChangeUtils.setVerseToFrequency(verse, which, "-1".equals(maxBucket));
                                            verse.save();
                                            // Announces the edit as the local broadcast
                                            // msg_VerseEdited before the sync starts.
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_VerseEdited"));
                                            SyncWorker.start(context);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                        }
                    }
                })
                .show();
    }

    public static void showCollectionContextMenu(final ItemChangeListener listener, final Context context, final String collectionGuid, String collectionName, final String parentGuid, final int position, boolean isEmpty) {
        // Items hold string ids, so the click handler finds the right action whichever items were
        // left out.
        final ArrayList<Integer> items = new ArrayList<>();
        // Empty collections get no review item and no flash-card item.
        if (!isEmpty) {
            items.add(R.string.collection_review);
            items.add(R.string.utilities_menu_cards);
        }
        items.add(R.string.collection_edit);
        items.add(R.string.utilities_menu_delete_collection);
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = context.getString(items.get(i));
        new AlertDialog.Builder(context, R.style.AppAlertDialogTheme)
                .setTitle(collectionName)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int item = items.get(which);
                        if (item == R.string.collection_review) {
                            openCollection(new FragMemorize(), collectionGuid);
                        } else if (item == R.string.utilities_menu_cards) {
                            // Flash cards need a licence; review does not.
                            if (licensedOrUpgrade(context)) openCollection(new FragFlashCard(), collectionGuid);
                        } else if (item == R.string.collection_edit) {
                            Fragment fragment = new FragEditCollection();
                            Bundle args = new Bundle();
                            args.putString("collectionGuid", collectionGuid);
                            args.putString("ParentCategoryGUID", parentGuid);
                            fragment.setArguments(args);
                            // Edit opens FragEditCollection with the collection and its parent.
                            transact(fragment);
                        } else {
                            new AlertStacked(context)
                                    .setTitle(R.string.delete_collection)
                                    .setMessage(R.string.edit_coll_delete_msg)
                                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The category goes through
                                            // ScriptureBrain.deleteCategory; then a sync starts
                                            // and the listener gets 0 and the position.
                                            ScriptureBrain.getInstance(context).deleteCategory(collectionGuid);
                                            SyncWorker.start(context);
                                            if (listener != null) listener.onItemDeleted(0, position);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                        }
                    }
                })
                .show();
    }

    public static void showMasterListContextMenu(final Context context, final String id, int position) {
        String[] labels = {context.getString(R.string.collection_review), context.getString(R.string.utilities_menu_cards)};
        new AlertDialog.Builder(context, R.style.AppAlertDialogTheme)
                .setTitle(R.string.myverses_master_list)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 reviews; the other item, flash cards, needs a licence.
                        if (which == 0) {
                            openCollection(new FragMemorize(), id);
                        } else if (licensedOrUpgrade(context)) {
                            openCollection(new FragFlashCard(), id);
                        }
                    }
                })
                .show();
    }

    // The screen's onClick receives 0 = due date, 1 = drag, 2 = alphabetical.
    public static void showSortOptions(Context context, FragMyVerses fragment) {
        String[] labels = {context.getString(R.string.sort_folders_by_due_date), context.getString(R.string.sort_folder_by_dragging), context.getString(R.string.sort_folders_alphabetically)};
        // The screen itself is the click listener, so it receives the chosen position.
        new AlertDialog.Builder(context, R.style.AppAlertDialogTheme)
                .setTitle(R.string.menu_sort)
                .setItems(labels, fragment)
                .show();
    }

    // ===========================================================
    // Web service
    // ===========================================================

    public static String getRemoteHost() {
        // Read on every call, so the fenvomex.host system property changes the host for URLs built
        // after it is set.
        return System.getProperty("fenvomex.host", "https://sync.typer.example");
    }

    public static String getRemoteHost(Context context) {
        return getRemoteHost();
    }

    public static String buildUrl(String path, Map<String, String> params) {
        // Keys and values are percent-encoded by Uri.encode and joined in the map's iteration
        // order, with a null value sent empty. E.g. {a: "1 2", b: null} gives path?a=1%202&b=.
        StringBuilder url = new StringBuilder(getRemoteHost()).append(path);
        char separator = '?';
        for (Map.Entry<String, String> entry : params.entrySet()) {
            url.append(separator).append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue() == null ? "" : entry.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    // Null on any failure or a status other than 200.
    public static InputStream getStreamFromURL(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 60 s to read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            // getResponseCode sends the request and waits for the status.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            // The caller owns the stream and must close it.
            return connection.getInputStream();
        } catch (IOException e) {
            // Only IOException is caught; that also covers a malformed url.
            Log.e(TAG, "GET " + url + ": " + e);
            return null;
        }
    }

    public static String getStringFromURL(String url) {
        InputStream is = getStreamFromURL(url);
        try {
            // convertStreamToString closes the stream.
            return is == null ? null : convertStreamToString(is);
        } catch (IOException e) {
            return null;
        }
    }

    public static String getStringFromURL(String url, File file) {
        try {
            // POSTs the file's bytes as the body and returns the reply text, or null.
            return postStream(url, new FileInputStream(file));
        } catch (IOException e) {
            Log.e(TAG, "POST " + url + ": " + e);
            return null;
        }
    }

    private static String postStream(String url, InputStream body) throws IOException {
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            // setDoOutput must be set before the body stream can be opened.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The body is sent as raw bytes.
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            out = connection.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = body.read(buffer)) != -1) out.write(buffer, 0, n);
        } finally {
            // Both streams close even when the copy fails; the body stream is closed here, not by
            // the caller.
            body.close();
            if (out != null) out.close();
        }
        // The reply is read after the request stream is closed; any status other than 200 gives
        // null.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return null;
        }
        // The reply is decoded as UTF-8 and its stream is closed.
        return convertStreamToString(connection.getInputStream());
    }

    /**
     * Saves the url's content as fileName in the files directory in the background, then runs
     * onDone on the UI thread; a failed download leaves no file.
     */
    public static void downloadFileAsync(final Context context, final String fileName, final String url, final Runnable onDone) {
        // A plain thread, so the download goes on even if the screen that started it goes away.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // FileOutputStream replaces any existing file of this name.
                File file = new File(context.getFilesDir(), fileName);
                InputStream in = getStreamFromURL(url);
                try {
                    // A refused or failed request skips writing, so an existing file of that name
                    // is left as it was.
                    if (in != null) {
                        OutputStream out;
                        try {
                            out = new FileOutputStream(file);
                        } catch (IOException e) {
                            // If the file cannot be opened, the input is closed and the rethrow
                            // reaches the delete below.
                            in.close();
                            throw e;
                        }
                        try {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                        } finally {
                            out.close();
                            in.close();
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "download " + url + ": " + e);
                    // A partly written file is removed.
                    file.delete();
                }
                // onDone runs on the main thread after success and failure alike, so it has to
                // check the file itself.
                new Handler(Looper.getMainLooper()).post(onDone);
            }
        }).start();
    }

    private static boolean isSuccess(String response) {
        // Null fails, and so does any reply whose trimmed, upper-cased text starts with ERROR,
        // e.g. " error: x"; anything else succeeds.
        return response != null && !response.trim().toUpperCase().startsWith("ERROR");
    }

    // Every group call goes to ScriptureGroups.axd with version 2, the action, and the user's
    // name and auth code.
    private static String groupUrl(Context context, String action, String... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("version", "2");
        params.put("action", action);
        // The user sent is always the one from getUserName.
        params.put("username", getUserName(context));
        String authCode = ScriptureBrain.getInstance(context).sAuthCode;
        // A missing auth code is sent empty.
        params.put("authcode", authCode == null ? "" : authCode);
        // Extra arguments are read as key, value pairs, and an odd last key is dropped. A repeated
        // key keeps its first place but takes the later value. E.g. ("getgroup", "accesscode",
        // "A1") ends the URL with &accesscode=A1.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return buildUrl("/ScriptureGroups.axd", params);
    }

    private static void post(final Runnable runnable) {
        // Callbacks therefore run on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void callAsync(final String url, final ISendCompleteStatus callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network call stays on the worker thread; only the callback is posted.
                final boolean success = isSuccess(getStringFromURL(url));
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(success);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the XML reply (one table) into a Recordset. On failure the callback gets false and an
     * empty Recordset.
     */
    private static void loadRecordsetAsync(final String url, final ISendRecordset callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Recordset result = new Recordset();
                // Set only once parsing returns without an exception, so a parsed reply with no
                // rows still succeeds.
                boolean success = false;
                InputStream in = getStreamFromURL(url);
                // A failed or refused request leaves success false.
                if (in != null) {
                    try {
                        new XMLParser().parseXMLData(in, null, new XMLHandler() {
                            @Override
                            public void receiveRecordset(Recordset rs) {
                                // The parser clears its recordsets after handing them over, so the
                                // rows are copied. Only the first table is kept.
                                if (result.TableName == null) {
                                    result.TableName = rs.TableName;
                                    // The first table's columns are copied once.
                                    for (String column : rs.ColumnNames) result.addColumn(column);
                                } else if (!result.TableName.equals(rs.TableName)) {
                                    return;
                                }
                                for (Record row : rs.Rows) {
                                    result.addRecord();
                                    // Each row gets its own copy of the data list.
                                    result.Rows.get(result.recordCount - 1).data = new ArrayList<>(row.data);
                                }
                            }

                            @Override
                            public void parseComplete() {
                            }

                            @Override
                            public void parseCancelled() {
                            }
                        });
                        success = true;
                    } catch (Exception e) {
                        Log.e(TAG, "parse " + url + ": " + e);
                    }
                }
                // Copied into a final local for the posted Runnable.
                final boolean ok = success;
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSendRecordset(ok, ok ? result : new Recordset());
                    }
                });
            }
        }).start();
    }

    public static void getGroupListAsync(Context context, ISendRecordset callback) {
        loadRecordsetAsync(groupUrl(context, "getgrouplist"), callback);
    }

    public static void getFeaturedGroupListAsync(Context context, ISendRecordset callback) {
        loadRecordsetAsync(groupUrl(context, "getfeaturedgrouplist"), callback);
    }

    /**
     * The group's first row gives GroupName, Description (HTML), GroupImageId and the flags
     * IsPublic, IsAdmin and IsMember ("1" = true).
     */
    public static void getGroupAsync(Context context, String accessCode, String userName, final IGroupInfo callback) {
        loadRecordsetAsync(groupUrl(context, "getgroup", "accesscode", accessCode), new ISendRecordset() {
            @Override
            public void onSendRecordset(boolean success, Recordset rs) {
                // Needs success and at least one row.
                if (success && rs.recordCount > 0) {
                    Record row = rs.getRow(0);
                    // Flags are "1" for true; any other value, null included, gives false.
                    callback.onLoadComplete(true, row.getData("GroupName"), row.getData("Description"), row.getData("GroupImageId"),
                            "1".equals(row.getData("IsPublic")), "1".equals(row.getData("IsAdmin")), "1".equals(row.getData("IsMember")));
                } else {
                    // On failure the callback gets empty strings and every flag false.
                    callback.onLoadComplete(false, "", "", "", false, false, false);
                }
            }
        });
    }

    /**
     * Creates the group when accessCode is empty, otherwise updates it. The image (PNG bytes) is
     * the body of the POST.
     */
    public static void saveGroupAsync(Context context, String accessCode, String userName, String groupName, String description, boolean isPrivate, final InputStream image, int imageLength, final ISendCompleteStatus callback) {
        // The image length travels as a query value beside the streamed body, and private goes as
        // "1" or "0".
        final String url = groupUrl(context, "savegroup", "accesscode", accessCode, "groupname", groupName,
                "description", description, "private", isPrivate ? "1" : "0", "imagelength", Integer.toString(imageLength));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null;
                try {
                    // postStream closes the image stream in every case.
                    response = postStream(url, image);
                } catch (IOException e) {
                    Log.e(TAG, "POST " + url + ": " + e);
                }
                // A thrown error leaves response null, which counts as failure.
                final boolean success = isSuccess(response);
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(success);
                    }
                });
            }
        }).start();
    }

    public static void deleteGroupAsync(Context context, String accessCode, String userName, ISendCompleteStatus callback) {
        // Calls that report only success use callAsync: they succeed unless the reply is null or
        // starts with ERROR.
        callAsync(groupUrl(context, "deletegroup", "accesscode", accessCode), callback);
    }

    public static void joinGroup(Context context, String accessCode, String userName, ISendCompleteStatus callback) {
        callAsync(groupUrl(context, "joingroup", "accesscode", accessCode), callback);
    }

    public static void leaveGroup(Context context, String accessCode, String userName, ISendCompleteStatus callback) {
        callAsync(groupUrl(context, "leavegroup", "accesscode", accessCode), callback);
    }

    public static void getGroupMembersAsync(Context context, String accessCode, ISendRecordset callback) {
        // Calls that return rows use loadRecordsetAsync and get the first table of the reply.
        loadRecordsetAsync(groupUrl(context, "getgroupmembers", "accesscode", accessCode), callback);
    }

    public static void assignGroupAdminAsync(Context context, String accessCode, String userName, String targetUser, ISendCompleteStatus callback) {
        // The target user is sent as targetusername.
        callAsync(groupUrl(context, "assigngroupadmin", "accesscode", accessCode, "targetusername", targetUser), callback);
    }

    public static void unassignGroupAdminAsync(Context context, String accessCode, String userName, String targetUser, ISendCompleteStatus callback) {
        callAsync(groupUrl(context, "unassigngroupadmin", "accesscode", accessCode, "targetusername", targetUser), callback);
    }

    public static void getGroupWallPostsAsync(Context context, String accessCode, ISendRecordset callback) {
        loadRecordsetAsync(groupUrl(context, "getgroupwallposts", "accesscode", accessCode), callback);
    }

    public static void saveGroupWallPostAsync(Context context, String accessCode, String userName, String message, ISendCompleteStatus callback) {
        callAsync(groupUrl(context, "savegroupwallpost", "accesscode", accessCode, "message", message), callback);
    }

    public static void deleteGroupWallPostAsync(Context context, String accessCode, String userName, int postId, ISendCompleteStatus callback) {
        // The post id is sent as decimal text.
        callAsync(groupUrl(context, "deletegroupwallpost", "accesscode", accessCode, "postid", Integer.toString(postId)), callback);
    }

    public static void getGroupCollectionsAsync(Context context, String accessCode, String userName, ISendRecordset callback) {
        loadRecordsetAsync(groupUrl(context, "getgroupcollections", "accesscode", accessCode), callback);
    }

    public static void getGroupCollectionsAndFoldersAsync(Context context, String accessCode, String userName, ISendRecordset callback) {
        loadRecordsetAsync(groupUrl(context, "getgroupcollectionsandfolders", "accesscode", accessCode), callback);
    }

    public static void getGroupCollectionFoldersAsync(Context context, String accessCode, String userName, String categoryGuid, ISendRecordset callback) {
        loadRecordsetAsync(groupUrl(context, "getgroupcollectionfolders", "accesscode", accessCode, "categoryguid", categoryGuid), callback);
    }

    public static void getGroupCollectionVersesAsync(Context context, String categoryGuid, String userName, ISendRecordset callback) {
        // Keyed only by category GUID; no access code is sent.
        loadRecordsetAsync(groupUrl(context, "getgroupcollectionverses", "categoryguid", categoryGuid), callback);
    }

    public static void getGroupAdminCollectionsAsync(Context context, String accessCode, String userName, ISendRecordset callback) {
        loadRecordsetAsync(groupUrl(context, "getgroupadmincollections", "accesscode", accessCode), callback);
    }

    public static void selectGroupCollectionAsync(Context context, String accessCode, String userName, String categoryGuid, int bibleId, ISendCompleteStatus callback) {
        // bibleId is sent as decimal text under bibleid.
        callAsync(groupUrl(context, "selectgroupcollection", "accesscode", accessCode, "categoryguid", categoryGuid, "bibleid", Integer.toString(bibleId)), callback);
    }

    public static void deselectGroupCollectionAsync(Context context, String accessCode, String userName, String categoryGuid, ISendCompleteStatus callback) {
        callAsync(groupUrl(context, "deselectgroupcollection", "accesscode", accessCode, "categoryguid", categoryGuid), callback);
    }

    public static void addCollectionToGroupAsync(Context context, String accessCode, String userName, String categoryGuid, ISendCompleteStatus callback) {
        callAsync(groupUrl(context, "addcollectiontogroup", "accesscode", accessCode, "categoryguid", categoryGuid), callback);
    }

    public static void deleteCollectionFromGroupAsync(Context context, String accessCode, String userName, String categoryGuid, ISendCompleteStatus callback) {
        callAsync(groupUrl(context, "deletecollectionfromgroup", "accesscode", accessCode, "categoryguid", categoryGuid), callback);
    }

    public static void selectPublicCollectionAsync(Context context, String userName, String categoryGuid, int bibleId, ISendCompleteStatus callback) {
        // Public collections need no access code.
        callAsync(groupUrl(context, "selectpubliccollection", "categoryguid", categoryGuid, "bibleid", Integer.toString(bibleId)), callback);
    }
}
