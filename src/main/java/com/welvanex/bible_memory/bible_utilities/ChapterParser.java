/*
 * Builds a styled Android text of one USX chapter, plus its notes grouped by verse, and hands both
 * to a ChapterCompleteListener. parse locates the book's .usx file and starts an XMLParser with
 * this object as listener; the parser then drives onStartTag, onText and onEndTag, onParseEnd
 * delivers the result and onError delivers nulls. While the target chapter is being searched for,
 * only the chapter marker and qualifying title or section-heading paragraphs are kept. Once
 * inside, three stacks track the open elements, the inherited span map of each, and whether its
 * style counts as verse text. Text runs get spans from the top map and are added through
 * appendRun, note text is gathered into Note objects, and VerseNumberSpan markers record where
 * each verse ends. All state lives in fields that parse never resets, so one instance serves one
 * chapter.
 */
package com.welvanex.bible_memory.bible_utilities;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.util.Log;

import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

// finds an entire chapter (USX format) and converts it into a styled string
public class ChapterParser implements XmlParsingListener
{
    /**
     * Receives the finished text and the notes by verse, or two nulls when the file is missing or
     * parsing fails.
     */
    private ChapterCompleteListener mOnComplete;
    /**
     * The chapter text built up in document order; every run is added at its end.
     */
    private SpannableStringBuilder mResult;
    /**
     * Names of open elements; once the chapter marker or a heading is found, each start tag pushes
     * one and each end tag pops one.
     */
    private Stack<String> mElementStack;
    /**
     * Span maps keyed by AttributeStringKey names or literal keys; parse pushes a base map first,
     * so this stack stays one entry deeper than the element stack and peek finds a map whenever an
     * element is open. Each map is a shallow clone of its parent's, so span objects are shared
     * with descendants.
     */
    private Stack<HashMap<String, Object>> mAttributeStack;
    /**
     * Per open element, whether its style's versetext flag is true; char elements pop their entry
     * right away, so text in a char uses the enclosing element's flag.
     */
    private Stack<Boolean> mElementCanBeInVerseText;
    private HashMap<String, HashMap<String, Object>> mStyles;
    /**
     * Notes keyed by style; each note start puts a fresh list under its style and the note is
     * added when it ends.
     */
    private HashMap<String, List<Note>> mNotes;
    /**
     * Notes keyed by the decimal verse number string, e.g. "16", in the order they close; this is
     * what the listener receives.
     */
    private HashMap<String, List<Note>> mNotesByVerse;
    private int mTargetChapterNumber;
    /**
     * Set once the chapter marker with the target number is seen; from then on every element is
     * processed.
     */
    private boolean mChapterFound;
    /**
     * True while a title or section heading paragraph before the target chapter is open; cleared
     * at any para end tag.
     */
    private boolean mHeadingFound;
    private String mTranslationId;
    private String mDirectoryPath;
    private Context mContext;
    private XMLParser mXMLParser;
    /**
     * The note being read; while non-null, onText sends text into its mNoteText instead of only
     * into mResult.
     */
    private Note mCurrentNote;
    /**
     * Number of the verse whose marker was seen most recently; 0 before the first verse.
     */
    private int mVerseNum = 0;
    /**
     * Verse number in effect before the current marker, used to tell whether any verse came
     * before.
     */
    private int mLastVerseNum = 0;
    /**
     * Offset in mResult where the current verse marker started, which is where its number text
     * begins.
     */
    private int mVerseStart = 0;
    private int mLastVerseStart = 0;
    /**
     * Number of the last chapter marker passed during the search, so a ms1 heading after chapter
     * N-1's marker can be claimed for chapter N.
     */
    private int mLastChapterNumberFound = 0;
    /**
     * Label for the next x note; wraps from z to a.
     */
    private String mNoteLetterId = "a";
    /**
     * Label for the next f note, counting from 1 across the chapter.
     */
    private int mNoteNumberId = 1;
    /**
     * Note styles, such as "f" or "x", whose text is also copied into the main text right after
     * its label.
     */
    private List<String> mShowNotesInlineFor;
    /**
     * When true the current note's text goes only into the Note, not into mResult.
     */
    private boolean mSkipNote;

    private boolean mVerseComplete = true;
    private boolean mIsTitleSection;

    private StyleSpan mBaseStyleSpan;

    private float mUserFontSize;
    /**
     * Scaled base size in pixels used for percentage font sizes and verse numbers.
     */
    private float mBaseFont;
    private float mNoteIdFont;
    private float mNoteFont;

    private String mTranslation;
    /**
     * Set by an fr or xo char so the next note text run, the origin reference, is kept in the Note
     * but not shown inline.
     */
    private boolean mSkipOriginReference;
    private SpannableString mNoteAttributeString;



    /**
     * Keys of the span maps; a child element overrides a parent's span only under the same key,
     * and some code uses literal keys ("indent", "top_margin", "bottom_margin") or literals equal
     * to these values ("PARAGRAPH_STYLE", "font_size").
     */
    class AttributeStringKey {
        public static final String FOREGROUND_COLOR = "FOREGROUND_COLOR";
        public static final String FONT_STYLE = "font_style";
        public static final String UNDER_LINE_STYLE = "UNDER_LINE_STYLE";
        public static final String BASE_LINE_OFFSET = "BASE_LINE_OFFSET";
        public static final String PARAGRAPH_STYLE = "PARAGRAPH_STYLE";
        public static final String FONT_SIZE = "font_size";
        public static final String VERSE = "VERSE";
        public static final String VERSE_NUMBER = "VERSE_NUMBER";
        public static final String REF = "REF";
        public static final String NOTE_FOR_VERSE = "NOTE_FOR_VERSE";
    }

    /**
     * Only stores its inputs and creates empty collections and font sizes; no file is read until
     * parse.
     */
    public ChapterParser(Context context, String translationId, String directoryPath)
    {
        this.mContext = context;
        this.mDirectoryPath = directoryPath;
        this.mTranslationId = translationId;
        this.mResult = new SpannableStringBuilder();
        this.mElementStack = new Stack<String>();
        this.mAttributeStack = new Stack<HashMap<String, Object>>();
        this.mElementCanBeInVerseText = new Stack<Boolean>();
        this.mNotes = new HashMap<String, List<Note>>();
        this.mNotesByVerse = new HashMap<String, List<Note>>();

        mUserFontSize = Utilities.getBaseFontSize(context);
        mBaseFont = Utilities.getScaledFontSize(context, mUserFontSize);
        // The note label size is 60% of the user size before scaling, e.g. 20 becomes 12.
        mNoteIdFont = Utilities.getScaledFontSize(context, (float) (mUserFontSize * .6));
        mNoteFont = mBaseFont;


    }

    /**
     * Finds the book file, adds a title block for the first chapter of book index 0, and starts
     * the XMLParser, whose callbacks build the result; the listener is called from onParseEnd,
     * from onError, or here when the file is missing. The list passed as
     * showNotesInSeparateSections becomes mShowNotesInlineFor, with null meaning no note styles.
     */
    public void parse(int bookIndex, int chapterNumber, List<String> showNotesInSeparateSections, HashMap<String, HashMap<String, Object>> stylesBySetId, ChapterCompleteListener onComplete)
    {
        this.mOnComplete = onComplete;

        // Book index 0, chapter 1 opens with four blank lines at base size and the logo image
        // drawn on a single space.
        if(bookIndex == 0 && chapterNumber == 1)
        {
            ImageSpan logoImageSpan = new ImageSpan(mContext, R.drawable.logo_scripture_memory_bible);
            SpannableString logoSpannableString = new SpannableString(" ");
            logoSpannableString.setSpan(logoImageSpan, 0, logoSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);



            SpannableString forewardText = new SpannableString("\n\n\n\n");
            forewardText.setSpan(new AbsoluteSizeSpan(Math.round(mBaseFont)), 0, forewardText.length(), 0);

            mResult.append(forewardText);

            mResult.append(logoSpannableString);


            // Centers everything added so far, the blank lines and logo; exclusive ends keep the
            // alignment from spreading to later text.
            mResult.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, mResult.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The inclusive end makes this light typeface grow over text appended later, so it
            // covers the rest of this chapter's output.
            mResult.setSpan(new TypefaceSpan("sans-serif-light"), 0, mResult.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            mResult.append(new SpannableString(""));

        }

        this.mStyles = stylesBySetId;
        this.mShowNotesInlineFor = showNotesInSeparateSections != null ? showNotesInSeparateSections : new ArrayList<String>();
        this.mTargetChapterNumber = chapterNumber;
        this.mIsTitleSection = bookIndex == 0 ? true : false;
        // The translation id must be a key of bibleTranslations for its mBasePath to be read; the
        // file is <dir>/<lowercase id><mBasePath>USX_1/<book code>.usx.
        String filePath = this.mDirectoryPath.concat("/").concat(this.mTranslationId.toLowerCase()).concat(((Versification.BibleTranslation) Versification.getInstance().bibleTranslations().get(this.mTranslationId)).mBasePath).concat("USX_1/").concat(Versification.getInstance().getUSXBookCodeForIndex(bookIndex)).concat(".usx");
        Log.d("Chapter_File", "path: ".concat(filePath));
        // A missing file reports two nulls and returns before any parser is created.
        if(!fileExists(filePath))
        {
            Log.d("Chapter_File", "FILE does not exist:");
            mOnComplete.onComplete(null,null);
            return;
        }

        // setup starting attribute state
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        // The base map centers paragraphs unless a style's text-align replaces the PARAGRAPH_STYLE
        // entry; it is pushed with no matching element so every later clone inherits it.
        attributes.put(AttributeStringKey.PARAGRAPH_STYLE, new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER));
        this.mAttributeStack.add(attributes);

        // XMLParser reports back through the XmlParsingListener methods of this object.
        mXMLParser = new XMLParser(filePath, this);
        mXMLParser.parse();
    }

    private boolean fileExists(String path)
    {
        File file = new File(path);
        return file.exists();
    }

    @Override
    public void onParseStart()
    {

    }

    @Override
    public void onParseEnd()
    {
        // Delivers the result when the parser reaches the end of the document.
        parseComplete();
    }



    @Override
    public void onError(String message)
    {
        // Any parse error discards partial output and reports two nulls.
        mOnComplete.onComplete(null,null);
    }

    /**
     * Before the target chapter is found it only looks for the chapter marker and for headings
     * that belong in front of the chapter. Afterwards it pushes every element with a clone of its
     * parent's span map, sets up notes, references and verse markers, adds the element's
     * stylesheet spans, and stops the parser at the next chapter or at a major heading after verse
     * 1.
     */
    @Override
    public void onStartTag(String tagName, String namespace, AttributeSet attributes)
    {
        // Search mode: nothing is pushed except the matching chapter marker or a heading
        // paragraph, and every other tag is dropped at the return below.
        if(!mChapterFound && !mHeadingFound) {
            if (tagName.equalsIgnoreCase("chapter")) {

                // The number attribute must parse as an integer; chapter markers that do not match
                // only update mLastChapterNumberFound.
                int currentChapter = Integer.parseInt(attributes.getAttributeValue(namespace, "number"));

                mLastChapterNumberFound = currentChapter;

                if(mTargetChapterNumber == currentChapter)
                {
                    this.mElementStack.add(tagName);
                    this.mElementCanBeInVerseText.add(false);
                    HashMap<String, Object> newAttributes = this.mAttributeStack.isEmpty() ? new HashMap<String, Object>() : (HashMap) this.mAttributeStack.peek().clone();
                    this.mAttributeStack.add(newAttributes);

                    mChapterFound = true;
                }
            }
            else if(mTargetChapterNumber == 1 && (tagName.equalsIgnoreCase("para") && attributes.getAttributeValue(namespace, "style").matches("^(mt1|mt2|mt3)$")))
            {
                // Titles mt1 to mt3 are kept only when chapter 1 is the target; mHeadingFound lets
                // their contents through the general path until the para ends.
                this.mElementStack.add(tagName);

                this.mElementCanBeInVerseText.add(this.styleCanBeInVerseText(extractAttributeValue(namespace, "style", attributes)));

                mHeadingFound = true;

                HashMap<String, Object> newAttributes = this.mAttributeStack.isEmpty() ? new HashMap<String, Object>() : (HashMap) this.mAttributeStack.peek().clone();
                if(!extractAttributeValue(namespace, "style", attributes).isEmpty()) {
                    setAttributesForStyle(extractAttributeValue(namespace, "style", attributes), newAttributes);
                }


                this.mAttributeStack.add(newAttributes);
            }
            else if(mLastChapterNumberFound == mTargetChapterNumber -1 && (tagName.equalsIgnoreCase("para") && extractAttributeValue(namespace, "style", attributes).matches("^(ms1)$")))
            {
                // A ms1 heading seen after chapter N-1's marker precedes chapter N, so it is kept;
                // e.g. target 5 keeps a ms1 that follows the chapter 4 marker. For target 1,
                // mLastChapterNumberFound is still 0, so a ms1 before the first marker qualifies.
                this.mElementStack.add(tagName);

                this.mElementCanBeInVerseText.add(this.styleCanBeInVerseText(extractAttributeValue(namespace, "style", attributes)));

                mHeadingFound = true;

                HashMap<String, Object> newAttributes = this.mAttributeStack.isEmpty() ? new HashMap<String, Object>() : (HashMap) this.mAttributeStack.peek().clone();
                String style = extractAttributeValue(namespace, "style", attributes);
                if(!style.isEmpty()) {
                    setAttributesForStyle(style, newAttributes);
                }

                this.mAttributeStack.add(newAttributes);
            }
            return;
        }

        this.mElementStack.add(tagName);

        // Unstyled elements and styles without versetext push false.
        this.mElementCanBeInVerseText.add(this.styleCanBeInVerseText(extractAttributeValue(namespace, "style", attributes)));

        // make a new dictionary of attributes and clone the one on top of the stack so it further down the stack are inherited
        HashMap<String, Object> newAttributes = this.mAttributeStack.isEmpty() ? new HashMap<String, Object>() : (HashMap) this.mAttributeStack.peek().clone();



        // A ms1 or mr heading after verse 1 belongs to the next chapter, which the search above
        // assigns to that chapter, so parsing stops here; such a heading before verse 2 is still
        // rendered.
        if(tagName.equalsIgnoreCase("para") && mVerseNum > 1 && extractAttributeValue(namespace, "style", attributes).matches("^(ms1|mr)$"))
        {
            mXMLParser.stopParsing();
            Log.d("Parser", "ENDED");
        }
        else
        {
            switch (tagName) {
                case "para":


                    break;
                case "note":
                    // Note content gets a thin typeface entry under BASE_LINE_OFFSET, inherited by
                    // the note's children.
                    newAttributes.put(AttributeStringKey.BASE_LINE_OFFSET, new TypefaceSpan("sans-serif-thin"));

                    // Records the verse in effect when the note opens, which decides its key in
                    // mNotesByVerse.
                    mCurrentNote = new Note();
                    mCurrentNote.mStyle = extractAttributeValue(namespace, "style", attributes);
                    mCurrentNote.mVerseNumber = mVerseNum;
                    mNotes.put(mCurrentNote.mStyle, new ArrayList<Note>());

                    // footnotes are numbered
                    if (mCurrentNote.mStyle.equalsIgnoreCase("f")) {

                        //this is the id
                        SpannableString identifier = new SpannableString(String.valueOf(mNoteNumberId));
                        // Footnote labels are the running number, e.g. the third footnote shows
                        // "3", drawn at half size in grey and tagged with the note number and
                        // verse.
                        identifier.setSpan(new NoteIdentifierSpan(mNoteNumberId), 0, identifier.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        identifier.setSpan(new VerseSpan(mVerseNum), 0, identifier.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        identifier.setSpan(new RelativeSizeSpan(.5f), 0, identifier.length(), 0);
                        identifier.setSpan(new ForegroundColorSpan(Color.parseColor("#616161")), 0, identifier.length(), 0);

                        mResult.append(identifier);

                        mNoteNumberId++;

                        // The note text stays out of the main text unless "f" is listed in
                        // mShowNotesInlineFor.
                        mSkipNote = !mShowNotesInlineFor.contains("f");

                    }
                    // cross references are lettered
                    else if (mCurrentNote.mStyle.equalsIgnoreCase("x")) {

                        //this is the id
                        SpannableString identifier = new SpannableString(String.valueOf(mNoteLetterId));
                        identifier.setSpan(new NoteIdentifierSpan(mNoteNumberId), 0, identifier.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        identifier.setSpan(new VerseSpan(mVerseNum), 0, identifier.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        identifier.setSpan(new RelativeSizeSpan(.5f), 0, identifier.length(), 0);
                        identifier.setSpan(new ForegroundColorSpan(Color.parseColor("#616161")), 0, identifier.length(), 0);

                        mResult.append(identifier);

                        // Letters advance a to z, then the next label after "z" is "a".
                        mNoteLetterId = nextLetter(mNoteLetterId);
                        mSkipNote = !mShowNotesInlineFor.contains("x");

                    }
                    else
                    {
                        // Other note styles leave mSkipNote false, so their text is shown inline.
                        Log.d("unknown style:", mCurrentNote.mStyle);
                    }

                    break;
                case "char":

                    // Drops the flag just pushed for this char, so its text uses the enclosing
                    // element's verse-text flag; onEndTag skips the pop for char to match.
                    mElementCanBeInVerseText.pop();

                    String style = extractAttributeValue(namespace, "style", attributes);

                    if(!style.isEmpty())
                    {
                        // origin references are left out of the inline note text
                        if(style.equalsIgnoreCase("fr") || style.equalsIgnoreCase("xo"))
                        {
                            // Only the next text run is hidden; onText clears the flag after each
                            // note run.
                            mSkipOriginReference = true;
                        }
                    }

                    break;
                case "ref":

                    // the color for footnote references
                    newAttributes.put(AttributeStringKey.FOREGROUND_COLOR, new ForegroundColorSpan(Color.parseColor("#000099")));

                    // pass this ref to the footnote in the SpannedString
                    newAttributes.put(AttributeStringKey.REF, new RefSpan(extractAttributeValue(namespace, "loc", attributes)));
                    break;
                case "verse":

                    // The previous verse's number and start are saved before they are overwritten.
                    mLastVerseNum = mVerseNum;
                    mLastVerseStart = mVerseStart;

                    String verseNumber = extractAttributeValue(namespace, "number", attributes);
                    // A missing number attribute counts as verse 0; otherwise the value must be a
                    // plain integer.
                    mVerseNum = Integer.valueOf(verseNumber.isEmpty() ? "0" : verseNumber);
                    // The verse begins where its number text will be appended at the end tag.
                    mVerseStart = mResult.length();

                    // These entries reach only text inside the verse element; text outside gets
                    // its VerseSpan from onText.
                    newAttributes.put(AttributeStringKey.VERSE_NUMBER, new VerseSpan(mVerseNum));
                    newAttributes.put(AttributeStringKey.VERSE, new VerseSpan(mVerseNum));

                    mVerseComplete = false;
                    break;
                case "chapter":
                    // Once inside the target chapter, any further chapter marker ends parsing.
                    mXMLParser.stopParsing();
                    break;
                default:
                    Log.d("Other element found",tagName);

                    break;
            }
        }

        // apply any styles from the sty definition file
        String styleName = extractAttributeValue(namespace, "style", attributes);

        if(styleName.equalsIgnoreCase("wj"))
        {
            Log.d("Style_name", styleName);
        }

        // Stylesheet rules are applied after the tag-specific entries, so they override them under
        // the same key; e.g. a ref style with a color replaces the blue FOREGROUND_COLOR.
        if(!styleName.isEmpty()) {
            setAttributesForStyle(styleName, newAttributes);
        }





        // Pushed for every element in this path, including the one that stopped the parser, so the
        // matching end tag pops a consistent pair.
        this.mAttributeStack.add(newAttributes);
    }

    /**
     * Pops the element and its span map and emits what each closing element produces: note
     * bookkeeping, a paragraph's newline, or a verse number.
     */
    @Override
    public void onEndTag(String tagName, String namespace)
    {
        // End tags seen while searching for the chapter find an empty stack and are ignored.
        if(this.mElementStack.isEmpty()) { return; }

        String elementPopped = this.mElementStack.pop();
        HashMap<String, Object> attributesPopped = this.mAttributeStack.pop();

        SpannableString elementString;



        // Entries for char were already popped in onStartTag.
        if(!elementPopped.equalsIgnoreCase("char") && !mElementCanBeInVerseText.isEmpty()) {
            mElementCanBeInVerseText.pop();
        }

        switch (elementPopped) {
            case "note":

                // Notes are filed when they close, so a note's text is complete by then.
                mNotes.get(mCurrentNote.mStyle).add(mCurrentNote);

                String verseKey = String.valueOf(mCurrentNote.mVerseNumber);
                if(!mNotesByVerse.containsKey(verseKey))
                {
                    mNotesByVerse.put(verseKey, new ArrayList<Note>());
                }
                mNotesByVerse.get(verseKey).add(mCurrentNote);

                // A space separates inline note text from what follows.
                if(!mSkipNote)
                {
                    mResult.append(new SpannableString(" "));
                }

                // Reset so a following note of another style does not inherit skipping.
                mSkipNote = false;
                mCurrentNote = null;
                break;
            case "para":

                // The newline carries the paragraph's own spans, and appendRun stretches shared
                // span objects such as alignment or margins from the paragraph's first run through
                // this newline, so they cover the whole paragraph.
                elementString = new SpannableString("\n");



                applyAttributes(elementString, attributesPopped);

                appendRun(mResult, elementString);

                // Ends heading mode, so the search for the chapter resumes after a heading
                // paragraph.
                this.mHeadingFound = false;

                break;
            case "verse":
                // The number is followed by a non-breaking space so it stays with the next word.
                elementString = new SpannableString(String.valueOf(mVerseNum).concat("\u00A0"));
                elementString.setSpan(new VerseSpan(mVerseNum), 0, elementString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                elementString.setSpan(new SuperscriptSpan(), 0, elementString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                elementString.setSpan(new AbsoluteSizeSpan((int) mBaseFont), 0, elementString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                elementString.setSpan(new RelativeSizeSpan(.5f), 0, elementString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // From the second verse on, marks where the previous verse ends: the number before
                // the current one and the current verse's start offset, e.g. (2, 120) when verse 3
                // starts at offset 120. The first verse gets none because mLastVerseNum is still
                // 0.
                if(mLastVerseNum != 0)
                {
                    elementString.setSpan(new VerseNumberSpan(mVerseNum-1, mVerseStart), 0, elementString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                mResult.append(elementString);
                break;
            default:
                break;
        }
    }

    /**
     * Turns a text run into spans and appends it to the chapter, to the current note, or to both.
     */
    @Override
    public void onText(String text)
    {
        // Text is kept only inside the target chapter or a heading, and only within an open
        // element.
        if((!mChapterFound && !mHeadingFound) || mElementStack.isEmpty()) { return; }

        if(text.isEmpty()) { return; }

        // This normalizes duplicate spaces to a single space, this allows us append words without worrying about spaces and place tags cleanly
        // on their own lines in the USX file without introducing unintended spaces
        text = text.replaceAll("^\\s{2,}", "");
        // E.g. "word\n    next" becomes "word next"; a single space or a lone newline is kept as
        // is.
        text = text.replaceAll("[\\n\\s]{2,}", " ");

        // Compared case-insensitively here, unlike the exact "KJV" check in setAttributesForStyle.
        if(mTranslationId.equalsIgnoreCase("KJV"))
        {
            text = cleanKJV(text);
        }


        if(mCurrentNote == null) {

            // Verse-text runs get a new VerseSpan for the current verse plus all entries of the
            // top map; a VERSE entry in the top map overrides it.
            HashMap<String, Object> verseAttributes = new HashMap<>();
            verseAttributes.put(AttributeStringKey.VERSE, new VerseSpan(mVerseNum));

            for (String key : mAttributeStack.peek().keySet()) {
                verseAttributes.put(key, mAttributeStack.peek().get(key));
            }

            switch (mElementStack.peek()) {
                case "ref":
                case "note":
                case "char":


                    SpannableString newElementString = new SpannableString(text);

                    // Uses the plain top map unless the element is verse text, e.g. a heading gets
                    // no VerseSpan while a normal paragraph does.
                    applyAttributes(newElementString, mElementCanBeInVerseText.isEmpty() || !mElementCanBeInVerseText.peek() ? mAttributeStack.peek() : verseAttributes);


                    appendRun(mResult, newElementString);
                    break;
                case "row":
                    // Table rows end with a newline and cells with a space so table text does not
                    // run together; text directly in a table is dropped.
                    SpannableString row = new SpannableString(text.concat("\n"));
                    applyAttributes(row, mElementCanBeInVerseText.isEmpty() || !mElementCanBeInVerseText.peek() ? mAttributeStack.peek() : verseAttributes);
                    appendRun(mResult, row);
                    break;
                case "cell":
                    SpannableString cell = new SpannableString(text.concat(" "));
                    applyAttributes(cell, mElementCanBeInVerseText.isEmpty() || !mElementCanBeInVerseText.peek() ? mAttributeStack.peek() : verseAttributes);
                    appendRun(mResult, cell);
                    break;
                case "table":
                    break;
                case "para":

                    newElementString = new SpannableString(text);
                    applyAttributes(newElementString, mElementCanBeInVerseText.isEmpty() || !mElementCanBeInVerseText.peek() ? mAttributeStack.peek() : verseAttributes);
                    appendRun(mResult, newElementString);


                    break;
                default:
                    Log.d("element not found:", "");
                    break;
            }
        }
        else
        {
            //note that has not ended
            switch (mElementStack.peek()) {
                // Inside a note, text goes to the note's builder with a thin typeface, and also
                // inline unless the note's style is hidden or the run is its origin reference.
                case "ref":
                case "note":
                case "char":
                case "cell":
                case "para":

                    SpannableString newElementString = mElementStack.peek().equalsIgnoreCase("cell")? new SpannableString(text.concat(" ")) : new SpannableString(text);

                    newElementString.setSpan(new TypefaceSpan("sans-serif-thin"), 0, newElementString.length(), 0);
                    applyAttributes(newElementString, mAttributeStack.peek());

                    appendRun(mCurrentNote.mNoteText, newElementString);

                    if(!mSkipNote && !mSkipOriginReference)
                    {
                        appendRun(mResult, newElementString);
                    }
                    // Cleared after every note run so only the run right after fr or xo is hidden.
                    mSkipOriginReference = false;

                    break;
                case "row":
                case "table":
                    break;
                default:
                    Log.d("element not found:", "");
                    break;
            }
        }
    }

    private void parseComplete()
    {
        // Marks the end of the final verse at the end of the text, e.g. (31, length) after verse
        // 31, pairing number and end offset like the markers in onEndTag. With no verse seen both
        // values are 0 and this is skipped.
        if(mVerseNum > mLastVerseNum)
        {
            SpannableString newElementString = new SpannableString(" ");
            String value = mResult.subSequence(mVerseStart, mResult.length()).toString();
            value.length();
            newElementString.setSpan(new VerseNumberSpan(mVerseNum, mResult.length()), 0, newElementString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mResult.append(newElementString);
        }


        if(!mIsTitleSection) {
            SpannableString copyright = new SpannableString(Versification.getInstance().getCurrentBibleTranslation().mCopyright);
            copyright.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, copyright.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            mResult.append(copyright);
        }

        SpannableString breakLine = new SpannableString("\n\n\n\n\n\n");
        mResult.append(breakLine);

        if(mOnComplete != null)
        {
            mOnComplete.onComplete(mResult, mNotesByVerse);
        }

    }

    /**
     * Maps an absent attribute to "", so callers can use isEmpty or matches without null checks.
     */
    private String extractAttributeValue(String namespace, String attributeName, AttributeSet attributes)
    {
        String value = attributes.getAttributeValue(namespace, attributeName);

        return value == null ? "" : value;
    }

    /**
     * True only when the style exists in mStyles with versetext true; empty names and unknown
     * styles give false.
     */
    private boolean styleCanBeInVerseText(String styleName)
    {

        if(TextUtils.isEmpty(styleName)) { return false; }

        HashMap<String, Object> styles = mStyles.get(styleName);

        if(styles == null || styles.isEmpty()) { Log.d("Missing Style set:", styleName); return false; }

        return (Boolean) styles.get("versetext");
    }

    /**
     * Translates one stylesheet rule set into span entries in the given map, overwriting entries
     * under the same key; unknown rule names are logged and ignored. Since the map starts as a
     * clone of the parent's, unspecified properties stay inherited.
     */
    private void setAttributesForStyle(String styleName, HashMap<String, Object> spans)
    {

        HashMap<String, Object> styles = mStyles.get(styleName);

        if(styles == null || styles.isEmpty()) { Log.d("Missing Style set:", styleName); return; }

        for(String style : styles.keySet()) {

            switch (style) {
                case "color":

                    String rgbaString = (String) styles.get(style);

                    // Pure reds #FF2020 and #FF0000 are drawn as the darker #AA0000; other colors
                    // pass to Color.parseColor as given.
                    boolean reduceColor = rgbaString.equalsIgnoreCase("#FF2020") || rgbaString.equalsIgnoreCase("#FF0000");

                    HashMap<String, Integer> rgba = new HashMap<>();

                    if (reduceColor) rgbaString = "#AA0000";

                    int color = Color.parseColor(rgbaString);

                    spans.put(AttributeStringKey.FOREGROUND_COLOR, new ForegroundColorSpan(color));
                    break;
                case "font-size-%":


                    // The value is a percentage of mBaseFont, e.g. "80" with a 50 px base gives 40
                    // px.
                    double percentage = Float.valueOf((String) styles.get(style)) / 100.0;

                    int fontSize = (int) (percentage * mBaseFont);

                    spans.put(AttributeStringKey.FONT_SIZE, new AbsoluteSizeSpan(fontSize));

                    break;
                case "font-weight":

                    // Any font-weight value gives bold.
                    spans.put(AttributeStringKey.FONT_STYLE, new StyleSpan(android.graphics.Typeface.BOLD));

                    break;
                case "font-style":

                    // An inherited or earlier-set bold becomes bold italic, otherwise plain
                    // italic; any font-style value counts.
                    StyleSpan currentStyle = (StyleSpan) spans.get(AttributeStringKey.FONT_STYLE);

                    if(currentStyle != null && currentStyle.getStyle() ==  android.graphics.Typeface.BOLD)
                    {
                        //Bold Italic
                        spans.put(AttributeStringKey.FONT_STYLE, new StyleSpan(android.graphics.Typeface.BOLD_ITALIC));
                    }
                    else
                    {
                        //Italic
                        spans.put(AttributeStringKey.FONT_STYLE, new StyleSpan(android.graphics.Typeface.ITALIC));
                    }

                    break;
                case "text-decoration":
                    if(((String) styles.get(style)).equalsIgnoreCase("underline")) {
                        int underlineColor = mContext.getResources().getColor(R.color.black_lables);
                        spans.put(AttributeStringKey.UNDER_LINE_STYLE, new CustomColoredUnderlineSpan(underlineColor));
                    }

                    break;
                case "vertical-align":


                    break;
                case "font-variant":

                    if(((String) styles.get(style)).equalsIgnoreCase("sc"))
                    {
                        // Small caps become a 0.8 relative size under the same "font_size" key as
                        // FONT_SIZE, replacing any absolute size.
                        spans.put("font_size", new RelativeSizeSpan(.8f));
                    }

                    break;
                case "margin-left-in":
                    Float margin = Float.valueOf((String) styles.get(style));

                    if(margin > 0) {

                        // The first line is indented margin × 70 and following lines half that,
                        // e.g. 0.5 gives 35 and 17.
                        int offset1 = (int) (margin * 70);
                        int offset2 = offset1/2;

                        spans.put("indent", new LeadingMarginSpan.Standard(offset1, offset2));
                    }

                    break;
                case "margin-top-pt":
                    // Points are halved with integer division before Utilities.getDpSize, e.g. 12
                    // becomes 6 and 7 becomes 3; the value must be an integer string.
                    int topMargin = Integer.valueOf((String) styles.get(style));

                    int margin2 = (int) Utilities.getDpSize(mContext, topMargin/2);

                    spans.put("top_margin", new TopMarginSpan(margin2));

                    break;
                case "margin-top-in":
                    Float topMarginIn = Float.valueOf((String) styles.get(style));

                    if(topMarginIn > 0) {
                        // Inches × 70, halved, e.g. 0.25 gives 8.75, then converted with
                        // Utilities.getDpSize.
                        int offset1_m = (int) Utilities.getDpSize(mContext, (topMarginIn * (70))/2);

                        spans.put("top_margin", new TopMarginSpan(offset1_m));
                    }

                    break;
                case "margin-bottom-in":
                    Float bottomMarginIn = Float.valueOf((String) styles.get(style));

                    if(bottomMarginIn > 0) {
                        // Like margin-top-in plus 4, e.g. 0.5 gives 21.5 before conversion.
                        int offset1_mb = (int) Utilities.getDpSize(mContext, (bottomMarginIn * (70)/2)+4);

                        spans.put("bottom_margin", new BottomMarginSpan(offset1_mb));
                    }

                    break;
                case "margin-bottom-pt":

                    // Applied only on API 23 or later and when the translation id is not exactly
                    // "KJV"; the value plus 4 is converted, e.g. 6 gives 10.
                    if(Build.VERSION.SDK_INT >= 23 && !mTranslationId.equals("KJV"))
                    {
                        int bottomMargin = Integer.valueOf((String) styles.get(style));

                        int margin2_m = (int) Utilities.getDpSize(mContext, bottomMargin+4);

                        spans.put("bottom_margin", new BottomMarginSpan(margin2_m));
                    }

                    break;
                case "margin-right-in":


                    break;
                case "text-indent-in":
                    Float indentIn = Float.valueOf((String) styles.get(style));

                    if (indentIn > 0) {

                        // Hundredths are truncated before doubling, e.g. 0.125 gives 12 then 24
                        // for the first line and 0 for the rest; this shares the "indent" key with
                        // margin-left-in, so whichever rule is visited later wins.
                        int indentOffset = (int) (indentIn * (100)) * 2;

                        spans.put("indent", new LeadingMarginSpan.Standard(indentOffset, (int) (0)));
                    }

                    break;
                case "text-align":
                    String align = (String) styles.get(style);
                    AlignmentSpan alignmentSpan;

                    // "right" maps to ALIGN_OPPOSITE; justified and unknown values fall back to
                    // ALIGN_NORMAL.
                    switch (align) {
                        case "center":
                            alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                            break;
                        case "left":
                            alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
                            break;
                        case "right":
                            alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
                            break;
                        case "justified":
                            alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
                            break;
                        default:
                            alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
                    }

                    // The literal key equals AttributeStringKey.PARAGRAPH_STYLE, so this replaces
                    // the centered alignment from the base map.
                    spans.put("PARAGRAPH_STYLE", alignmentSpan);

                    break;
                case "margin-right-pt":


                    break;
                case "white-space":


                    break;
                // versetext is read by styleCanBeInVerseText, not turned into a span.
                case "versetext":

                    break;
                case "font_size-pt":


                    break;
                default:

                    Log.d("Missing Style Rule for:", style);

                    break;
            }
        }
    }

    /**
     * Sets every entry of the map on the whole element. Colors and style spans are copied per run,
     * so appendRun never stretches them over text in between; every other span object is set as is
     * and may be stretched across runs that share it.
     */
    private void applyAttributes(SpannableString element, HashMap<String, Object> attributes)
    {

        for(String key : attributes.keySet())
        {



            if(attributes.get(key) instanceof ForegroundColorSpan)
            {
                int color = ((ForegroundColorSpan) attributes.get(key)).getForegroundColor();
                element.setSpan(new ForegroundColorSpan(color), 0, element.length(), 0);
            }


            else if(attributes.get(key) instanceof StyleSpan)
            {
                element.setSpan(new StyleSpan(((StyleSpan)attributes.get(key)).getStyle()), 0, element.length(), 0);
            }
            else {
                element.setSpan(attributes.get(key), 0, element.length(), 0);
            }
        }

    }

    // append adds a span object only once to a builder, so a span shared by several runs is
    // stretched from its first run to the end of the one appended here.
    private void appendRun(SpannableStringBuilder builder, SpannableString run)
    {
        int start = builder.length();
        builder.append(run);
        for(Object span : run.getSpans(0, run.length(), Object.class))
        {
            // E.g. a shared AlignmentSpan already on 0 to 10 and a new run at 10 to 20: this moves
            // its end to 20, keeping its start and flags.
            if(builder.getSpanStart(span) < start) { builder.setSpan(span, builder.getSpanStart(span), builder.length(), builder.getSpanFlags(span)); }
        }
    }

    private void copyOrCreateParagraphStyle(Object spanKey)
    {

    }


    /**
     * The non-greedy patterns remove each quoted value separately, so text between two markers
     * survives.
     */
    private String cleanKJV(String text)
    {
        // strips strong/morph markup and pilcrows
        text = text.replaceAll("\\|strong=\".*?\"| x-morph=\".*?\"|\u00b6\\s*", "");

        return text;
    }

    /**
     * Returns the letter after the last character of the label, e.g. "c" gives "d"; "z" wraps to
     * "a", and a non-letter last character gives null.
     */
    private String nextLetter(String currentLetter)
    {
        if(currentLetter.equalsIgnoreCase("z")) return "a";

        int code = currentLetter.charAt(currentLetter.length() -1);

        if((code >= 65 && code <= 90)|| (code >= 97 && code <= 122))  {
            return String.valueOf((char) ++code);
        }
        return null;
    }

    /**
     * One footnote, cross reference or other note: its style, the verse in effect when it opened,
     * and its text as built by onText.
     */
    public class Note
    {
        public SpannableStringBuilder mNoteText = new SpannableStringBuilder();
        public HashMap<String, Object> mProps = new HashMap<>();
        public String mStyle = "";
        public int mVerseNumber;
    }




}
