/*
 * Reads a translation's styles.xml into a map from style id to that style's property map, and
 * hands the result to a CompleteListener. parse stores the listener and builds the path. XMLParser
 * then calls onStartTag, onText and onEndTag, which use a stack of open element names to decide
 * whether a piece of text belongs to a property of the current style. onParseEnd adds a
 * "styleinfo" entry that names the translation before the map is delivered.
 */
package com.welvanex.bible_memory.bible_utilities;

import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BibleStyleParser implements XmlParsingListener {

    private CompleteListener mOnComplete;
    private XMLParser mXMLParser;
    private String mTranslationId;
    private String mDirectoryPath;
    private HashMap<String, HashMap<String, Object>> mStyles;
    private List<String> mElementStack = new ArrayList<>();
    private String mCurrentAttribute = "";
    private String mCurrentStyleId = "";
    private HashMap<SpannableString, Object> mCurrentAttributes;

    /**
     * Parses styles.xml files and set styles properties of Bible items
     */
    public BibleStyleParser(String translationId, String directoryPath) {
        mDirectoryPath = directoryPath;
        mTranslationId = translationId;
        mStyles = new HashMap<String, HashMap<String, Object>>();
    }

    /**
     * Builds the styles.xml path and parses the file if it exists
     */
    private void init(String translationId, String directoryPath) {
        // Example: directoryPath "/d" and id "KJV" give "/d/kjv", followed by the translation's
        // mBasePath and then "styles.xml". mBasePath is appended as it is, with no separator
        // added.
        String path = directoryPath.concat("/")
                .concat(translationId.toLowerCase())
                .concat(((Versification.BibleTranslation) Versification.getInstance().bibleTranslations().get(translationId)).mBasePath)
                .concat("styles.xml");
        Log.d("BibleParser_File", "path: ".concat(path));
        // When the file is missing nothing is parsed, and the listener is called with no styles.
        if (!fileExists(path)) {
            Log.d("BibleParser_File",  "FILE does not exist:");
            onParseEnd();
        } else {
            mXMLParser = new XMLParser(path, this);
            mXMLParser.parse();
        }
    }

    public void parse(CompleteListener listener) {
        mOnComplete = listener;
        init(mTranslationId, mDirectoryPath);
    }

    private boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    @Override
    public void onParseStart() {

    }

    @Override
    public void onParseEnd() {
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        // Records the translation whose styles were parsed.
        attributes.put("translation", mTranslationId);
        mStyles.put("styleinfo", attributes);

        if (mOnComplete != null)
            mOnComplete.onComplete(mStyles);
    }

    /**
     * On a parse error, everything gathered so far is dropped, so the listener receives only the
     * styleinfo entry.
     */
    @Override
    public void onError(String errorMsg) {
        mStyles.clear();
        onParseEnd();
    }

    /**
     * A style tag starts a new entry under its id and replaces any earlier style with the same id.
     * Its versetext value is true only when the attribute reads "true" in any letter case; a
     * missing attribute gives false. A property tag counts only while a style is open, and its key
     * joins name and unit: name "size" with unit "pt" gives "size-pt", and with no unit it is just
     * "size".
     */
    @Override
    public void onStartTag(String name, String namespace, AttributeSet attributes) {
        if (name.equalsIgnoreCase("style")) {
            mElementStack.add(name);
            mCurrentStyleId = attributes.getAttributeValue(namespace, "id");
            HashMap<String, Object> attributeMap = new HashMap<String, Object>();
            boolean verseText = extractAttributeValue(namespace, "versetext", attributes).equalsIgnoreCase("true");
            attributeMap.put("versetext", verseText);
            mStyles.put(mCurrentStyleId, attributeMap);
        } else if (mElementStack.contains("style") && name.equalsIgnoreCase("property")) {
            //create unique key from name and unit properties of attributes
            String unit = attributes.getAttributeValue(namespace, "unit");
            unit = unit != null ? "-".concat(unit) : "";
            mElementStack.add(name);
            mCurrentAttribute = extractAttributeValue(namespace, "name", attributes).concat(unit);
        }
    }

    @Override
    public void onEndTag(String name, String namespace) {
        // Pops the top entry whenever the name appears anywhere in the stack. Tags other than
        // style and property are never pushed, so their end tags remove nothing.
        if (!mElementStack.isEmpty() && mElementStack.contains(name)) {
            mElementStack.remove(mElementStack.size() - 1);
        }
    }

    @Override
    public void onText(String element) {
        // Text is stored only when the innermost open element is a property. It goes under the
        // current property key of the current style, and later text for the same key replaces the
        // earlier value.
        if (!mElementStack.isEmpty()) {
            if (mElementStack.get(mElementStack.size() - 1).equalsIgnoreCase("property")) {
                HashMap<String, Object> attributeMap = mStyles.get(mCurrentStyleId);
                attributeMap.put(mCurrentAttribute, element);
                mStyles.put(mCurrentStyleId, attributeMap);
            }
        }
    }

    private String extractAttributeValue(String namespace, String attribute, AttributeSet attributes) {
        String value = attributes.getAttributeValue(namespace, attribute);
        if (value == null)
            value = "";

        return value;
    }
}
