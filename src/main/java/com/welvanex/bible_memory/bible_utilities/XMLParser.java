package com.welvanex.bible_memory.bible_utilities;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull-parser wrapper that forwards start tag, text and end tag events to the listener in document
 * order.
 */
public class XMLParser {

    // VARIABLES =================================================================================
    private XmlParsingListener mParsingListener;

    private XmlPullParser mParser;
    /**
     * This flag is reset at the start of each parse() call.
     */
    private boolean mIsCancelled;
    private String mFilePath;

    // PUBLIC METHODS ============================================================================

    /**
     * Class constructor. Requires an instance of XmlParsingListener to get the results of the parse.
     * @param path The filepath for the file to parse.
     * @param xmlParsingListener The listener to handle results.
     */
    public XMLParser(String path, XmlParsingListener xmlParsingListener) {
        mParsingListener = xmlParsingListener;
        mParser = Xml.newPullParser();
        mFilePath = path;
    }

    /**
     * Parse the xml file at the path given.
     */
    public void parse() {
        mIsCancelled = false;
        FileInputStream inputStream = null;
        try {
            // A null encoding lets the parser detect it from the XML declaration.
            inputStream = new FileInputStream(new File(mFilePath));
            mParser.setInput(inputStream, null);
            int event = mParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                // All other event types pass without a callback.
                switch (event) {
                    case XmlPullParser.START_TAG:
                        mParsingListener.onStartTag(mParser.getName(), mParser.getNamespace(), Xml.asAttributeSet(mParser));
                        break;
                    case XmlPullParser.TEXT:
                        mParsingListener.onText(mParser.getText());
                        break;
                    case XmlPullParser.END_TAG:
                        mParsingListener.onEndTag(mParser.getName(), mParser.getNamespace());
                        break;
                }

                // The flag is checked after dispatch, so the current event is always delivered
                // before stopping.
                if (mIsCancelled)
                    break;

                event = mParser.next();
            }

            // This is reached both at END_DOCUMENT and after cancellation, but not after an
            // exception. An exception is printed and reported to the listener's onError instead.
            mParsingListener.onParseEnd();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            mParsingListener.onError(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            mParsingListener.onError(e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops the running parser sequence after the current event has been handled.
     */
    public void stopParsing() {
        mIsCancelled = true;
    }
}
