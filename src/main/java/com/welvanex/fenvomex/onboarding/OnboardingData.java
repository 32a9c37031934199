/*
 * Holds the user's onboarding answers (goal, familiarity, deeper-study choice, chosen translations
 * and current step) in memory and mirrors them to a private SharedPreferences file. The
 * constructor loads the saved values, falling back to defaults if a stored name no longer matches
 * an enum constant. Every setter then rewrites all five values, so the file tracks the fields
 * after each change. The recommendation and analytics helpers derive a plan name, lowercase labels
 * and flags from the current fields without touching storage.
 */
package com.welvanex.fenvomex.onboarding;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvanex.fenvomex.util.Logger;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Onboarding data model that stores user preferences throughout the onboarding flow.
 */
public class OnboardingData {
    private static final String TAG = "OnboardingData";
    /**
     * Every instance reads and writes this same file, but each keeps its own fields, which are
     * refreshed from the file only when an instance is constructed.
     */
    private static final String PREFS_NAME = "onboarding_data";
    
    // Keys for SharedPreferences
    private static final String KEY_PRIMARY_GOAL = "primary_goal";
    private static final String KEY_FAMILIARITY = "familiarity";
    private static final String KEY_DEEPER_STUDY = "deeper_study";
    private static final String KEY_SELECTED_TRANSLATIONS = "selected_translations";
    private static final String KEY_ONBOARDING_STEP = "onboarding_step";
    
    // Primary goal options
    public enum PrimaryGoal {
        /**
         * Only name() is persisted, not these display strings, so renaming a constant makes
         * previously saved values unreadable and loading falls back to defaults.
         */
        QUICK_SCRIPTURE("Bible Memory Only", "Focus purely on memorizing verses"),
        IN_DEPTH_STUDY("Bible Memory & Bible Study", "Combine memorization with deeper study");
        
        private final String displayName;
        private final String description;
        
        PrimaryGoal(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }
        
        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
    }
    
    // Familiarity level options
    public enum Familiarity {
        BEGINNER("Beginner (just getting started)", "Perfect! We'll guide you step by step"),
        INTERMEDIATE("Intermediate (familiar but still learning)", "Great! We'll help you take it to the next level"),
        ADVANCED("Advanced (regular memorizer)", "Excellent! We'll unlock advanced features for you");
        
        private final String displayName;
        private final String subtitle;
        
        Familiarity(String displayName, String subtitle) {
            this.displayName = displayName;
            this.subtitle = subtitle;
        }
        
        public String getDisplayName() { return displayName; }
        public String getSubtitle() { return subtitle; }
    }
    
    // Deeper study preference
    public enum DeeperStudy {
        DEFINITELY("Yes", "Include Bible Intelligence and study features"),
        NOT_INTERESTED("No, Thanks", "Focus on pure memorization");
        
        private final String displayName;
        private final String description;
        
        DeeperStudy(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }
        
        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
    }
    
    // Onboarding step tracking
    public enum OnboardingStep {
        /**
         * Stored by name() and restored with valueOf, so adding constants keeps saved steps
         * readable while renaming or removing one makes loading fall back to defaults.
         */
        WELCOME,
        PERSONALIZATION_STEP_1,
        PERSONALIZATION_STEP_2,
        BIBLE_VERSION,
        SUBSCRIPTION,
        LOGIN,
        COMPLETE
    }
    
    private final SharedPreferences prefs;
    private final Context context;
    
    // Current selections
    private PrimaryGoal primaryGoal = PrimaryGoal.QUICK_SCRIPTURE;
    /**
     * These starting values match the fallbacks in loadFromPreferences and the values set by
     * resetToDefaults.
     */
    private Familiarity familiarity = Familiarity.BEGINNER;
    private DeeperStudy deeperStudy = DeeperStudy.DEFINITELY;
    private Set<String> selectedTranslations = new HashSet<>();
    private OnboardingStep currentStep = OnboardingStep.WELCOME;
    
    public OnboardingData(Context context) {
        // Keeps the application context rather than the caller's, so holding this object does not
        // keep an Activity alive.
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Loading here replaces the field defaults with any saved values before a caller can read
        // them.
        loadFromPreferences();
    }
    
    // Getters and setters
    public PrimaryGoal getPrimaryGoal() {
        return primaryGoal;
    }
    
    public void setPrimaryGoal(PrimaryGoal primaryGoal) {
        this.primaryGoal = primaryGoal;
        // Each setter saves all five values through saveToPreferences, not only the one that
        // changed.
        saveToPreferences();
        Logger.log(TAG, "Primary goal set to: " + primaryGoal);
    }
    
    public Familiarity getFamiliarity() {
        return familiarity;
    }
    
    public void setFamiliarity(Familiarity familiarity) {
        this.familiarity = familiarity;
        saveToPreferences();
        Logger.log(TAG, "Familiarity set to: " + familiarity);
    }
    
    public DeeperStudy getDeeperStudy() {
        return deeperStudy;
    }
    
    public void setDeeperStudy(DeeperStudy deeperStudy) {
        this.deeperStudy = deeperStudy;
        saveToPreferences();
        Logger.log(TAG, "Deeper study set to: " + deeperStudy);
    }
    
    public Set<String> getSelectedTranslations() {
        // Returns a copy, so a caller changing it cannot alter stored state without calling
        // setSelectedTranslations.
        return new HashSet<>(selectedTranslations);
    }
    
    public void setSelectedTranslations(Set<String> translations) {
        // Copies the argument so later changes to the caller's set are not seen; a null argument
        // throws NullPointerException from the HashSet constructor.
        this.selectedTranslations = new HashSet<>(translations);
        saveToPreferences();
        Logger.log(TAG, "Selected translations: " + translations.size());
    }
    
    public OnboardingStep getCurrentStep() {
        return currentStep;
    }
    
    public void setCurrentStep(OnboardingStep currentStep) {
        this.currentStep = currentStep;
        saveToPreferences();
        Logger.log(TAG, "Onboarding step set to: " + currentStep);
    }
    
    // Business logic methods
    public boolean shouldPreSelectPro() {
        // If primary goal is Quick Scripture and not interested in deeper study, recommend Pro
        return primaryGoal == PrimaryGoal.QUICK_SCRIPTURE && 
               deeperStudy == DeeperStudy.NOT_INTERESTED;
    }
    
    public boolean wantsIntelligence() {
        // If interested in deeper study, recommend Intelligence
        return deeperStudy == DeeperStudy.DEFINITELY;
    }
    
    public String getRecommendedPlan() {
        // Because DeeperStudy has only two constants, the result is "Intelligence" exactly when
        // deeperStudy is DEFINITELY and "Pro" otherwise; for example, IN_DEPTH_STUDY with
        // NOT_INTERESTED fails both tests and reaches the default "Pro".
        if (shouldPreSelectPro()) {
            return "Pro";
        } else if (wantsIntelligence()) {
            return "Intelligence";
        }
        return "Pro"; // Default
    }
    
    // SharedPreferences persistence
    private void saveToPreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PRIMARY_GOAL, primaryGoal.name());
        editor.putString(KEY_FAMILIARITY, familiarity.name());
        editor.putString(KEY_DEEPER_STUDY, deeperStudy.name());
        editor.putStringSet(KEY_SELECTED_TRANSLATIONS, selectedTranslations);
        editor.putString(KEY_ONBOARDING_STEP, currentStep.name());
        // apply() updates the in-memory preferences at once, writes to disk in the background and
        // reports no success or failure.
        editor.apply();
    }
    
    private void loadFromPreferences() {
        try {
            // Missing keys fall back to the same defaults as the fields; a stored name with no
            // matching constant makes valueOf throw IllegalArgumentException, which the catch
            // below handles.
            primaryGoal = PrimaryGoal.valueOf(prefs.getString(KEY_PRIMARY_GOAL, PrimaryGoal.QUICK_SCRIPTURE.name()));
            familiarity = Familiarity.valueOf(prefs.getString(KEY_FAMILIARITY, Familiarity.BEGINNER.name()));
            deeperStudy = DeeperStudy.valueOf(prefs.getString(KEY_DEEPER_STUDY, DeeperStudy.DEFINITELY.name()));
            // Copying into a new HashSet keeps later changes to the field away from the set object
            // returned by SharedPreferences.
            selectedTranslations = new HashSet<>(prefs.getStringSet(KEY_SELECTED_TRANSLATIONS, new HashSet<>()));
            currentStep = OnboardingStep.valueOf(prefs.getString(KEY_ONBOARDING_STEP, OnboardingStep.WELCOME.name()));
            
            Logger.log(TAG, "Onboarding data loaded from preferences");
        } catch (Exception e) {
            Logger.log(TAG, "Error loading onboarding data, using defaults: " + e.getMessage());
            // A failure can leave some fields loaded and others not, so all five are reset and the
            // defaults are written back over the unreadable stored values.
            resetToDefaults();
        }
    }
    
    public void resetToDefaults() {
        primaryGoal = PrimaryGoal.QUICK_SCRIPTURE;
        familiarity = Familiarity.BEGINNER;
        deeperStudy = DeeperStudy.DEFINITELY;
        // Clears the set in place; the field always refers to this class's own copy, never to a
        // caller's set or the one from SharedPreferences.
        selectedTranslations.clear();
        currentStep = OnboardingStep.WELCOME;
        saveToPreferences();
        Logger.log(TAG, "Onboarding data reset to defaults");
    }
    
    public void clear() {
        // Emptying the file first removes any keys besides these five; resetToDefaults then writes
        // the five defaults, so the file ends up holding default values rather than being empty.
        prefs.edit().clear().apply();
        resetToDefaults();
        Logger.log(TAG, "Onboarding data cleared");
    }
    
    // Analytics helpers
    public String getAnalyticsGoal() {
        // Locale.ROOT keeps the lowercasing independent of the device language; QUICK_SCRIPTURE
        // becomes "quick_scripture".
        return primaryGoal.name().toLowerCase(Locale.ROOT);
    }
    
    public String getAnalyticsFamiliarity() {
        return familiarity.name().toLowerCase(Locale.ROOT);
    }
    
    public boolean getAnalyticsWantsStudyHelp() {
        // Same test as wantsIntelligence, exposed under an analytics name.
        return deeperStudy == DeeperStudy.DEFINITELY;
    }
}
