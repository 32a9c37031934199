// Stand-in for MPAndroidChart's Description (com.github.PhilJay:MPAndroidChart), which no registry here serves: the text drawn at the chart's bottom end.
package com.github.mikephil.charting.components;

public class Description {

    private String mText = "";

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
