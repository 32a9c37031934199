package com.welvanex.fenvomex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.DbHandlerTask;
import com.welvanex.RecyclerItemClickListener;
import com.welvanex.SyncWorker;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.bible_memory.view_controllers.BibleNotesFragment;
import com.welvanex.bible_memory.view_controllers.BibleTagVersesFragment;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.fragment_stack.BottomNavigationController;

/**
 * Fragment screen that acts as the click listener for the note icon and as the item-click listener
 * for the tag list.
 */
public class FragFlashCard extends STFragment implements View.OnClickListener, RecyclerItemClickListener {

    /**
     * Position of the shown verse in rsCollectionVerses. nextVerse and previousVerse keep it
     * between 0 and recordCount-1, and onSaveInstanceState saves it so it survives recreation.
     */
    int iVerseIndex;
    /**
     * Written by the background work in loadNotesAndTags. It is -1 when the verse has no non-empty
     * note, and otherwise the RefVerse of the first note row. The note icon is hidden on -1, and
     * onClick passes the value to the notes screen as the verse number.
     */
    private int noteVerseNum;

    View rootLayout;

    /**
     * Face and back of the card. The "2" views are overlay copies used only by the vertical swipe
     * animations: they are shown when the animation starts and hidden when it ends.
     */
    View cardReference;
    View cardVerse;
    View cardReference2;
    View cardVerse2;

    TextView tvReference;
    TextView tvReference2;
    TextView tvVerseText;
    TextView tvVerseText2;

    private ImageView ivNote;
    private RecyclerView rvTags;

    private Button cmdIGotIt;
    private Button cmdIGotIt2;

    private Spinner spReviewBucket;
    private TagsAdapter mTagsAdapter;
    public FragmentActivity context;
    String sCollectionGuid;
    private Dialog dlgReviewFrequency;
    /**
     * Set only when this fragment hid frameLeft, so onDestroy restores only a panel it hid itself.
     */
    boolean bLeftPanelHidden = false;
    /**
     * Set true when the collection argument is "review".
     */
    boolean bReviewing = false;
    /**
     * Multiplier on the per-passage points earned by a counted review.
     */
    public final int ciPointsFlashCardReview = 2;
    /**
     * Every card, spinner and note lookup reads its row from here by iVerseIndex.
     */
    Recordset rsCollectionVerses;
    /**
     * setSpinnerForVerse and the unlicensed branch clear this flag just before a programmatic
     * setSelection. The next onItemSelected consumes the flag, restores it to true and returns
     * without saving.
     */
    private boolean bListenForBucketChanges = true; // Used to prevent tripping an event to change the review frequency of a verse when the screen is loading up.
    private boolean bShowIllustrations = true;


    /**
     * Tag rows for the current verse, read by TagsAdapter and onItemClick. It stays null until the
     * first loadNotesAndTags finishes, and getItemCount reports 0 while it is null.
     */
    private Recordset rs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the listeners, dialogs and database calls created below all use
        // it later.
        context = getActivity();
        setScreenTitle("");

        bShowIllustrations = Preferences.getBoolean("ShowIllustrations", true);

        // Unlicensed users get this fragment popped straight away, plus an upgrade dialog whose
        // dismissal pops again. There is no return here, so the rest of onCreateView still runs.
        if (!Utilities.isLicensed(context)) {
            BottomNavigationController.getInstance().popFragment();

            new AlertStacked(context)
                    .setTitle(R.string.flashcard_upgrade)
                    .setMessage(R.string.flashcard_upgrade_msg)
                    .setPositiveButton(R.string.flashcard_upgrade_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utilities.transact(new FragSubscriptionUpgrade());
                        }
                    })
                    .setNeutralButton(R.string.flashcard_upgrade_no, null)
                    .setCancelable(true)
                    .show()
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            BottomNavigationController.getInstance().popFragment();
                        }
                    });
        }

        // Hides the activity's left panel while the cards are shown and records that it did so.
        FrameLayout FrameLeft = getActivity().findViewById(R.id.frameLeft);
        if (FrameLeft != null && FrameLeft.getVisibility() == View.VISIBLE) {
            FrameLeft.setVisibility(View.GONE);
            bLeftPanelHidden = true;
        }

        View rootview = inflater.inflate(R.layout.frag_flash_card, container, false);

        // The arguments must hold "collectionGuid", because equals is called on it directly below.
        sCollectionGuid = getArguments().getString("collectionGuid");

        // A saved index takes precedence over the argument, so recreation keeps the current card.
        if (savedInstanceState != null) {
            iVerseIndex = savedInstanceState.getInt("iVerseIndex");
        }else {
            iVerseIndex = getArguments().getInt("iVerseIndex");
        }

        // "review" uses the cached review list and "Master" loads all of the user's verses. Any
        // other value is treated as a category guid.
        if (sCollectionGuid.equals("review")) {
            bReviewing = true;
            rsCollectionVerses = ScriptureBrain.getInstance(getActivity()).getCachedReviewList();
        } else if (sCollectionGuid.equals("Master")) {
            rsCollectionVerses = ScriptureBrain.getInstance(context).loadAllUserVerses();
        }else {
            rsCollectionVerses = ScriptureBrain.getInstance(context).loadVersesInCategory(sCollectionGuid);
        }

        rootLayout  = rootview.findViewById(R.id.main_activity_root);

        cardReference = rootview.findViewById(R.id.main_activity_card_face);
        cardVerse = rootview.findViewById(R.id.main_activity_card_back);

        cardReference2 = rootview.findViewById(R.id.main_activity_card_face2);
        cardVerse2 = rootview.findViewById(R.id.main_activity_card_back2);

        tvReference = rootview.findViewById(R.id.tvReference);
        tvReference2 = rootview.findViewById(R.id.tvReference2);

        tvVerseText = rootview.findViewById(R.id.tvVerseText);
        tvVerseText2 = rootview.findViewById(R.id.tvVerseText2);

        // Restores the back side if it was showing when state was saved. The verse text is set
        // here because onResume only fills in the reference text.
        if (savedInstanceState != null && savedInstanceState.getBoolean("cardVerseVisible")) {
            tvVerseText.setText(rsCollectionVerses.getRow(iVerseIndex).getData("VerseText"));
            cardVerse.setVisibility(View.VISIBLE);
            cardReference.setVisibility(View.GONE);
        }

        RelativeLayout rlContainer = rootview.findViewById(R.id.rlcontainer);
        // Asks the parent views not to intercept touch events, so the swipe gestures reach the
        // card listeners.
        rlContainer.requestDisallowInterceptTouchEvent(true);


        // Face gestures: swiping right slides in the previous verse's text, swiping left flips to
        // this verse's text, and swiping up or down changes the verse with a vertical slide.
        cardReference.setOnTouchListener(new OnSwipeTouchListener(context){
            @Override
            public void onSwipeRight(){
                slideToPreviousVerseText();
            }
            @Override
            public void onSwipeLeft(){
                // The text is set before flipping so the back shows the verse that is current now.
                tvVerseText.setText(rsCollectionVerses.getRow(iVerseIndex).getData("VerseText"));
                flipCard();
            }
            @Override
            public void onSwipeTop(){
                // nextVerse runs first so the overlay reads the new index. The real face slides up
                // out of view, from 0 to minus its height, while the overlay slides in from below.
                nextVerse();

                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, cardReference.getHeight()*-1);
                anim.setDuration(150);
                cardReference.startAnimation(anim);

                tvReference2.setText(rsCollectionVerses.getRow(iVerseIndex).getData("Reference") + " " +
                        rsCollectionVerses.getRow(iVerseIndex).getData("abbreviation"));

                TranslateAnimation anim2 = new TranslateAnimation(0, 0, cardReference.getHeight(), 0);
                anim2.setDuration(150);
                anim2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        cardReference2.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cardReference2.setVisibility(View.GONE);
                        // The text is copied only at the end, so the outgoing card keeps the old
                        // reference during the 150 ms slide. Without fillAfter the card snaps back
                        // into place already showing the new text.
                        tvReference.setText(tvReference2.getText());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // not needed
                    }
                });
                cardReference2.startAnimation(anim2);
            }
            @Override
            public void onSwipeBottom(){
                // Mirror of the upward swipe: the face slides down and the overlay enters from
                // above, from minus the height to 0.
                previousVerse();

                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, cardReference.getHeight());
                anim.setDuration(150);
                cardReference.startAnimation(anim);

                tvReference2.setText(rsCollectionVerses.getRow(iVerseIndex).getData("Reference") + " " +
                        rsCollectionVerses.getRow(iVerseIndex).getData("abbreviation"));

                TranslateAnimation anim2 = new TranslateAnimation(0, 0, cardReference.getHeight()*-1, 0);
                anim2.setDuration(150);
                anim2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        cardReference2.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cardReference2.setVisibility(View.GONE);
                        tvReference.setText(tvReference2.getText());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // not needed
                    }
                });
                cardReference2.startAnimation(anim2);
            }
        });

        // Back gestures: swiping right flips back to this verse's reference, and swiping left
        // slides to the next verse's face.
        cardVerse.setOnTouchListener(new OnSwipeTouchListener(context){
            @Override
            public void onSwipeRight(){
                tvReference.setText(rsCollectionVerses.getRow(iVerseIndex).getData("Reference") + " " +
                        rsCollectionVerses.getRow(iVerseIndex).getData("abbreviation"));
                flipCard();
            }
            @Override
            public void onSwipeLeft(){
                slideToNextReference();
            }
            @Override
            public void onSwipeTop(){
                // Same overlay sequence as the face's upward swipe, but it carries the verse text.
                nextVerse();
                cmdIGotIt.setVisibility(View.VISIBLE);

                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, cardVerse.getHeight()*-1);
                anim.setDuration(150);
                cardVerse.startAnimation(anim);

                tvVerseText2.setText(rsCollectionVerses.getRow(iVerseIndex).getData("VerseText"));

                TranslateAnimation anim2 = new TranslateAnimation(0, 0, cardReference.getHeight(), 0);
                anim2.setDuration(150);
                anim2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        cardVerse2.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cardVerse2.setVisibility(View.GONE);
                        tvVerseText.setText(tvVerseText2.getText());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // not needed
                    }
                });
                cardVerse2.startAnimation(anim2);
            }
            @Override
            public void onSwipeBottom(){
                previousVerse();
                cmdIGotIt.setVisibility(View.VISIBLE);

                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, cardVerse.getHeight());
                anim.setDuration(150);
                cardVerse.startAnimation(anim);

                tvVerseText2.setText(rsCollectionVerses.getRow(iVerseIndex).getData("VerseText"));

                TranslateAnimation anim2 = new TranslateAnimation(0, 0, cardReference.getHeight()*-1, 0);
                anim2.setDuration(150);
                anim2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        cardVerse2.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cardVerse2.setVisibility(View.GONE);
                        tvVerseText.setText(tvVerseText2.getText());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // not needed
                    }
                });
                cardVerse2.startAnimation(anim2);
            }
        });


        // The primary buttons and their "2" copies share behaviour, and each gets its own listener
        // instance.
        cmdIGotIt = rootview.findViewById(R.id.cmdIGotIt);
        cmdIGotIt2 = rootview.findViewById(R.id.cmdIGotIt2);
        cmdIGotIt.setOnClickListener(new cmdIGotItOnClick());
        cmdIGotIt2.setOnClickListener(new cmdIGotItOnClick());

        Button cmdDone = rootview.findViewById(R.id.cmdDone);
        Button cmdDone2 = rootview.findViewById(R.id.cmdDone2);
        cmdDone.setOnClickListener(new cmdDoneOnClick());
        cmdDone2.setOnClickListener(new cmdDoneOnClick());


        // The spinner is inflated into its own layout rather than into rootview.
        // onCreateOptionsMenu later uses its parent as an action view, and setHasOptionsMenu is
        // what makes that callback run.
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View reviewLayout = layoutInflater.inflate(R.layout.custom_spinner_actionbar, null);
        spReviewBucket = reviewLayout.findViewById(R.id.spReviewBucket);
        setHasOptionsMenu(true);

        // Only getView is overridden, so the closed spinner shows white text while dropdown rows,
        // built by getDropDownView, keep the layout's colour.
        ArrayAdapter<String> adapterReviewBucket = new ArrayAdapter<String>(context, R.layout.cell_spinner_simple, R.id.textView, getResources().getStringArray(R.array.review_bucket)) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = v.findViewById(R.id.textView);
                tv.setTextColor(Color.WHITE);
                return v;
            }
        };

        spReviewBucket.setAdapter(adapterReviewBucket);

        // The listener is attached from a posted Runnable, which runs after the current UI
        // message, once the adapter has been set.
        spReviewBucket.post(new Runnable() {
            @Override
            public void run() {
                spReviewBucket.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        int bucketIndex;

                        // Swallows the selection event caused by a programmatic setSelection so it
                        // is not saved as a user choice.
                        if (!bListenForBucketChanges) {
                            bListenForBucketChanges = true;
                            return;
                        }
                        // Reloads the verse from storage by its guid. Only a memorized verse ("1")
                        // has a review bucket to change.
                        MemoryVerse mv = new MemoryVerse(context, rsCollectionVerses.getRow(iVerseIndex).getData("MemoryVerseGuid"));
                        if (!mv.Memorized.equals("1")) {
                            return;
                        }
                        String sBucket = mv.CurrentBucket.toString();

                        // Exit right here if no review bucket for this verse.
                        if (sBucket.equals(""))
                            return;

                        // Spinner position 0 means "not memorized", so bucket indexes are shifted
                        // up by one: a bucketToIndex result of 2 is position 3. parseInt throws if
                        // the stored bucket is not numeric.
                        bucketIndex = Utilities.bucketToIndex(Integer.parseInt(sBucket)) + 1;

                        // An unlicensed user sees the upgrade prompt, and the spinner is put back
                        // on the stored bucket. The flag is cleared first so that revert is not
                        // saved.
                        if (!Utilities.isLicensed(context) ) {
                            dlgReviewFrequency = new AlertStacked(context)
                                    .setTitle(R.string.flashcard_upgrade)
                                    .setMessage(R.string.flashcard_upgrade_msg_2)
                                    .setPositiveButton(R.string.flashcard_upgrade_btn, new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Utilities.transact(new FragSubscriptionUpgrade());
                                        }
                                    })
                                    .setNeutralButton(R.string.flashcard_upgrade_no, null)
                                    .setCancelable(true)
                                    .show();
                            bListenForBucketChanges = false;
                            spReviewBucket.setSelection(bucketIndex);
                            return;
                        }
                        else{
                            setReviewBucket(position, mv);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // After setSpinnerForVerse, a computed position of 0 equals the spinner's default,
                // so no selection event may come to consume the flag. Forcing it true keeps the
                // user's next real pick from being ignored.
                setSpinnerForVerse();
                if (spReviewBucket.getVisibility() == View.VISIBLE) {
                    int iCurrentBucket = Utilities.bucketToIndex(rsCollectionVerses.getRow(iVerseIndex).getData("currentBucket")) + 1;
                    if (iCurrentBucket == 0) {
                        bListenForBucketChanges = true;
                    }
                }
            }
        });

        // Tapping the note icon goes to onClick(View) below.
        ivNote = rootview.findViewById(R.id.iv_note);
        ivNote.setOnClickListener(this);

        // The tag list shows the rows in rs, and taps are routed to onItemClick through the
        // adapter's listener.
        rvTags = rootview.findViewById(R.id.rv_tags);
        rvTags.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        rvTags.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        mTagsAdapter = new TagsAdapter();
        mTagsAdapter.setItemClickListener(this);
        rvTags.setAdapter(mTagsAdapter);

        return rootview;
    }


    /**
     * Adds one action item that is always shown, using the spinner's parent as its view, which
     * puts the review-frequency spinner in the action bar. spReviewBucket must already exist, so
     * onCreateView has to run first.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, 10, Menu.NONE, R.string.collection_change_review_freq)
                .setActionView((View) spReviewBucket.getParent())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Position 0 un-memorizes the verse: it clears the bucket, the max bucket and the next review
     * date. Any other position maps to a bucket string. Bucket "-1" gets no scheduled review, and
     * any other bucket gets a date computed from LastMemorizedOn. The saved values are then
     * patched into the row, and a local broadcast carries the new bucket.
     */
    private void setReviewBucket(int position, MemoryVerse mv) {
        if (position == 0) {
            mv.Memorized = "0";
            mv.NextReviewOn = null;
            mv.CurrentBucket = "0";
            mv.MaxBucket = "0";
            mv.save();
            rsCollectionVerses.replaceObjectInColumnAtRow(iVerseIndex, "Memorized", mv.Memorized.toString());
            rsCollectionVerses.replaceObjectInColumnAtRow(iVerseIndex, "MaxBucket", mv.MaxBucket.toString());
        } else { // Change review frequency.
            mv.CurrentBucket = Utilities.indexToBucketAsString(position);
            if (mv.CurrentBucket.equals("-1")) {
                mv.NextReviewOn = null;
            } else {
                mv.NextReviewOn = Utilities.nextReviewDateForBucket(mv.CurrentBucket, mv.LastMemorizedOn);
            }
            mv.save();
            rsCollectionVerses.replaceObjectInColumnAtRow(iVerseIndex, "currentBucket", mv.CurrentBucket.toString());
            rsCollectionVerses.replaceObjectInColumnAtRow(iVerseIndex, "nextReviewOn", mv.NextReviewOn == null ? null : mv.NextReviewOn.toString());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ReviewBucketChanged").putExtra("currentBucket", mv.CurrentBucket));
    }

    private void slideToNextReference() {
        nextVerse();
        cmdIGotIt.setVisibility(View.VISIBLE);
        TranslateAnimation anim = new TranslateAnimation(0, (cardVerse.getWidth()*-1), 0, 0);
        anim.setDuration(150);
        cardVerse.startAnimation(anim);

        tvReference.setText(rsCollectionVerses.getRow(iVerseIndex).getData("Reference") + " " +
                rsCollectionVerses.getRow(iVerseIndex).getData("abbreviation"));

        cardReference.setVisibility(View.VISIBLE);
        TranslateAnimation anim2 = new TranslateAnimation(cardReference.getWidth(), 0, 0, 0);
        anim2.setDuration(150);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cardVerse.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
        });
        cardReference.startAnimation(anim2);
    }


    /**
     * Mirror of slideToNextReference: it steps back one verse and slides the face off to the right
     * while the back enters from the left with that verse's text. The back is shown when the slide
     * starts and the face is hidden when it ends.
     */
    private void slideToPreviousVerseText() {
        previousVerse();
        cmdIGotIt.setVisibility(View.VISIBLE);
        TranslateAnimation anim = new TranslateAnimation(0, cardReference.getWidth(), 0, 0);
        anim.setDuration(150);
        cardReference.startAnimation(anim);

        tvVerseText.setText(rsCollectionVerses.getRow(iVerseIndex).getData("VerseText"));

        TranslateAnimation anim2 = new TranslateAnimation((cardReference.getWidth()*-1), 0, 0, 0);
        anim2.setDuration(150);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                cardVerse.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cardReference.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
        });
        cardVerse.startAnimation(anim2);
    }


    /**
     * Wraps forward: with 3 rows, index 2 becomes 0. It then refreshes the spinner, notes and tags
     * for the new verse.
     */
    private void nextVerse() {
        if (iVerseIndex < rsCollectionVerses.recordCount - 1)
            iVerseIndex ++;
        else
            iVerseIndex = 0;

        setSpinnerForVerse();
    }


    /**
     * Wraps backward: with 3 rows, index 0 becomes 2.
     */
    private void previousVerse() {
        if (iVerseIndex > 0)
            iVerseIndex --;
        else
            iVerseIndex = rsCollectionVerses.recordCount-1;

        setSpinnerForVerse();
    }


    /**
     * Example: a currentBucket whose index is 1 gives position 2. If the spinner is already at 2,
     * setSelection is skipped and the flag stays armed, since no event would come to consume it.
     * Every call ends by reloading notes and tags, so each index change refreshes them.
     */
    private void setSpinnerForVerse() {
        // Load the review frequency spinner for this verse.
        if (rsCollectionVerses.getRow(iVerseIndex).getData("memorized").equals("1")) {
            spReviewBucket.setVisibility(View.VISIBLE);
            int iBucketIndex = Utilities.bucketToIndex(rsCollectionVerses.getRow(iVerseIndex).getData("currentBucket")) + 1;
            if (spReviewBucket.getSelectedItemPosition() != iBucketIndex) {
                bListenForBucketChanges = false;
                spReviewBucket.setSelection(iBucketIndex);
            }
        } else {
            spReviewBucket.setVisibility(View.GONE);
        }

        loadNotesAndTags();
    }


    /**
     * The flip runs from face to back, and is reversed when the face is already gone so it turns
     * back to the face. It is played on the root layout that holds both cards.
     */
    private void flipCard() {
        cmdIGotIt.setVisibility(View.VISIBLE);
        AnimationFlip flip = new AnimationFlip(cardReference, cardVerse);
        if (cardReference.getVisibility() == View.GONE) {
            flip.reverse();
        }
        rootLayout.startAnimation(flip);
    }


    /**
     * Saves the index and which side is up for onCreateView. The null check covers the case where
     * the view was never created.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("iVerseIndex", iVerseIndex);
        outState.putBoolean("cardVerseVisible", cardVerse != null && cardVerse.getVisibility() == View.VISIBLE);
    }


    @Override
    public void onStop(){
        super.onStop();
    }


    /**
     * Shows the left panel again only if onCreateView hid it.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();

        if (bLeftPanelHidden)
            getActivity().findViewById(R.id.frameLeft).setVisibility(View.VISIBLE);
    }


    /**
     * Fills in the face reference for the current index, which also covers a freshly created view,
     * and loads notes and tags. An empty collection shows a toast and schedules a pop of this
     * screen 100 ms later instead of popping inside onResume.
     */
    @Override
    public void onResume(){
        super.onResume();
        if (rsCollectionVerses.recordCount > 0){
            tvReference.setText(rsCollectionVerses.getRow(iVerseIndex).getData("Reference") + " " +
                    rsCollectionVerses.getRow(iVerseIndex).getData("abbreviation"));
            loadNotesAndTags();
        }
        else {
            Toast.makeText(context, getString(R.string.flashcard_empty_error), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BottomNavigationController.getInstance().popFragment();
                }
            }, 100);
        }
    }

    /**
     * The book name is read on the calling thread. The background step resolves the book's BookId
     * from its name and then queries the non-deleted tags and the non-empty notes for this user's
     * chapter and verse. Only RefVerseStart is matched, so a passage of several verses finds the
     * tags and notes of its first verse only.
     */
    private void loadNotesAndTags() {
        final String strBook = rsCollectionVerses.getRow(iVerseIndex).getData("RefBook");

        new DbHandlerTask<>(new DbHandlerTask.CallBacks<Void>() {
            private Recordset rsTags;

            @Override
            public Void doInBackGround() {
                Recordset rs;
                String sBookIndex;

                // Get notes and tags..
                sBookIndex = Query
                        .SELECT("BookId")
                        .FROM("BooksOfTheBible")
                        .WHERE("BookName", strBook)
                        .ExecuteString(context);

                rs = Query
                        .SELECT("bt.TagName, bt.TagColor, bt.BibleTagGuid")
                        .FROM("BibleTagsXVerses btx LEFT JOIN BibleTags bt ON btx.BibleTagGuid = bt.BibleTagGuid")
                        .WHERE("btx.UserName", Utilities.getUserName(context))
                        .AND("btx.RefChapter", String.valueOf(rsCollectionVerses.getRow(iVerseIndex).getData("RefChapter")))
                        .AND("btx.RefVerse", String.valueOf(rsCollectionVerses.getRow(iVerseIndex).getData("RefVerseStart")))
                        .AND("btx.RefBookIndex", sBookIndex)
                        .AND("btx.Deleted <> 1")
                        .ORDERBY("btx.Deleted")
                        .ExecuteRecordset(context);

                // Keep the tag rows for publishing on the main thread; the local variable is
                // reused for the note query below.
                rsTags = rs;

                rs = Query
                        .SELECT("BibleNoteGuid,RefBookIndex,RefChapter,RefVerse,NoteText")
                        .FROM("BibleNotes")
                        .WHERE("UserName", Utilities.getUserName(context))
                        .AND("RefChapter", String.valueOf(rsCollectionVerses.getRow(iVerseIndex).getData("RefChapter")))
                        .AND("RefVerse", String.valueOf(rsCollectionVerses.getRow(iVerseIndex).getData("RefVerseStart")))
                        .AND("RefBookIndex",sBookIndex)
                        .AND("NoteText <> ''")
                        .ExecuteRecordset(context);

                // When the first note row has a null RefVerse, noteVerseNum keeps its earlier
                // value.
                if (rs.recordCount > 0){
                    if(rs.getRow(0).getData("RefVerse") != null) {
                        noteVerseNum = Integer.parseInt(rs.getRow(0).getData("RefVerse") == null ? "0" : rs.getRow(0).getData("RefVerse"));
                    }
                }else{
                    noteVerseNum = -1;
                }

                return null;
            }

            // Runs after the background step. It sets the note icon, then publishes the tag rows
            // into the field rs in one assignment, so the adapter never sees half-loaded data.
            @Override
            public void onResultReceived(Void result) {
                if (noteVerseNum != -1){
                    ivNote.setImageResource(R.drawable.ic_note_red_filled);
                    ivNote.setVisibility(View.VISIBLE);
                }else{
                    ivNote.setVisibility(View.GONE);
                }

                FragFlashCard.this.rs = rsTags;
                // No local rs exists in this callback, so this refers to the field that was just
                // assigned.
                if (rs.recordCount > 0){
                    rvTags.setVisibility(View.VISIBLE);
                }else{
                    rvTags.setVisibility(View.GONE);
                }
                mTagsAdapter.notifyDataSetChanged();
            }
        }).execute();
    }

    /**
     * Converts the stored book name to Versification's form. "III " is replaced before "II " and
     * "I ", otherwise "III John" would become "I2 John". "Psalms" becomes "Psalm". A book index of
     * -1 means the name was not recognised, and then nothing opens.
     */
    @Override
    public void onClick(View v) {
        String strBook = rsCollectionVerses.getRow(iVerseIndex).getData("refBook").replace("III ", "3 ").replace("II ", "2 ").replace("I ", "1 ").replace("Psalms", "Psalm");
        int iBookIndex = Versification.getInstance().getBibleBookIndex(strBook);

        if (iBookIndex != -1) {
            Versification.VerseReference verseRef = new Versification.VerseReference(Versification.getInstance().getCurrentBibleTranslationId(), iBookIndex, Integer.parseInt(rsCollectionVerses.getRow(iVerseIndex).getData("refChapter")), noteVerseNum, 0);
            BottomNavigationController.getInstance().pushFragment(BibleNotesFragment.newInstance(verseRef));
        }
    }

    /**
     * The position indexes rs. Rows from the LEFT JOIN that have no matching tag carry a null guid
     * and are ignored.
     */
    @Override
    public void onItemClick(View view, int position, int itemId) {
        Record r = rs.getRow(position);
        if (r.getData("BibleTagGuid") != null){
            BottomNavigationController.getInstance().pushFragment(BibleTagVersesFragment.newInstance(r.getData("BibleTagGuid")));
        }
    }


    /**
     * Reads the fragment's rs directly, so it shows whatever loadNotesAndTags last published once
     * notifyDataSetChanged is called.
     */
    class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.TagViewHolder>{

        private RecyclerItemClickListener mClickListener;

        @NonNull
        @Override
        public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bible_tag, parent, false);
            return new TagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TagViewHolder holder, int position) {
            // Binds the tag row at this position.
            holder.setData(rs.getRow(position));
        }

        @Override
        public int getItemCount() {
            if (rs == null){
                return 0;
            }
            return rs.recordCount;
        }

        public void setItemClickListener(RecyclerItemClickListener mClickListener) {
            this.mClickListener = mClickListener;
        }

        /**
         * Hides the verse count, the selection mark and the edit icon of the shared tag cell,
         * leaving only the title and the tag icon.
         */
        class TagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            private TextView txtTitle, txtVerseCount;
            private ImageView imgForward, imgEdit, imgSelected, imgTag;

            public TagViewHolder(@NonNull View itemView) {
                super(itemView);
                txtTitle = itemView.findViewById(R.id.txt_title);
                itemView.findViewById(R.id.txt_verse_count).setVisibility(View.GONE);
                itemView.findViewById(R.id.img_selected).setVisibility(View.GONE);
                itemView.findViewById(R.id.img_edit).setVisibility(View.GONE);
                imgTag = itemView.findViewById(R.id.img_tag);

                itemView.setOnClickListener(this);
            }

            /**
             * A TagColor is parsed with Color.parseColor, which throws IllegalArgumentException on
             * an unknown format. A null colour leaves whatever tint the drawable already had.
             */
            public void setData(Record r){
                txtTitle.setText(r.getData("tagname"));

                //Tint TagColor
                Drawable drawable = imgTag.getDrawable();
                String sTagColor = r.getData("TagColor");
                if (sTagColor != null) {
                    DrawableCompat.setTint(drawable, Color.parseColor(sTagColor));
                }
            }

            @Override
            public void onClick(View view) {
                // Passes the adapter position to the listener set through setItemClickListener,
                // and the fragment uses it as the row index in rs.
                mClickListener.onItemClick(view, this.getAdapterPosition(), 0);
            }
        }

    }

    /**
     * A verse that is not memorized gets an explanation dialog and nothing else. Otherwise the
     * badge is given on every tap, while the review is recorded and points are awarded only if an
     * hour or more has passed since LastMemorizedOn.
     */
    public class cmdIGotItOnClick implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if (!rsCollectionVerses.getRow(iVerseIndex).getData("Memorized").equals("1")) {
                new AlertStacked(context)
                        .setTitle(R.string.flashcard_not_memorized)
                        .setMessage(R.string.flashcard_not_memorized_msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            RewardsSystemMethods.giveBadge("Flash Cards", context);

            int iHoursSinceLastReviewed = Utilities.hoursBetween(rsCollectionVerses.getRow(iVerseIndex).getData("LastMemorizedOn"), Utilities.getDateTime());
            if (iHoursSinceLastReviewed >= 1) {  // Do not recalculate points in less than 1 hour.
                MemoryVerse mv = new MemoryVerse(context, rsCollectionVerses.getRow(iVerseIndex).getData("MemoryVerseGuid"));

                // Despite its name, iChaptersInVerse counts verses: a passage from 16 to 18 gives
                // 3.
                int iChaptersInVerse = Integer.parseInt(mv.RefVerseEnd.toString()) - Integer.parseInt(mv.RefVerseStart.toString()) + 1;  // Number of verses in the passage.
                int iWordCount = mv.VerseText.length() / 5;  // Assume average word length of 5 characters.
                int iPointsForReview;

                // Example: 3 verses and 100 characters give 20 estimated words, so the review
                // earns 3, and 3 × 2 = 6 points are given.
                if (iWordCount < iChaptersInVerse)  // Fewer words than verses earns a single point.
                    iPointsForReview = 1;
                else
                    iPointsForReview = iChaptersInVerse;

                // Setting LastMemorizedOn to now also restarts the one-hour window. The next
                // review date is computed from the current bucket. Patching the row means a second
                // tap within the hour sees the new time and awards nothing.
                mv.LastMemorizedOn = Utilities.getDateTime();
                mv.SuccessCount = Integer.toString(Integer.parseInt(mv.SuccessCount.toString()) + 1);
                mv.NextReviewOn = Utilities.nextReviewDateForBucket(mv.CurrentBucket, mv.LastMemorizedOn);
                mv.save();

                rsCollectionVerses.replaceObjectInColumnAtRow(iVerseIndex, "LastMemorizedOn", mv.LastMemorizedOn.toString());
                rsCollectionVerses.replaceObjectInColumnAtRow(iVerseIndex, "SuccessCount", mv.SuccessCount.toString());

                RewardsSystemMethods.givePoints(iPointsForReview * ciPointsFlashCardReview, context);

                // Starts a sync and runs the notification setup with the "REVIEW_COMPLETED" event
                // once the review is stored.
                SyncWorker.start(context);

                NotificationSetupHelper.handleNotificationSetup(context, "REVIEW_COMPLETED");
            }

            // The card moves on whether or not points were awarded: from the back it goes to the
            // next verse's face, and from the face it slides to the previous verse's text.
            if (cardVerse.getVisibility() == View.VISIBLE) {
                slideToNextReference();
            } else {
                slideToPreviousVerseText();
            }
        }
    }


    /**
     * Both Done buttons just pop this fragment.
     */
    public class cmdDoneOnClick implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            BottomNavigationController.getInstance().popFragment();
        }
    }
}
