/*
 * Lets the user pick a verse number within one chapter by sliding a finger over a grid of numbered
 * cells. onCreate reads the book, chapter and previously selected verse from the arguments.
 * onCreateView builds rows of six cells, one per verse in that chapter, inside a LinearLayout
 * whose dispatchTouchEvent highlights the cell under the finger and copies its number into the
 * preview text. On release, the preview text, chapter and book go to the host activity's
 * CommunicationCallBack and three fragments are popped. bListenForTouches is set in onResume and
 * cleared on release, so one selection is reported per visit.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.welvanex.CommunicationCallBack;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.fragment_stack.BottomNavigationController;

import java.util.HashMap;

public class FragBookChapterVerses extends STFragment {

    private String mChapter;
    /**
     * Host activity's callback, null when the activity does not implement CommunicationCallBack.
     */
    private CommunicationCallBack mCommunication;
    private String mBookName;
    private String  mSelected;
    /**
     * True from onResume until the first release; while false the grid drops every touch.
     */
    private boolean bListenForTouches;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mChapter = getArguments().getString("chapter");
            mBookName = getArguments().getString("Book");
            // Defaults to empty so the equalsIgnoreCase test in onCreateView has a value when no
            // verse was passed.
            mSelected = getArguments().getString("selected_verse", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_books_of_the_bible, container, false);
        final TextView textView = (TextView) view.findViewById(R.id.tvPreview);

        // objLast holds the cell highlighted by the current drag and objSelected the cell
        // preselected from arguments; holders let the anonymous layout reassign these locals.
        final ObjectHolder<LinearLayout> objLast = new ObjectHolder<>();
        final ObjectHolder<LinearLayout> objSelected = new ObjectHolder<>();
        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.main_layout);
        LinearLayout subLayout = new LinearLayout(getActivity()) {


            // Highlights the cell under the finger and reports the shown verse on release
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // Returning false refuses the event, so the rest of that gesture is not delivered
                // here either.
                if (!bListenForTouches)
                    return false;

                int X = Math.round(ev.getX());
                int Y = Math.round(ev.getY());
                // The preselected highlight is cleared on the first touch, leaving only the
                // dragged-over cell highlighted.
                if (objSelected.getObject() != null) {
                    (objSelected.getObject()).setBackgroundResource(R.drawable.selector_rounded_rect_normal);
                    objSelected.setObject(null);
                }

                // Cell positions are relative to their row, so vertical bounds add the row's top
                // while horizontal bounds compare X with the cell's own left and right.
                for (int n = 0; n < getChildCount(); n++) {
                    LinearLayout linearLayout = (LinearLayout) getChildAt(n);
                    LinearLayout cellLast = objLast.getObject();
                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                        LinearLayout cell = (LinearLayout) linearLayout.getChildAt(i);
                        // The already highlighted cell is skipped, so moving within it does not
                        // redo the highlight.
                        if ((cell != objLast.getObject())
                                && (X > cell.getLeft()) && (X < cell.getRight())
                                && (Y > (linearLayout.getTop() + cell.getTop()))
                                && (Y < (linearLayout.getTop() + cell.getBottom()))) {
                            if (cellLast != null)
                                cellLast.setBackgroundResource(R.drawable.selector_rounded_rect_normal);
                            objLast.setObject(cell);
                            cell.setBackgroundResource(R.drawable.selector_rounded_rect_selected);
                            // Child 0 is the only label in a verse cell, so the preview shows the
                            // verse number.
                            TextView tvBook = (TextView) cell.getChildAt(0);
                            CharSequence book = tvBook.getText();
                            textView.setText(book);
                            return true;
                        }

                        // Action 1 is ACTION_UP. The check sits inside the scan, so on release the
                        // first cell that is not a fresh hit triggers it, and what gets reported
                        // is the text currently in the preview, not the cell under the release
                        // point.
                        if (ev.getAction() == 1) {

                            bListenForTouches = false;
                            if ( mCommunication != null )
                            {
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                // The verse number is sent as the preview's text under
                                // bible_chapter_verse, alongside the chapter and book this grid
                                // was built for.
                                params.put("bible_chapter_verse", textView.getText().toString());
                                params.put("bible_chapter", mChapter );
                                params.put("BookName", mBookName );
                                params.put("bookView", "booksOfBible" );
                                mCommunication.onDataReceived(params);
                            }
                            // Three fragments are popped off the bottom navigation stack in one
                            // call, whether or not a callback received the result.
                            BottomNavigationController.getInstance().popFragments(3);
                            return true;
                        }

                    }
                }

                // Moves outside every cell, or over the highlighted cell, are consumed without
                // changes.
                return true;
            }


            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return super.onInterceptTouchEvent(ev);
            }
        };
        subLayout.setOrientation(LinearLayout.VERTICAL);
        subLayout.setClickable(true);
        subLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout.addView(subLayout);

        // The book name gives a versification index, which with the chapter number yields the
        // verse count; Integer.valueOf throws if the chapter argument is not numeric.
        int bible_index = Versification.getInstance().getBibleBookIndex(mBookName);
        int verseCount = Utilities.getVerseCountForChapter(Integer.valueOf(mChapter), bible_index);
        LinearLayout horizontalLayout = null;

        for (int n = 0; n < verseCount; n++) {
            // A new row starts every six cells, e.g. 23 verses give rows of 6, 6, 6 and 5.
            if (n % 6 == 0) {
                horizontalLayout = new LinearLayout(getActivity());
                // Zero height with weight 1 makes every row share the grid's height equally.
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                horizontalLayout.setLayoutParams(layoutParams);
                horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                subLayout.addView(horizontalLayout);
            }

            LinearLayout listItemLayout = new LinearLayout(getActivity());
            // Zero width with weight 0.16 gives each cell roughly a sixth of a full row.
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 0.16f);
            listItemLayout.setLayoutParams(layoutParams);
            listItemLayout.setOrientation(LinearLayout.VERTICAL);
            listItemLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            horizontalLayout.addView(listItemLayout);
            String item = String.valueOf(n+1);
            // Verse numbers are compared as text with selected_verse, e.g. "7" highlights the
            // seventh cell and seeds the preview with 7.
            if (mSelected.equalsIgnoreCase(item)) {

               listItemLayout.setBackgroundResource(R.drawable.selector_rounded_rect_selected);
                listItemLayout.setTag("selected");
                objSelected.setObject(listItemLayout);
                textView.setText(item);
            }


            TextView tvBookAbbrev = new TextView(getActivity());
            TableRow.LayoutParams layoutParams2 = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 3f);
            tvBookAbbrev.setLayoutParams(layoutParams2);

            tvBookAbbrev.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.Font_Bible_Large));
            tvBookAbbrev.setText(item);
            tvBookAbbrev.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            tvBookAbbrev.setTextColor(Color.parseColor("#000000"));
            listItemLayout.addView(tvBookAbbrev);


        }


        setTitle(getString(R.string.edit_verse_number));


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Utilities.HideKeyboard(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Touch handling is re-enabled each time the fragment resumes, including after returning
        // from a later screen.
        bListenForTouches = true;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is kept only when the activity implements CommunicationCallBack; otherwise
        // release still pops fragments but reports nothing.
        if (context instanceof CommunicationCallBack)
        mCommunication = (CommunicationCallBack) context;
    }
}
