/*
 * Tracks a user's points, level, badges and Bible licenses stored on a UserReward record. Points
 * become levels through the ascending aiLevels threshold table. givePoints loads the current
 * user's reward row, adds the points, recomputes the level, saves, and sends a local "msg_LevelUp"
 * broadcast when the level changed. giveBadge finds a badge by title, grants it at most once per
 * user by counting UsersXBadges rows, then awards its points through givePoints and broadcasts
 * "msg_BadgeGiven". The license methods parse and rewrite BibleLicenses as comma-separated
 * code|name|datetime entries.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.SyncWorker;
import com.welvanex.dal.Badge;
import com.welvanex.dal.UserReward;
import com.welvanex.dal.UsersXBadge;

import java.util.ArrayList;
import java.util.List;

public class RewardsSystemMethods {
    /**
     * aiLevels[i] is the point total needed for level i+2; the values must stay ascending for the
     * backward scan in calculateUserLevel.
     */
    public static int[] aiLevels={50, 100, 300, 500, 700, 900, 1100, 1300, 1500, 1700, 2000, 2300, 2600, 2900, 3200,
    3500, 3800, 4100, 4500, 4800, 5200, 5600, 6100, 6600, 7200, 7800, 8400, 9100, 10000, 10600, 11300, 12200,
            13100, 14000, 15100, 16200, 17300, 18600, 20000, 21300, 22800, 24400, 26100, 27900, 29800, 31900, 34000,
            36400, 40000, 43000, 46000, 49000, 53000, 56000, 60000, 64000, 68000, 73000, 80000, 83000, 88000, 94000,
            100000, 106000, 113000, 121000, 129000, 137000, 150000, 158000, 166000, 177000, 189000, 200000, 215000,
            230000, 245000, 260000, 275000, 295000, 315000, 335000, 350000, 375000, 400000, 430000, 460000, 490000,
            500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000, 2000000, 3000000,
            4000000, 5000000, 6000000, 7000000, 8000000, 9000000, 10000000, 1000000000};

    public static int pointsToLevelUp(int r) {
        //r == the level we're trying to achieve

        if (r<2) return 0; //user starts at level 1

        // Level 2 needs aiLevels[0] = 50 and level 3 needs 100; asking for a level above
        // aiLevels.length + 1 throws ArrayIndexOutOfBoundsException.
        return aiLevels[r-2];
    }

    public static boolean checkLevelUp(UserReward r) {
        //Check if a level up needs to occur
        int iOldLevel = Integer.parseInt(r.STLevel.toString());

        // STLevel is rewritten from STPoints here, so the caller's object changes even when this
        // returns false.
        r.STLevel = (new StringBuilder()).append(calculateUserLevel( Integer.parseInt(r.STPoints.toString())) ).append("").toString();

        int iNewLevel = Integer.parseInt(r.STLevel.toString());

        return (iNewLevel != iOldLevel);
    }

    public static Integer calculateUserLevel(int iPoints){
        // Scans from the highest threshold down and returns the first one met: 120 points first
        // meets 100 at index 1, giving level 3, while 49 points meets none and gives level 1.
        for (int i = aiLevels.length - 1; i >= 0; i--)
            if (iPoints >= aiLevels[i])
                return i+2;

        return 1;

    }

    public static int givePoints(int iQtyPoints, Context context) {
        //Add the points and see if they level up
        UserReward r = new UserReward(context, ScriptureBrain.getInstance(context).sUserName);
        r.STPoints = Utilities.mathWithCharSequence(r.STPoints, "+", iQtyPoints);
        if (checkLevelUp(r))
        {
            r.STLevel = (new StringBuilder()).append( calculateUserLevel( Integer.parseInt(r.STPoints.toString())) ).append("").toString();
            //Let the UI know we leveled up
            Utilities.LogAnalyticsEvent(context, "rewards_system", "level_up","",Integer.parseInt(r.STLevel.toString())); //log the new level
            // The broadcast carries the new level as iLevel and the updated total as iUserPoints.
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("msg_LevelUp").putExtra("iLevel", Integer.parseInt(r.STLevel.toString()))
                                             .putExtra("iUserPoints",Integer.parseInt(r.STPoints.toString()))
            );
        }
        // Saved whether or not the level changed, after any level-up broadcast has been sent.
        r.save();
        Utilities.LogAnalyticsEvent(context, "rewards_system", "points_awarded","",iQtyPoints); //log the points they just got (could be any amount)
        return iQtyPoints;
    }

    public static int giveBadge(String strBadgeTitle, Context context) {
        //Give the badge, update the level if needed
        //Only return points if the badge was not previously given, otherwise return 0
        new UserReward(context, ScriptureBrain.getInstance(context).sUserName);
        String strBadgeGuid = Query.SELECT("BadgeGuid").FROM("Badges").WHERE("Title",strBadgeTitle).ExecuteString(context);
        Badge mBadge = new Badge(context, strBadgeGuid); //get the badge
        //Make sure the user doesn't already have this badge. If so, don't give two.
        int iBadgeGiven = Integer.parseInt(Query.SELECT("COUNT(*)").FROM("UsersXBadges").WHERE("BadgeGuid", strBadgeGuid).AND("UserName", ScriptureBrain.getInstance(context).sUserName).ExecuteString(context));
        int iHouseTotalEarned = 0;
        // A null or empty PointValue is treated as a missing badge: an alert names the title and
        // nothing is recorded or awarded.
        if(mBadge.PointValue== null || mBadge.PointValue.equals(""))
        {
            //Give a message that the badge doesn't exist
            new AlertStacked(context)
                    .setTitle(R.string.rewards_error)
                    .setMessage(context.getString(R.string.rewards_error_msg).replace("~placeholder1~", strBadgeTitle))
                    .setPositiveButton(R.string.continue_text, null)
                    .show();
            return 0;
        }
        // Only the first grant records the UsersXBadge row and awards points; a repeat returns 0.
        if ((iBadgeGiven == 0))
        {
            //Give the user the badge
            UsersXBadge uxb = new UsersXBadge(context);
            uxb.UserName = ScriptureBrain.getInstance(context).sUserName;
            uxb.BadgeGuid = strBadgeGuid;
            uxb.save();

            //Give the user the points associated with the badge
            iHouseTotalEarned = Integer.parseInt(mBadge.PointValue.toString());
            givePoints(iHouseTotalEarned, context);

            //Notify user they got the badge
            Utilities.LogAnalyticsEvent(context, "rewards_system", "badges_earned",mBadge.Title.toString(),iHouseTotalEarned); //log the points
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("msg_BadgeGiven")
                            .putExtra("sBadgeName", getStringByName(context, "badge_".concat(mBadge.Title.toString().replace(" ", "_"))))
                            .putExtra("sBadgeDescription", getStringByName(context, "badge_description_".concat(mBadge.Title.toString().replace(" ", "_"))))
                            .putExtra("sBadgeImage", mBadge.ImageUrl)
                            .putExtra("iBadgePointValue", Integer.parseInt(mBadge.PointValue.toString()))
            );
        }
        return  iHouseTotalEarned;
    }
    
    private static String getStringByName(Context context, String resource_name){
        // getIdentifier returns 0 when no such string exists, and getString(0) then throws
        // Resources.NotFoundException.
        int nResId = context.getResources().getIdentifier(resource_name, "string", context.getPackageName());
        String res = context.getString(nResId);
        return  res;
    }

    public static List<String> getLicensedBibles(UserReward rewards) {
        List<String> result = new ArrayList<>();

        // Check if user has purchased more books
        String[] sUserPurchasedBooks = rewards.BibleLicenses.toString().split(",");
        // Each entry's code is the text before its first '|'; entries without '|' or starting with
        // it are skipped, so "KJV|King James|t,NIV|New Intl|t" yields KJV and NIV.
        for (String s : sUserPurchasedBooks) {
            if (!TextUtils.isEmpty(s)) {
                int index = s.indexOf("|");
                if (index > 0) {
                    result.add(s.substring(0, index));
                }
            }
        }

        return result;
    }

    public static boolean hasUserPurchasedBible(UserReward rewards) {
        List<String> licensedBibles = getLicensedBibles(rewards);
        // A single license counts as a purchase only if it is not exactly "KJV"; two or more
        // always count.
        if (licensedBibles.size() == 1)
            return !licensedBibles.contains("KJV");
        else if (licensedBibles.size() >= 2)
            return true;
        else
            return false;
    }

    public static boolean addBibleLicense(String bibleCode, String bookName, UserReward rewards, Context context) {
        boolean haveABible = false;

        // The code is stored uppercased and matched against existing codes ignoring case, so "niv"
        // and "NIV" are one license.
        String bookCode = bibleCode.toUpperCase();

        String[] sUserPurchasedBooks = rewards.BibleLicenses.toString().split(",");

        List<String> list = new ArrayList<>();

        // Splitting an empty string yields one empty element, and this check keeps it from
        // becoming a blank entry.
        if (!sUserPurchasedBooks[0].isEmpty()) {
            for (String s : sUserPurchasedBooks) {
                list.add(s);
                if (s.split("\\|")[0].equalsIgnoreCase(bookCode)) {
                    haveABible = true;
                }
            }
        }

        if (!haveABible) {
            list.add(bookCode
                    .concat("|")
                    .concat(bookName)
                    .concat("|")
                    .concat(Utilities.getDateTime())
            );

            StringBuilder sb = new StringBuilder();
            for (String s : list)
                sb.append(s).append(",");

            // Drops the trailing comma left by the loop above.
            String translationsString = sb.substring(0, sb.length() - 1);
            rewards.BibleLicenses = translationsString;

            rewards.save();

            // A failure to start sync is ignored; the license is already saved locally.
            try {
                SyncWorker.start(context);
            } catch (Exception ignored) {
            }
        }

        // True only when a new license was written.
        return !haveABible;
    }
}
