/*
 * Holds the data for one intro slide: logo resource, title, center and bottom text, and a view
 * type. ItemIntroView reads it to choose its layout and fill it.
 */
package com.welvanex.intro_pager_adapter;

public class IntroModel {

    /**
     * A drawable resource id; IntroFragment stores -1 when the resource array has no entry at that
     * index.
     */
    private int mLogoId;
    private String mTitleText;
    private String mCenterText;
    private String mBottomText;
    /**
     * ItemIntroView uses the secondary sign-in layout for 2. For 1 it hides an empty title; other
     * values skip that step.
     */
    private int viewType;

    public int getLogoId() {
        return mLogoId;
    }

    public void setLogoId(int mLogoId) {
        this.mLogoId = mLogoId;
    }

    public String getCenterText() {
        return mCenterText;
    }

    public void setCenterText(String mCenterText) {
        this.mCenterText = mCenterText;
    }

    public String getBottomText() {
        return mBottomText;
    }

    public void setBottomText(String mBottomText) {
        this.mBottomText = mBottomText;
    }
    public String getTitleText() {
        return mTitleText;
    }
    public void setTitleText(String mTitleText) {
        this.mTitleText = mTitleText;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
