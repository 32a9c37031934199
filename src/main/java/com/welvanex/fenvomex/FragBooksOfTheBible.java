/*
 * Shows the listed books of the Bible as a grid six cells wide, each cell a two-letter
 * abbreviation over the full name, and lets the user choose one by sliding a finger across it.
 * onCreate reads a caller code and the preselected book from the arguments. onCreateView fills the
 * grid from a BooksOfTheBible query and installs a LinearLayout whose dispatchTouchEvent tracks
 * the cell under the finger. On release, caller codes 1 and 2 push a FragBookChapter for the
 * chosen book, passing on the selected chapter and verse arguments; any other code sends the book
 * name to the host's CommunicationCallBack and pops this fragment.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.welvanex.bible_memory.view_controllers.FragBookChapter;
import com.welvanex.fragment_stack.BottomNavigationController;

import java.util.HashMap;

public class FragBooksOfTheBible extends STFragment
{
    /**
     * Caller code from the from argument, 0 when absent; 1 and 2 lead to chapter selection, any
     * other value returns the book directly.
     */
    private int                 mCalledFrom;
    private CommunicationCallBack mCommunicationCallBack;
    /**
     * Book to highlight initially; overwritten with the chosen name on release. It stays null when
     * no arguments were passed.
     */
    private String mSelected;
    private  int mIndex= -1;
    /**
     * True from onResume until a release; while false the grid refuses all touches.
     */
    private boolean bListenForTouches;

    @Override
    public void onCreate( Bundle savedInstanceState )
        {
            super.onCreate( savedInstanceState );
            if ( getArguments() != null )
                {
                    mCalledFrom = getArguments().getInt("from", 0);
                    mSelected = getArguments().getString("selected", "");
                }
            setScreenTitle( getString( R.string.books_of_bible_title ) );
        }

    @Override
    public View onCreateView( LayoutInflater inflater, final ViewGroup parentView,
                              Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.frag_books_of_the_bible, parentView, false );

        final TextView textView = (TextView) view.findViewById(R.id.tvPreview);


        // objLast is the cell highlighted by the drag and objSelected the preselected cell;
        // holders let the anonymous layout reassign them.
        final ObjectHolder<LinearLayout> objLast = new ObjectHolder<>();
        final ObjectHolder<LinearLayout> objSelected = new ObjectHolder<>();
        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.main_layout);
        LinearLayout subLayout = new LinearLayout(getActivity()) {


            // Highlights the book under the finger; on release opens its chapters or reports the book
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (!bListenForTouches)
                    return false;

                // Events outside the grid's rows and cells change nothing but are still consumed.
                int X = Math.round(ev.getX());
                int Y = Math.round(ev.getY());
                // The preselected highlight is cleared on the first touch so only the dragged cell
                // stays marked.
                if (objSelected.getObject() != null) {
                     (objSelected.getObject()).setBackgroundResource(R.drawable.selector_rounded_rect_normal);
                     objSelected.setObject(null);
                }

                for (int n = 0; n < getChildCount(); n++) {
                    LinearLayout linearLayout = (LinearLayout) getChildAt(n);
                    LinearLayout cellLast = objLast.getObject();
                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                        LinearLayout cell = (LinearLayout) linearLayout.getChildAt(i);
                        // The hit test adds the row's top to the cell's vertical bounds because
                        // cell positions are relative to their row; the current highlight is
                        // skipped.
                        if ((cell != objLast.getObject())
                                && (X > cell.getLeft()) && (X < cell.getRight())
                                && (Y > (linearLayout.getTop() + cell.getTop()))
                                && (Y < (linearLayout.getTop() + cell.getBottom()))) {
                            if (cellLast!= null)
                              cellLast.setBackgroundResource(R.drawable.selector_rounded_rect_normal);
                            objLast.setObject(cell);
                            cell.setBackgroundResource(R.drawable.selector_rounded_rect_selected);
                            // Child 1 is the full book name and child 0 the abbreviation, so the
                            // preview shows the full name.
                            TextView tvBook = (TextView)cell.getChildAt(1);
                            CharSequence book = tvBook.getText();
                            textView.setText(book);
                            return true;
                        }

                        // Action 1 is ACTION_UP. On release the chosen book is the last
                        // highlighted cell, not the point where the finger lifted.
                        if (ev.getAction() == 1) {

                            bListenForTouches = false;
                            LinearLayout viewLast = objLast.getObject();
                            // With no cell highlighted nothing is chosen, and since
                            // bListenForTouches is already false the grid ignores touches until
                            // the next onResume.
                            if ( viewLast == null ) {
                                return true;
                            }

                            TextView tv = (TextView)viewLast.getChildAt(1);
                            CharSequence bookName = tv.getText();
                            mSelected = bookName.toString();

                            if (( mCalledFrom == 2) || (mCalledFrom == 1 )) {

                                Fragment frag = new FragBookChapter();
                                Bundle bundle = new Bundle();
                                bundle.putString("Book", bookName.toString());
                                // Chapter and verse selections from this fragment's own arguments
                                // are forwarded so the chapter screen can preselect them.
                                bundle.putString("selected_chapter", getArguments().getString("selected_chapter"));
                                bundle.putString("selected_verse", getArguments().getString("selected_verse"));
                                // The caller code is passed on so the chapter screen can tell
                                // which flow it belongs to.
                                bundle.putInt("from", mCalledFrom);
                                frag.setArguments(bundle);
                                BottomNavigationController.getInstance().pushFragment(frag);
                            }

                            else
                            {

                                // The book name goes back through the callback under BookName,
                                // tagged with bookView booksOfBible.
                                if ( mCommunicationCallBack != null )
                                {
                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                    params.put("BookName", bookName.toString());
                                    params.put("bookView", "booksOfBible" );
                                    mCommunicationCallBack.onDataReceived(params);
                                }
                                BottomNavigationController.getInstance().popFragment();

                            }
                            return true;
                        }

                    }
                }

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

        // Only books flagged ShowInList appear, in DisplayIndex order; the cursor is closed after
        // the last cell is built.
        Cursor cur = DBAccess.getInstance( getActivity() ).GetCursorForQuery(
                "SELECT BookId, BookName FROM BooksOfTheBible WHERE ShowInList = 1 " +
                        "ORDER BY DisplayIndex" );
        int n = 0;
        LinearLayout horizontalLayout = null;

        while ( cur.moveToNext() ) {
            // A new row starts every six books, e.g. 14 books give rows of 6, 6 and 2.
            if (n % 6 == 0) {
                horizontalLayout = new LinearLayout(getActivity());
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                horizontalLayout.setLayoutParams(layoutParams);
                horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                subLayout.addView(horizontalLayout);
            }

            LinearLayout listItemLayout = new LinearLayout(getActivity());
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 0.16f);
            listItemLayout.setLayoutParams(layoutParams);
            listItemLayout.setOrientation(LinearLayout.VERTICAL);
            listItemLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            horizontalLayout.addView(listItemLayout);
            String item = cur.getString(cur.getColumnIndex("BookName"));

                // The null check covers a fragment created without arguments; the match ignores
                // case.
                if (mSelected != null && mSelected.equalsIgnoreCase(item)) {
                    listItemLayout.setBackgroundResource(R.drawable.selector_rounded_rect_selected);
                    listItemLayout.setTag("selected");
                     objSelected.setObject(listItemLayout);
                }


            TextView tvBookAbbrev = new TextView(getActivity());
            TableRow.LayoutParams layoutParams2 = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 3f);
            tvBookAbbrev.setLayoutParams(layoutParams2);

            tvBookAbbrev.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.Font_Bible_Large));
            // Spaces are removed before taking two characters, so "1 Kings" shows "1K"; a name
            // shorter than two characters once spaces are removed makes substring throw.
            tvBookAbbrev.setText(item.replace(" ", "").substring(0, 2));
            tvBookAbbrev.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            tvBookAbbrev.setTextColor(Color.parseColor("#000000"));

            TextView tvBookName = new TextView(getActivity());
            // Weights 3 and 1.7 split the cell height between abbreviation and name, about 64% and
            // 36%.
            TableRow.LayoutParams layoutParams3 = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.7f);
            tvBookName.setLayoutParams(layoutParams3);
            tvBookName.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.Font_Bible_Small));
            tvBookName.setText(item);
            tvBookName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            // Long names stay on one line and end in an ellipsis.
            tvBookName.setSingleLine(true);
            tvBookName.setEllipsize(TextUtils.TruncateAt.END);
            tvBookName.setTextColor(Color.parseColor("#000000"));
            // Adding the abbreviation first puts the full name at child 1, which the touch handler
            // reads.
            listItemLayout.addView(tvBookAbbrev);
            listItemLayout.addView(tvBookName);
            n++;
        }

                cur.close();



        return view;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
        Utilities.HideKeyboard( getActivity() );
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Touches are re-enabled on every resume, including after coming back from the chapter
        // screen.
        bListenForTouches = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement CommunicationCallBack; otherwise this cast throws
        // ClassCastException during attach.
        mCommunicationCallBack = (CommunicationCallBack) context;
    }
}
