package com.welvanex.bible_memory.bible_utilities;

import android.util.AttributeSet;

/**
 * Callbacks for XMLParser. XMLParser never calls onParseStart, and it calls onError instead of
 * onParseEnd when the file can't be read or parsed.
 */
public interface XmlParsingListener {

    void onParseEnd();

    void onParseStart();

    void onStartTag(String name, String namespace, AttributeSet attributeSet);

    void onText(String text);

    void onEndTag(String name, String namespace);

    void onError(String error);
}
