/*
 * Holds the data for one row of the lists that RecyclerAdapter shows. The same class describes
 * verses, folders and title rows; mType tells them apart, and each kind fills only its own group
 * of fields. ItemTouchHelperCallBack reads the type and the id while dragging, and flips the
 * background flag to highlight a drop target. compareTo orders rows by display index, then by
 * category name.
 */
package com.welvanex;

import com.welvanex.fenvomex.Record;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

public class ListModel implements Comparable<ListModel> {
    /**
     * One collator is shared by every instance and fixed to the US locale, so name ordering does
     * not depend on the device language.
     */
    private static final Collator mCollator = Collator.getInstance(Locale.US);
    private String mTranslation;
    private String mId;
    private int mDisplayIndex;
    private String mParentCategoryGuid;
    /**
     * Flipped by ItemTouchHelperCallBack through enableParentBackground to mark the row
     * highlighted under a drag.
     */
    private boolean mHasBackgroundChanged; //used flag for knowing when a verse's background is being dragged

    // Variables for writing verses
    public ArrayList<Record> mTags;
    public ArrayList<Record> mNotes;
    private String mReference;
    private String mVerseText;
    private String mAbbreviation;
    private String mVerseAudioRecorded;
    private String mMemorized; //Passage status
    private String mPriority;
    private String mCurrentBucket;
    private String mMaxBucket;

    // Viewer variables for verses
    private boolean mIsSearching;
    private boolean mIsDraggable;
    /**
     * Row kind as the drag callback reads it: 1 folder, 2 verse, 3 title, 5 parent title; rows of
     * types 3 and 4 cannot be dragged.
     */
    private int mType;

    // Collection variables
    private String mVerseCount;

    // Collection Viewer variables
    private String mCategoryName;
    private String mMasteredVerseCount;


    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public boolean isSearching() { return mIsSearching; }

    public void setSearching(boolean isSearching){
        mIsSearching = isSearching;
    }

    public boolean isDraggable(){ return mIsDraggable; }

    public void setDraggable(boolean isDraggable){
        mIsDraggable = isDraggable;
    }

    public String getReference() {
        return mReference;
    }

    public void setReference(String mReference) {
        this.mReference = mReference;
    }

    public String getVerseText() {
        return mVerseText;
    }

    public void setVerseText(String mVerseText) {
        this.mVerseText = mVerseText;
    }

    public String getAbbreviation() {
        return mAbbreviation;
    }

    public void setAbbreviation(String mAbbreviation) {
        this.mAbbreviation = mAbbreviation;
    }

    public String getVerseAudioRecorded() {
        return mVerseAudioRecorded;
    }

    public void setVerseAudioRecorded(String mVerseAudioRecorded) {
        this.mVerseAudioRecorded = mVerseAudioRecorded;
    }

    public String getMemorized() {
        return mMemorized;
    }

    public void setMemorized(String mMemorized) {
        this.mMemorized = mMemorized;
    }

    public String getPriority() { return mPriority; }

    public void setPriority(String priority) { this.mPriority = priority; }

    public String getCurrentBucket() {
        return mCurrentBucket;
    }

    public void setCurrentBucket(String mCurrentBucket) {
        this.mCurrentBucket = mCurrentBucket;
    }

    public String getMaxBucket() {
        return mMaxBucket;
    }

    public void setMaxBucket(String mMaxBucket) {
        this.mMaxBucket = mMaxBucket;
    }

    public String getVerseCount() {
        return mVerseCount;
    }

    public void setVerseCount(String verseCount) {
        this.mVerseCount = verseCount;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public void setCategoryName(String categoryName) {
        this.mCategoryName = categoryName;
    }

    /**
     * Returns "0" when no count was set, so callers can display it without a null check.
     */
    public String getMasteredVerseCount() {
        return mMasteredVerseCount == null ? "0" : mMasteredVerseCount;
    }

    public void setMasteredVerseCount(String count) {
        this.mMasteredVerseCount = count;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getTranslation() {
        return mTranslation;
    }

    public void setTranslation(String translation) {
        this.mTranslation = translation;
    }

    public int getDisplayIndex() {
        return mDisplayIndex;
    }

    public void setDisplayIndex(int index) {
        this.mDisplayIndex = index;
    }

    public boolean hasBackgroundChanged(){
        return mHasBackgroundChanged;
    }

    public void enableParentBackground(boolean flag){
        mHasBackgroundChanged = flag;
    }

    public String getParentCategoryGuid() { return mParentCategoryGuid; }

    public void setParentCategoryGuid(String parentCategoryGUID) { mParentCategoryGuid = parentCategoryGUID; }

    @Override
    public int compareTo(ListModel o) {
        // A lower display index comes first, and only -1 or 1 is returned for different indices.
        // Equal indices fall back to comparing category names at IDENTICAL strength, so names that
        // differ only in case or accents still get a fixed order. For example, index 2 against 5
        // gives -1; two rows at index 3 named "Alpha" and "Beta" give a negative result.
        int result;
        mCollator.setStrength(Collator.IDENTICAL);
        if (mDisplayIndex == o.mDisplayIndex){
            result = mCollator.compare(mCategoryName, o.mCategoryName);
        }else{
            result = mDisplayIndex > o.mDisplayIndex ? 1 : -1;
        }
        return result;
    }
}
