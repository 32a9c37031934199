/*
 * Shows the chapters of one Bible book as a grid of numbered cells, six per row, and picks a
 * chapter by touch. Dragging highlights the cell under the finger and mirrors its number in
 * tvPreview, and lifting the finger commits the previewed number. The grid is a custom
 * LinearLayout whose dispatchTouchEvent does all hit testing itself, sharing highlighted cells
 * with onCreateView through two ObjectHolder instances. Depending on the "from" argument, a commit
 * either pushes FragBookChapterVerses or reports the chapter and book index to the host's
 * CommunicationCallBack and pops two fragments. bListenForTouches blocks input after a commit
 * until onResume sets it again.
 */
package com.welvanex.bible_memory.view_controllers;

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

import androidx.fragment.app.Fragment;

import com.welvanex.CommunicationCallBack;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.FragBookChapterVerses;
import com.welvanex.fenvomex.ObjectHolder;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.STFragment;
import com.welvanex.fenvomex.Utilities;

import java.util.HashMap;

/**
 * A fragment showing the chapters in the Bible book that was selected
 */
public class FragBookChapter extends STFragment {

    // the fragment initialization parameters,
    private String mBookName;
    /**
     * A value of 2 leads on to verse selection; any other value reports the chapter back and
     * closes.
     */
    private int mCalledFrom;
    /**
     * Chapter number as text. It starts as the preselected chapter and is overwritten with the
     * committed one.
     */
    private String mSelected;
    /**
     * Cleared on commit so later events cannot commit again; onResume re-enables it when the
     * fragment shows again.
     */
    private boolean bListenForTouches;
    private CommunicationCallBack mCommunication;

    public FragBookChapter() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mBookName = getArguments().getString("Book");
            mCalledFrom = getArguments().getInt("from", 0);
            // Defaults to "", which matches no chapter number, so no cell starts highlighted.
            mSelected = getArguments().getString("selected_chapter", "");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.frag_books_of_the_bible, container, false);
        final TextView tvPreview = rootView.findViewById(R.id.tvPreview);
        // The ObjectHolders give the anonymous layout mutable slots: btnHold is the cell
        // highlighted by the current drag, and currentlySelected is the preselected cell.
        final ObjectHolder btnHold = new ObjectHolder();
        final ObjectHolder currentlySelected = new ObjectHolder();
        LinearLayout main = rootView.findViewById(R.id.main_layout);
        LinearLayout content = new LinearLayout(getActivity()) {

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // Returning false leaves the event unhandled, so while disabled a new gesture
                // receives no further events.
                if (!bListenForTouches) return false;
                int x = Math.round(ev.getX());
                int y = Math.round(ev.getY());
                // Any touch clears the preselected chapter's highlight, so from then on only the
                // drag highlight shows.
                if (currentlySelected.getObject() != null) {
                    ((LinearLayout) currentlySelected.getObject()).setBackgroundResource(R.drawable.selector_rounded_rect_normal);
                    currentlySelected.setObject(null);
                }
                for (int i = 0; i < getChildCount(); ++i) {
                    LinearLayout LL = (LinearLayout) getChildAt(i);
                    LinearLayout oldChild = (LinearLayout) btnHold.getObject();
                    LinearLayout rightRow;
                    for (int j = 0; j < LL.getChildCount(); ++j) {
                        rightRow = (LinearLayout) LL.getChildAt(j);
                        // Cell bounds are relative to their row, so the row's top is added to the
                        // cell's top and bottom, while x is checked against the cell's left and
                        // right directly. For a row at top 300 with a cell spanning 0 to 120, y
                        // must lie strictly between 300 and 420. The held cell is skipped, so
                        // moving within it does not redo the highlight.
                        if (rightRow != btnHold.getObject() && x > rightRow.getLeft() && x < rightRow.getRight()
                                && y > LL.getTop() + rightRow.getTop() && y < LL.getTop() + rightRow.getBottom()) {
                            if (oldChild != null) {
                                oldChild.setBackgroundResource(R.drawable.selector_rounded_rect_normal);
                            }
                            btnHold.setObject(rightRow);
                            rightRow.setBackgroundResource(R.drawable.selector_rounded_rect_selected);
                            TextView text = (TextView) rightRow.getChildAt(0);
                            CharSequence s = text.getText();
                            tvPreview.setText(s);
                            // Consuming the event stops the scan at the first newly hit cell.
                            return true;
                        } else if (ev.getAction() == MotionEvent.ACTION_UP && tvPreview.getText().length() > 0) {
                            //user lifted finger, so assume they wanted to select the currently selected chapter.
                            bListenForTouches = false;
                            // On ACTION_UP this branch runs for the first cell that is not a new
                            // hit. It commits whatever number the preview shows rather than
                            // re-testing which cell is under the finger.
                            CharSequence s = tvPreview.getText();
                            mSelected = s.toString();
                            if (mCalledFrom == 2) {
                                Fragment frag = new FragBookChapterVerses();
                                Bundle args = new Bundle();
                                args.putString("chapter", s.toString());
                                args.putString("Book", mBookName);
                                // Passes the incoming selected_verse argument through to the verse
                                // screen.
                                args.putString("selected_verse", getArguments().getString("selected_verse"));
                                frag.setArguments(args);
                                BottomNavigationController.getInstance().pushFragment(frag);
                            } else {
                                if (mCommunication != null) {
                                    HashMap<String, Object> hashMap = new HashMap<>();
                                    hashMap.put("chapter_selected", true);
                                    // The preview text is a chapter number, so it parses as an
                                    // integer; the book name is converted to its index for the
                                    // receiver.
                                    hashMap.put("bible_chapter", Integer.valueOf(mSelected));
                                    hashMap.put("bible_book_index", Versification.getInstance().getBibleBookIndex(mBookName));
                                    mCommunication.onDataReceived(hashMap);
                                }
                                // Pops even when no callback is attached, in which case the choice
                                // is not reported.
                                BottomNavigationController.getInstance().popFragments(2);
                            }
                            return true;
                        }
                    }
                }
                // Touches outside every cell are still consumed.
                return true;
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return super.onInterceptTouchEvent(ev);
            }

        };
        content.setOrientation(LinearLayout.VERTICAL);
        content.setClickable(true);
        content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        main.addView(content);
        // Unboxing throws NullPointerException if the chapter-count map has no entry for
        // mBookName.
        int chapterCount = (Integer) Utilities.getChapterCount().get(mBookName);
        LinearLayout ll = null;
        int currentChapter;
        for (int i = 0; i < chapterCount; ++i) {
            // A new row starts every six chapters: 50 chapters give nine rows, and the last row
            // holds 49 and 50.
            if (i % 6 == 0) {
                //create a new horizontal row.
                ll = new LinearLayout(getActivity());
                ll.setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        0, 1));
                ll.setOrientation(LinearLayout.HORIZONTAL);
                // Six cells of weight 0.16 fill a weight sum of 0.96, so a short last row keeps
                // full-row cell widths and leaves the rest of the row empty.
                ll.setWeightSum(6 * 0.16f);
                content.addView(ll);
            }
            //create a new column within the horizontal row

            LinearLayout verticalRow = new LinearLayout(getActivity());
            verticalRow.setLayoutParams(new TableRow.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, (float) 0.16));
            verticalRow.setOrientation(LinearLayout.VERTICAL);
            verticalRow.setBackgroundColor(Color.parseColor("#ffffff"));
            ll.addView(verticalRow);
            currentChapter = i + 1;
            String currentChapterStr = String.valueOf(currentChapter);
            // The preselected chapter is highlighted and stored in currentlySelected so the first
            // touch can clear it.
            if (mSelected.equalsIgnoreCase(currentChapterStr)) {
                //new selected view
                verticalRow.setBackgroundResource(R.drawable.selector_rounded_rect_selected);
                verticalRow.setTag("selected");
                currentlySelected.setObject(verticalRow);
            }

            //create a text view within the column
            TextView chapterText = new TextView(getActivity());
            // Weight 3 with zero height lets the text, the column's only child, fill the column
            // vertically.
            TableRow.LayoutParams llp = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (float) 3);
            chapterText.setLayoutParams(llp);
            chapterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.Font_Bible_Large));
            chapterText.setText(currentChapterStr);
            chapterText.setGravity(Gravity.CENTER);
            chapterText.setTextColor(Color.parseColor("#000000"));
            verticalRow.addView(chapterText);
        }

        setTitle( getString( R.string.bible_chapter_number ) );

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utilities.HideKeyboard(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables touch handling after a commit, for example when returning from the verse
        // screen.
        bListenForTouches = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is optional; without it, selections made when "from" is not 2 are not
        // reported.
        if (context instanceof CommunicationCallBack) {
            mCommunication = (CommunicationCallBack) context;
        }
    }

}
