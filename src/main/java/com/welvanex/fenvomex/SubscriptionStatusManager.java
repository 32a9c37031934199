package com.welvanex.fenvomex;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;
import com.welvanex.SyncWorker;
import com.welvanex.dal.UserReward;
import com.welvanex.fenvomex.util.Logger;

import org.joda.time.DateTime;

/**
 * Subscription manager that combines the legacy lifetime system with modern subscriptions.
 * Uses the existing revenue tables (UserRewards, Subscriptions).
 */
public final class SubscriptionStatusManager {
    
    private static final String TAG = "SubscriptionManager";
    
    // Product ID constants
    private static final String PRODUCT_PRO_MONTHLY = "sub_bible_memory_pro:monthly";
    private static final String PRODUCT_PRO_YEARLY = "sub_bible_memory_pro:yearly";
    private static final String PRODUCT_INTELLIGENCE_MONTHLY = "sub_bible_intelligence:monthly";
    private static final String PRODUCT_INTELLIGENCE_YEARLY = "sub_bible_intelligence:yearly";
    
    // Lifetime (non-renewing subscription) products
    private static final String PRODUCT_PRO_LIFETIME = "bible_memory_pro_lifetime";
    private static final String PRODUCT_INTELLIGENCE_LIFETIME = "bible_intelligence_lifetime";
    
    // Combined Pro + Intelligence products
    private static final String PRODUCT_PRO_INTELLIGENCE_MONTHLY = "sub_bible_memory_pro_bible_intelligence:monthly";
    private static final String PRODUCT_PRO_INTELLIGENCE_YEARLY = "sub_bible_memory_pro_bible_intelligence:yearly2";
    private static final String PRODUCT_PRO_INTELLIGENCE_LIFETIME = "bible_memory_pro_bible_intelligence_lifetime";
    
    // Legacy lifetime products
    private static final String LEGACY_LIFETIME = "lifetime2";
    private static final String LEGACY_LIFETIME_AMAZON = "lifetime";
    
    private SubscriptionStatusManager() {
        throw new AssertionError("SubscriptionStatusManager is a utility class and cannot be instantiated");
    }
    
    /**
     * Check if user has active subscription - combines legacy lifetime system with modern subscriptions
     */
    public static boolean hasActiveSubscription(Context context) {
        try {
            ScriptureBrain brain = ScriptureBrain.getInstance(context);
            String userName = brain.sUserName;
            
            if (userName == null || userName.trim().isEmpty()) {
                return false;
            }
            
            // Cache Pro status to avoid repeated checks (60 second cache)
            String cacheKey = "IsPro_" + userName;
            SharedPreferences proStatusPrefs = context.getSharedPreferences("pro_status_cache", Context.MODE_PRIVATE);
            
            if (proStatusPrefs.contains(cacheKey)) {
                boolean cachedProStatus = proStatusPrefs.getBoolean(cacheKey, false);
                long cacheTime = proStatusPrefs.getLong(cacheKey + "_timestamp", 0);
                long cacheAge = System.currentTimeMillis() - cacheTime;
                
                if (cacheAge < 60000) {
                    return cachedProStatus;
                } else {
                    // Cache expired, clear it to force fresh check
                    proStatusPrefs.edit().remove(cacheKey).remove(cacheKey + "_timestamp").apply();
                }
            }
            
            // First check legacy lifetime system (highest priority)
            if (hasLegacyProAccess(context)) {
                // Cache the positive result
                long currentTime = System.currentTimeMillis();
                proStatusPrefs.edit()
                    .putBoolean(cacheKey, true)
                    .putLong(cacheKey + "_timestamp", currentTime)
                    .apply();
                return true;
            }
            
            // Then check modern subscriptions
            boolean hasModernSubscription = hasActiveModernSubscription(context);
            
            // Cache the result
            long currentTime = System.currentTimeMillis();
            proStatusPrefs.edit()
                .putBoolean(cacheKey, hasModernSubscription)
                .putLong(cacheKey + "_timestamp", currentTime)
                .apply();
            
            return hasModernSubscription;
            
        } catch (Exception e) {
            Logger.log(TAG, "Error checking active subscription: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Check for modern active subscriptions only (without legacy check)
     */
    private static boolean hasActiveModernSubscription(Context context) {
        try {
            String userName = getCurrentUserName(context);
            if (userName == null) return false;
            
            String currentDate = Utilities.getDateTime();
            String query = "SELECT count(*) FROM Subscriptions WHERE ExpirationDate > '" + currentDate + "' AND UserName = '" + escapeSql(userName) + "' AND (ProductId LIKE '%bible_memory_pro%' OR ProductId LIKE '%bible_intelligence%')";
            
            DBAccess dba = DBAccess.getInstance(context);
            int count = dba.GetRecordCount(query, true);
            
            return count > 0;
            
        } catch (Exception e) {
            Logger.log(TAG, "Error checking modern subscriptions: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Check if user has specific Intelligence access (more restrictive than Pro)
     * Only Pro+Intelligence bundles and standalone Intelligence subscriptions count
     */
    public static boolean hasIntelligenceAccess(Context context) {
        try {
            ScriptureBrain brain = ScriptureBrain.getInstance(context);
            String userName = brain.sUserName;
            
            if (userName == null || userName.trim().isEmpty()) {
                return false;
            }
            
            // Cache Intelligence status to avoid repeated checks (60 second cache for consistency with Pro status)
            String cacheKey = "IsIntelligence_" + userName;
            SharedPreferences intelligenceStatusPrefs = context.getSharedPreferences("intelligence_status_cache", Context.MODE_PRIVATE);
            
            if (intelligenceStatusPrefs.contains(cacheKey)) {
                boolean cachedIntelligenceStatus = intelligenceStatusPrefs.getBoolean(cacheKey, false);
                long cacheTime = intelligenceStatusPrefs.getLong(cacheKey + "_timestamp", 0);
                long cacheAge = System.currentTimeMillis() - cacheTime;
                
                if (cacheAge < 60000) {
                    return cachedIntelligenceStatus;
                } else {
                    // Cache expired, clear it to force fresh check
                    intelligenceStatusPrefs.edit().remove(cacheKey).remove(cacheKey + "_timestamp").apply();
                }
            }
            
            // Legacy lifetime system does NOT grant Intelligence features
            boolean hasIntelligence = hasActiveModernIntelligenceSubscription(context);
            
            // Cache the result
            long currentTime = System.currentTimeMillis();
            intelligenceStatusPrefs.edit()
                .putBoolean(cacheKey, hasIntelligence)
                .putLong(cacheKey + "_timestamp", currentTime)
                .apply();
            
            return hasIntelligence;
            
        } catch (Exception e) {
            Logger.log(TAG, "Error checking Intelligence access: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Process subscription purchase with explicit product ID (preferred method)
     * @param context The application context
     * @param purchase The Purchase object from Google Play
     * @param productId The product ID that was actually purchased (may differ from purchase.skus.get(0))
     */
    public static void processSubscriptionPurchase(Context context, Purchase purchase, String productId) {
        try {
            ScriptureBrain brain = ScriptureBrain.getInstance(context);
            String userName = brain.sUserName;
            String transactionId = purchase.getOrderId();
            
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                Logger.log(TAG, "Purchase not completed (state " + purchase.getPurchaseState() + "): " + productId);
                return;
            }
            
            logDebug(TAG, "Processing subscription purchase: " + productId);
            
            // Classify the product type
            boolean isPro = productId.contains("_pro");
            boolean isLifetime = productId.contains("lifetime");
            boolean isMonthly = productId.contains("monthly") || productId.contains(":monthly");
            boolean isYearly = productId.contains("yearly") || productId.contains(":yearly");
            boolean isSubscription = productId.startsWith("sub_");
            boolean isIntelligence = productId.contains("_intelligence");
            
            logDebug(TAG, "Processing subscription for user: " + userName + ", productId: " + productId);
            
            // Handle lifetime purchases using the UserRewards system
            if (isLifetime) {
                UserReward myPackage = new UserReward(context, userName);
                myPackage.PackageName = "lifetime";
                myPackage.PackageEndDate = null; // Lifetime = no end date
                myPackage.PackageStartDate = Utilities.getDateTime();
                myPackage.FamilyAccount = "0";
                myPackage.LicensesShared = "0";
                myPackage.save();
                clearProStatusCache(context, userName);
                clearIntelligenceStatusCache(context, userName);
                
                logDebug(TAG, "Setting lifetime Pro access for user: " + userName);
            }
            
            // Handle unknown purchase types
            if (!isSubscription && !isIntelligence) {
                Logger.log(TAG, "Unknown subscription type: " + productId + " - rejecting");
                return;
            }
            
            // Save subscription record for modern subscription processing
            // This is used by hasActiveModernSubscription() to check access
            saveSubscriptionRecord(context, purchase, productId, userName);
            
            // Clear ALL relevant cache to ensure immediate status update
            clearProStatusCache(context, userName);
            clearIntelligenceStatusCache(context, userName);
            
            // Log analytics
            Utilities.LogAnalyticsEvent(context, "purchase", productId, "", 1L);
            
            // Mark transaction as processed to prevent duplicate processing
            if (transactionId != null) {
                markTransactionProcessed(context, userName, transactionId);
            }
            
            logDebug(TAG, "Subscription processing completed for user: " + userName);
            
        } catch (Exception e) {
            Logger.log(TAG, "Error processing subscription purchase: " + e.getMessage());
        }
    }
    
    /**
     * Process subscription purchase using purchase.getSkus().get(0)
     * @deprecated Use processSubscriptionPurchase(Context, Purchase, String) with explicit product ID instead
     */
    @Deprecated
    public static void processSubscriptionPurchase(Context context, Purchase purchase) {
        // Extract the product ID (may be merchant-configured product ID or plan ID)
        String productId = purchase.getSkus().get(0);
        
        logDebug(TAG, "Using deprecated processSubscriptionPurchase method for: " + productId);
        
        // Call the new method with the extracted product ID
        processSubscriptionPurchase(context, purchase, productId);
    }
    
    /**
     * Process a purchase (subscriptions, Bible licenses and ultimate bundles)
     */
    public static boolean processPurchase(Context context, Purchase purchase, String productId) {
        try {
            ScriptureBrain brain = ScriptureBrain.getInstance(context);
            String userName = brain.sUserName;
            
            if (userName == null || userName.trim().isEmpty()) {
                Logger.log(TAG, "Cannot process purchase: no user logged in");
                return false;
            }
            
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                Logger.log(TAG, "Cannot process purchase: not completed (state " + purchase.getPurchaseState() + ") for " + productId);
                return false;
            }
            
            String transactionId = purchase.getOrderId();
            
            boolean success = true;
            
            // Check if this transaction is already processed
            if (transactionId != null && isTransactionProcessed(context, userName, transactionId)) {
                Logger.log(TAG, "Transaction already processed: " + transactionId + " for user: " + userName);
                return true; // Return true to indicate success (already processed)
            }
            
            logDebug(TAG, "Processing purchase: " + productId);
            
            // Check product type and process accordingly
            if (isSubscriptionProduct(productId) || productId.contains("lifetime")) {
                // Subscription product - use subscription processing (pass explicit productId)
                processSubscriptionPurchase(context, purchase, productId);
            } else if (productId.contains("ultimate")) {
                // Ultimate bundles - grant all relevant licenses
                success = processBundlePurchase(context, productId, userName);
            } else if (productId.startsWith("bmb_") || productId.startsWith("smb_")) {
                // Bible licenses and discounted licenses - use RewardsSystemMethods  
                success = processBibleLicense(context, productId, userName);
            } else {
                Logger.log(TAG, "Unknown product type: " + productId);
                return false;
            }
            
            // If processing was successful, mark as processed and sync
            if (success) {
                if (transactionId != null) {
                    markTransactionProcessed(context, userName, transactionId);
                }
                
                // Sync after purchase
                try {
                    SyncWorker.start(context);
                } catch (Exception syncError) {
                    Logger.log(TAG, "Sync failed after purchase: " + syncError.getMessage());
                    // Don't fail the purchase if sync fails
                }
            }
            
            return success;
            
        } catch (Exception e) {
            Logger.log(TAG, "Error processing purchase: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Process Bible license purchase (bmb_* or smb_* products)
     */
    private static boolean processBibleLicense(Context context, String productId, String userName) {
        try {
            UserReward myPackage = new UserReward(context, userName);
            
            // Extract Bible code from product ID
            String bibleCode = productId.replace("bmb_", "")
                                      .replace("smb_", "")
                                      .replace("_discounted", "")
                                      .replace("_pro", ""); // Handle smb_ pro purchases
            
            // Grant Bible license
            boolean success = RewardsSystemMethods.addBibleLicense(bibleCode.toUpperCase(), "PAID", myPackage, context);
            
            // smb_ products with _pro also grant Pro
            if (productId.contains("_pro") && productId.startsWith("smb_")) {
                upgradeUserToPro(context, userName);
            }
            
            logDebug(TAG, "Bible license processed: " + bibleCode + " (added: " + success + ")");
            return true;
            
        } catch (Exception e) {
            Logger.log(TAG, "Error processing Bible license: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Process bundle purchase (ultimate bundles) - grants all relevant licenses
     */
    private static boolean processBundlePurchase(Context context, String productId, String userName) {
        try {
            UserReward myPackage = new UserReward(context, userName);
            
            // Grant all major Bible licenses for ultimate bundle
            String[] bibleCodes = {"CSB", "ESV", "LSB", "NASB", "NASB2020", "NIV", "NKJV", "KJV"};
            
            for (String bibleCode : bibleCodes) {
                RewardsSystemMethods.addBibleLicense(bibleCode, "PAID", myPackage, context);
            }
            
            // Handle Pro upgrade if this includes Pro
            if (productId.contains("_pro")) {
                upgradeUserToPro(context, userName);
            }
            
            logDebug(TAG, "Bundle processed: " + productId + " (8 Bibles added)");
            return true;
            
        } catch (Exception e) {
            Logger.log(TAG, "Error processing bundle: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Upgrade user to Pro using existing UserRewards system
     */
    private static void upgradeUserToPro(Context context, String userName) {
        try {
            UserReward myPackage = new UserReward(context, userName);
            
            // Set Pro package status
            myPackage.PackageName = "pro";
            myPackage.PackageStartDate = Utilities.getDateTime();
            myPackage.PackageEndDate = null; // Non-expiring Pro (no expiration date)
            myPackage.FamilyAccount = "0";
            myPackage.LicensesShared = "0";
            
            // Save using existing UserRewards system
            myPackage.save();
            
            // Clear Pro status cache so hasActiveSubscription() returns fresh data
            clearProStatusCache(context, userName);
            
            logDebug(TAG, "User upgraded to PRO: " + userName);
            
        } catch (Exception e) {
            Logger.log(TAG, "Error upgrading user to PRO: " + e.getMessage());
        }
    }
    
    /**
     * Check if a product ID represents a subscription
     */
    public static boolean isSubscriptionProduct(String productId) {
        return productId.startsWith("sub_") || productId.contains("monthly") || productId.contains("yearly");
    }
    
    /**
     * Check if user is Pro (alias for hasActiveSubscription for cleaner code)
     */
    public static boolean isPro(Context context) {
        return hasActiveSubscription(context);
    }
    
    /**
     * Check if user has Intelligence access (alias for hasIntelligenceAccess for cleaner code)
     */
    public static boolean hasIntelligence(Context context) {
        return hasIntelligenceAccess(context);
    }
    
    /**
     * Check if user is on free tier  
     */
    public static boolean isFreeUser(Context context) {
        return !isPro(context);
    }
    
    /**
     * Feature limit checks - Free users have limits, Pro users unlimited
     */
    public static boolean canAddMoreVerses(Context context, int currentVerseCount) {
        if (isPro(context)) {
            return true; // Unlimited for Pro users
        }
        
        // Free users have a limit on active verses
        return currentVerseCount < getMaxFreeVerses();
    }
    
    public static int getMaxFreeVerses() {
        return 50;
    }
    
    /**
     * Check if user is in trial period (not implemented in this system)
     */
    public static boolean isInFreeTrial(Context context) {
        // Free trials are not supported
        return false;
    }
    
    // Helper methods for modern subscriptions
    
    /**
     * Get current logged-in user name using ScriptureBrain
     * Returns null if no user is logged in
     */
    private static String getCurrentUserName(Context context) {
        ScriptureBrain brain = ScriptureBrain.getInstance(context);
        String userName = brain.sUserName;
        if (userName == null || userName.trim().isEmpty()) {
            return null;
        }
        return userName;
    }
    
    /**
     * Escape single quotes for use inside a SQL string literal
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Count active subscriptions for a specific product pattern and optional exclusion
     */
    private static int countActiveSubscriptions(Context context, String productPattern, String excludePattern) {
        try {
            String userName = getCurrentUserName(context);
            if (userName == null) return 0;
            
            String currentDate = Utilities.getDateTime();
            StringBuilder query = new StringBuilder();
            query.append("SELECT count(*) FROM Subscriptions WHERE ExpirationDate > '")
                 .append(currentDate).append("' AND UserName = '").append(escapeSql(userName)).append("'")
                 .append(" AND ProductId LIKE '%").append(productPattern).append("%'");
            
            if (excludePattern != null) {
                query.append(" AND ProductId NOT LIKE '%").append(excludePattern).append("%'");
            }
            
            DBAccess dba = DBAccess.getInstance(context);
            return dba.GetRecordCount(query.toString(), true);
            
        } catch (Exception e) {
            logDebug(TAG, "Error counting subscriptions for " + productPattern + ": " + e.getMessage());
            return 0;
        }
    }
    
    /**
     * Get latest expiration date for a specific product pattern and optional exclusion
     */
    private static String getLatestExpiration(Context context, String productPattern, String excludePattern) {
        try {
            String userName = getCurrentUserName(context);
            if (userName == null) return null;
            
            StringBuilder query = new StringBuilder();
            query.append("SELECT ExpirationDate FROM Subscriptions WHERE UserName = '").append(escapeSql(userName))
                 .append("' AND ProductId LIKE '%").append(productPattern).append("%'");
            
            if (excludePattern != null) {
                query.append(" AND ProductId NOT LIKE '%").append(excludePattern).append("%'");
            }
            
            query.append(" ORDER BY ExpirationDate DESC LIMIT 1");
            
            DBAccess dba = DBAccess.getInstance(context);
            String expiration = dba.getStringForQuery(query.toString());
            
            return expiration.isEmpty() ? null : expiration;
            
        } catch (Exception e) {
            Logger.log(TAG, "Error getting expiration for " + productPattern + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Get legacy Pro expiration date
     */
    private static String getLegacyProExpiration(Context context) {
        try {
            ScriptureBrain brain = ScriptureBrain.getInstance(context);
            UserReward myPackage = new UserReward(context, brain.sUserName);
            return myPackage.PackageEndDate != null ? myPackage.PackageEndDate.toString() : null;
            
        } catch (Exception e) {
            Logger.log(TAG, "Error getting legacy Pro expiration: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Check for active Pro subscriptions only
     */
    private static boolean hasActiveModernProSubscription(Context context) {
        return countActiveSubscriptions(context, "bible_memory_pro", "bible_intelligence") > 0;
    }
    
    /**
     * Check for active Intelligence subscriptions only
     */
    private static boolean hasActiveModernIntelligenceSubscription(Context context) {
        return countActiveSubscriptions(context, "bible_intelligence", null) > 0;
    }
    
    /**
     * Get Pro expiration date
     */
    private static String getModernProExpiration(Context context) {
        return getLatestExpiration(context, "bible_memory_pro", "bible_intelligence");
    }
    
    /**
     * Get Intelligence expiration date
     */
    private static String getModernIntelligenceExpiration(Context context) {
        return getLatestExpiration(context, "bible_intelligence", null);
    }
    
    
    /**
     * Clear cached Intelligence status (useful after purchases)
     */
    private static void clearIntelligenceStatusCache(Context context, String userName) {
        try {
            SharedPreferences intelligenceStatusPrefs = context.getSharedPreferences("intelligence_status_cache", Context.MODE_PRIVATE);
            String cacheKey = "IsIntelligence_" + userName;
            
            intelligenceStatusPrefs.edit().remove(cacheKey).apply();
            Logger.log(TAG, "Cleared Intelligence status cache for user: " + userName);
            
        } catch (Exception e) {
            Logger.log(TAG, "Error clearing Intelligence status cache: " + e.getMessage());
        }
    }
    
    /**
     * Check if a transaction has already been processed
     */
    private static boolean isTransactionProcessed(Context context, String userName, String transactionId) {
        try {
            SharedPreferences transactionPrefs = context.getSharedPreferences("processed_transactions", Context.MODE_PRIVATE);
            String transactionKey = userName + "_" + transactionId;
            boolean isProcessed = transactionPrefs.contains(transactionKey);
            
            Logger.log(TAG, "Transaction " + transactionId + " for user " + userName + " processed: " + isProcessed);
            return isProcessed;
            
        } catch (Exception e) {
            Logger.log(TAG, "Error checking transaction processed status: " + e.getMessage());
            return false; // If in doubt, process the transaction
        }
    }
    
    /**
     * Mark a transaction as processed to prevent future duplicate processing
     */
    private static void markTransactionProcessed(Context context, String userName, String transactionId) {
        try {
            SharedPreferences transactionPrefs = context.getSharedPreferences("processed_transactions", Context.MODE_PRIVATE);
            String transactionKey = userName + "_" + transactionId;
            
            transactionPrefs.edit().putBoolean(transactionKey, true).apply();
            
            Logger.log(TAG, "Marked transaction " + transactionId + " as processed for user: " + userName);
            
        } catch (Exception e) {
            Logger.log(TAG, "Error marking transaction as processed: " + e.getMessage());
        }
    }
    
    /**
     * Clear cached Pro status (useful after purchases)
     */
    private static void clearProStatusCache(Context context, String userName) {
        try {
            SharedPreferences proStatusPrefs = context.getSharedPreferences("pro_status_cache", Context.MODE_PRIVATE);
            String cacheKey = "IsPro_" + userName;
            
            proStatusPrefs.edit()
                .remove(cacheKey)
                .remove(cacheKey + "_timestamp")
                .apply();
                
            Logger.log(TAG, "Cleared Pro status cache for user: " + userName);
            
        } catch (Exception e) {
            Logger.log(TAG, "Error clearing Pro status cache: " + e.getMessage());
        }
    }
    
    /**
     * Clear all Pro status caches (for all users)
     */
    public static void clearAllProStatusCaches(Context context) {
        try {
            SharedPreferences proStatusPrefs = context.getSharedPreferences("pro_status_cache", Context.MODE_PRIVATE);
            proStatusPrefs.edit().clear().apply();
            Logger.log(TAG, "Cleared ALL Pro status caches");
            
        } catch (Exception e) {
            Logger.log(TAG, "Error clearing all Pro status caches: " + e.getMessage());
        }
    }
    
    /**
     * Check legacy lifetime Pro access
     */
    private static boolean hasLegacyProAccess(Context context) {
        try {
            ScriptureBrain brain = ScriptureBrain.getInstance(context);
            UserReward myPackage = new UserReward(context, brain.sUserName);
            
            String packageName = myPackage.PackageName.toString();
            String packageEndDate = myPackage.PackageEndDate != null ? 
                myPackage.PackageEndDate.toString() : null;
            
            // DEBUG: Log all relevant data for debugging
            Logger.log(TAG, "=== LEGACY PRO ACCESS DEBUG ===");
            Logger.log(TAG, "PackageName: " + packageName);
            Logger.log(TAG, "PackageEndDate: " + packageEndDate);
            Logger.log(TAG, "Current time: " + Utilities.getDateTime());
            
            // Check if this is a Pro package
            boolean isValidPackage = "lifetime".equals(packageName) || 
                                   "lifetime2".equals(packageName) || 
                                   "pro".equals(packageName);
            
            Logger.log(TAG, "Has valid package name: " + isValidPackage);
            
            // Check expiration date if it exists
            if (isValidPackage && packageEndDate != null && !packageEndDate.isEmpty()) {
                try {
                    DateTime expirationDate = Utilities.getDateTimeFromString(packageEndDate);
                    DateTime now = DateTime.now();
                    boolean isExpired = now.isAfter(expirationDate);
                    
                    Logger.log(TAG, "Expiration check:");
                    Logger.log(TAG, "  - Expiration date: " + expirationDate);
                    Logger.log(TAG, "  - Current date: " + now);
                    Logger.log(TAG, "  - Is expired: " + isExpired);
                    Logger.log(TAG, "  - Time difference (minutes): " + 
                        (now.getMillis() - expirationDate.getMillis()) / (1000 * 60));
                    
                    if (isExpired) {
                        Logger.log(TAG, "LEGACY PRO ACCESS DENIED - SUBSCRIPTION EXPIRED");
                        Logger.log(TAG, "=== END LEGACY PRO ACCESS DEBUG ===");
                        return false;
                    }
                } catch (Exception dateParseEx) {
                    // If we can't parse the date, assume expired for safety
                    Logger.log(TAG, "Error parsing expiration date, assuming expired: " + dateParseEx.getMessage());
                    Logger.log(TAG, "=== END LEGACY PRO ACCESS DEBUG ===");
                    return false;
                }
            }
            
            Logger.log(TAG, "LEGACY PRO ACCESS GRANTED");
            Logger.log(TAG, "=== END LEGACY PRO ACCESS DEBUG ===");
            return isValidPackage;
            
        } catch (Exception e) {
            Logger.log(TAG, "Error checking legacy Pro access: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Save subscription record to Subscriptions table for modern subscription processing
     * This is the Subscriptions table used by hasActiveModernSubscription()
     */
    private static void saveSubscriptionRecord(Context context, Purchase purchase, String productId, String userName) {
        try {
            Logger.log(TAG, "=== SUBSCRIPTIONS TABLE SYNC DEBUG ===");
            Logger.log(TAG, "Saving subscription record to Subscriptions table");
            Logger.log(TAG, "Product ID: " + productId);
            Logger.log(TAG, "User: " + userName);
            
            String latestTransactionId = purchase.getOrderId();
            String originalTransactionId = purchase.getOrderId(); // The order id serves as both
            String purchaseToken = purchase.getPurchaseToken();
            
            Logger.log(TAG, "Transaction details:");
            Logger.log(TAG, "  - transactionId: " + latestTransactionId);
            Logger.log(TAG, "  - originalTransactionId: " + originalTransactionId);
            Logger.log(TAG, "  - purchaseToken: " + (purchaseToken != null ? purchaseToken.substring(0, Math.min(20, purchaseToken.length())) + "..." : "null"));
            
            // Check if subscription record already exists using OriginalTransactionId
            // Prefer records for the current user, fallback to any record
            String checkQuery = "SELECT SubscriptionId FROM Subscriptions WHERE OriginalTransactionId = '" + 
                               escapeSql(originalTransactionId) + "'" +
                               " ORDER BY CASE WHEN UserName = '" + escapeSql(userName) + "' THEN 1 ELSE 0 END DESC, ExpirationDate DESC LIMIT 1";
            DBAccess dba = DBAccess.getInstance(context);
            String existingSubId = dba.getStringForQuery(checkQuery);
            boolean subscriptionExists = (existingSubId != null && !existingSubId.trim().isEmpty());
            boolean shouldTriggerImmediateSync = false; // Track if we need to sync
            String expirationDateStr;
            
            if (subscriptionExists) {
                // Update existing subscription (handles renewals and new transaction IDs)
                Logger.log(TAG, "Updating existing subscription record: " + existingSubId);
                
                // Get the existing purchase date to calculate renewal from the actual start date
                String getPurchaseDateQuery = "SELECT PurchaseDate FROM Subscriptions WHERE OriginalTransactionId = '" + 
                                             escapeSql(originalTransactionId) + "'" +
                                             " ORDER BY CASE WHEN UserName = '" + escapeSql(userName) + "' THEN 1 ELSE 0 END DESC, ExpirationDate DESC LIMIT 1";
                String existingPurchaseDate = dba.getStringForQuery(getPurchaseDateQuery);
                DateTime existingExpiryDate;
                DateTime purchaseDate;
                String purchaseDateStr;
                
                if (existingPurchaseDate != null && !existingPurchaseDate.trim().isEmpty()) {
                    // Use the original purchase date from database
                    purchaseDate = Utilities.getDateTimeFromString(existingPurchaseDate);
                    purchaseDateStr = existingPurchaseDate;
                } else {
                    // Fallback: use the purchase time reported by Google Play
                    purchaseDate = new DateTime(purchase.getPurchaseTime());
                    purchaseDateStr = Utilities.getStringFromDateTime(purchaseDate);
                }
                
                // Calculate new expiration for renewal
                if (productId.contains("monthly") || productId.contains(":monthly")) {
                    existingExpiryDate = purchaseDate.plusMonths(1);
                    Logger.log(TAG, "Updating subscription expiration (1 month)");
                } else if (productId.contains("yearly") || productId.contains(":yearly")) {
                    existingExpiryDate = purchaseDate.plusMonths(12);
                    Logger.log(TAG, "Updating subscription expiration (12 months)");
                } else if (productId.contains("lifetime")) {
                    existingExpiryDate = purchaseDate.plusMonths(1200);
                    Logger.log(TAG, "Updating subscription expiration (100 years)");
                } else {
                    Logger.log(TAG, "Unknown subscription type: " + productId);
                    return;
                }
                
                expirationDateStr = Utilities.getStringFromDateTime(existingExpiryDate);
                
                // Update the existing subscription with new expiration date and current transaction ID
                String modifiedOn = Utilities.getDateTime();
                String updateQuery = "UPDATE Subscriptions SET ProductId = ?, LatestTransactionId = ?, ExpirationDate = ?, ModifiedOn = ? WHERE SubscriptionId = ?";
                
                Logger.log(TAG, "UPDATING existing subscription:");
                Logger.log(TAG, "  - SubscriptionId: " + existingSubId);
                Logger.log(TAG, "  - ProductId (original): " + productId);
                Logger.log(TAG, "  - LatestTransactionId: " + latestTransactionId);
                Logger.log(TAG, "  - ExpirationDate: " + expirationDateStr);
                
                dba.executeSQL(updateQuery, new String[]{productId, latestTransactionId, expirationDateStr, modifiedOn, existingSubId});
                
                Logger.log(TAG, "Subscription UPDATE completed successfully");
            } else {
                // Create new subscription record
                Logger.log(TAG, "Creating new subscription record");
                shouldTriggerImmediateSync = true; // Track that we'll need to sync
                
                DateTime purchaseDate = new DateTime(purchase.getPurchaseTime());
                String purchaseDateStr = Utilities.getStringFromDateTime(purchaseDate);
                
                // Calculate expiration date based on subscription type
                DateTime expirationDate;
                if (productId.contains("monthly")) {
                    expirationDate = purchaseDate.plusMonths(1);
                    Logger.log(TAG, "Setting monthly subscription expiration (1 month)");
                } else if (productId.contains("yearly")) {
                    expirationDate = purchaseDate.plusMonths(12);
                    Logger.log(TAG, "Setting yearly subscription expiration (12 months)");
                } else if (productId.contains("lifetime")) {
                    expirationDate = purchaseDate.plusMonths(1200); // 100 years
                    Logger.log(TAG, "Setting lifetime subscription expiration (100 years)");
                } else {
                    Logger.log(TAG, "Unknown subscription type: " + productId);
                    return;
                }
                
                expirationDateStr = Utilities.getStringFromDateTime(expirationDate);
                
                // Insert new subscription record
                String createdOn = Utilities.getDateTime();
                String modifiedOn = createdOn;
                String subscriptionId = Utilities.getGUID();
                
                try {
                    DBAccess.getInstance(context).executeSQL(
                        "INSERT INTO Subscriptions (SubscriptionId, UserName, ProductId, OriginalTransactionId, LatestTransactionId, PurchaseDate, ExpirationDate, Platform, CreatedOn, ModifiedOn) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        new String[]{subscriptionId, userName, productId, originalTransactionId, latestTransactionId, purchaseDateStr, expirationDateStr, "Android", createdOn, modifiedOn}
                    );
                    
                    // Verify the INSERT actually worked
                    String verifyQuery = "SELECT COUNT(*) FROM Subscriptions WHERE SubscriptionId = '" + subscriptionId + "'";
                    int initialCount = DBAccess.getInstance(context).GetRecordCount(verifyQuery, true);
                    Logger.log(TAG, "Subscription INSERT " + (initialCount > 0 ? "VERIFIED" : "FAILED") + " - found " + initialCount + " records");
                } catch (Exception insertEx) {
                    Logger.log(TAG, "INSERT EXCEPTION: " + insertEx.getMessage());
                    insertEx.printStackTrace();
                    throw insertEx;
                }
            }
            
            Logger.log(TAG, "Subscription record saved successfully - Product: " + productId + ", Expires: " + expirationDateStr);
            
            // Only trigger immediate sync for NEW subscriptions, not updates
            if (shouldTriggerImmediateSync) {
                Logger.log(TAG, "Triggering immediate DB sync (matching iOS syncDBSilent)");
                SyncWorker.start(context);
            }
            
        } catch (Exception e) {
            Logger.log(TAG, "Error saving subscription record: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    // Debug logging is disabled
    private static void logDebug(String tag, String message) {
    }
}
