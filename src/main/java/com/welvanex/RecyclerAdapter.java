/*
 * Renders one mixed list of ListModel rows, where each row's getType picks a holder for a folder,
 * verse, header, footer or upper-header row. onCreateViewHolder inflates a layout for that type,
 * and onBindViewHolder passes the row's model to the holder's setData. Clicks and long clicks on
 * folder and footer rows report view type 1 to the listeners set through the setters, and verse
 * rows report type 2. The constructor reads the user's MaxBucket once, and verse rows scale their
 * progress bar against it. The verse and collection lists are only stored and handed back; they
 * are never drawn.
 */
package com.welvanex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.fenvomex.Query;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.Record;
import com.welvanex.fenvomex.Utilities;

import java.util.ArrayList;
import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.BaseViewHolder> {
    private RecyclerItemClickListener mClickListener;
    private RecyclerItemLongClickListener mLongClickListener;
    private Context mContext;
    /**
     * Loaded once in the constructor and used as the denominator of the verse progress ratio; it
     * holds 0 when the query returns an empty value.
     */
    private int iMaxBucket;
    /**
     * The rows actually shown, indexed directly by adapter position; it starts empty, so
     * getItemCount is 0 until setItemsList is called.
     */
    private List<ListModel> mItemsList;
    /**
     * Written by both setCollections and setFolderList, so the two setters are interchangeable;
     * only getCollectionsList reads it.
     */
    private List<ListModel> mCollections;
    /**
     * Written by both setVerses and setVerseList; only getVersesList reads it.
     */
    private List<ListModel> mVerses;

    public RecyclerAdapter(Context context) {
        mContext = context;
        mItemsList = new ArrayList<>();
        // Reads the MaxBucket column of the UserRewards row for the current user name, as a
        // string.
        String temp = Query.SELECT("MaxBucket").FROM("UserRewards").WHERE("UserName", Utilities.getUserName(mContext)).ExecuteString(mContext);
        // TextUtils.isEmpty treats null and "" alike, so both become 0; any other non-numeric text
        // makes parseInt throw NumberFormatException here.
        iMaxBucket = Integer.parseInt(TextUtils.isEmpty(temp) ? "0" : temp);
    }

    public void setCollections(List<ListModel> collections) {
        mCollections = collections;
    }

    public void setVerses(List<ListModel> verses) {
        mVerses = verses;
    }

    /**
     * Footer and folder rows inflate the same cell_user_category layout and differ only in how
     * their holders fill it.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // view types: 1 folder, 2 verse, 3 header, 4 footer, 5 up header
        switch (viewType) {
            case 4:
                return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_user_category, parent, false));
            case 1:
                return new FolderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_user_category, parent, false));
            case 2:
                return new UnCategorizeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_memory_verse, parent, false));
            case 3:
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.text_view, parent, false));
            case 5:
                return new UpHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.up_header, parent, false));
            // Any type value outside 1 to 5 is drawn as a folder row.
            default:
                return new FolderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_user_category, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The position indexes mItemsList directly, so the list must not be changed without a
        // matching notify call, or bind can go out of range.
        holder.setData(mItemsList.get(position));
    }

    @Override
    public int getItemCount() {
        return mItemsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The model's type must match one of the cases in onCreateViewHolder; RecyclerView passes
        // this value back there to choose the holder.
        return mItemsList.get(position).getType();
    }

    public void setItemsList(List<ListModel> itemsList) {
        // The caller's list is stored by reference, so later edits to it show up only after the
        // caller notifies the adapter.
        mItemsList = itemsList;
        // Rebinds every visible row, because no finer change information is known.
        notifyDataSetChanged();
    }

    public void setVerseList(List<ListModel> verseList) {
        mVerses = verseList;
    }

    public void setFolderList(List<ListModel> folderList) {
        mCollections = folderList;
    }

    /**
     * Returns the live list backing the adapter, not a copy.
     */
    public List<ListModel> getItemsList() {
        return mItemsList;
    }

    public List<ListModel> getVersesList() {
        return mVerses;
    }

    public List<ListModel> getCollectionsList() {
        return mCollections;
    }

    public void setItemClickListener(RecyclerItemClickListener itemClickListener) {
        mClickListener = itemClickListener;
    }

    public void setItemLongClickListener(RecyclerItemLongClickListener itemLongClickListener) {
        mLongClickListener = itemLongClickListener;
    }

    /**
     * Expects the root of the text_view layout to be a TextView itself, because the constructor
     * casts the whole item view.
     */
    private class HeaderViewHolder extends BaseViewHolder {
        private TextView header;

        public HeaderViewHolder(View view) {
            super(view);
            header = (TextView) view;
        }

        @Override
        public void setData(ListModel model) {
            header.setText(model.getCategoryName());
        }
    }


    private class UpHeaderViewHolder extends BaseViewHolder {
        private TextView mTxtHeadTitle;
        private View mView;

        public UpHeaderViewHolder(View view) {
            super(view);
            mView = view;
            mTxtHeadTitle = view.findViewById(R.id.txt_header_title);
        }

        @Override
        public void setData(ListModel model) {
            mTxtHeadTitle.setText(model.getReference());
            // Both branches are needed because holders are reused: a row that was once selected
            // would otherwise keep the purple background when rebound to an unselected model.
            if (model.hasBackgroundChanged())
                mView.setBackgroundColor(mContext.getResources().getColor(R.color.purple));
            else
                mView.setBackground(null);
        }


    }


    /**
     * Draws one verse row in one of three states: review turned off, memorized with a review
     * schedule, or not memorized. It also shows the audio, drag and tag/note indicators.
     */
    private class UnCategorizeViewHolder extends BaseViewHolder implements View.OnLongClickListener, View.OnClickListener {
        private final ImageView mImgDrag;
        private TextView txtVerseReference;
        private TextView txtVerseText;
        private TextView txtTranslation;
        private TextView txtBullet;
        private TextView txtDaysUntilReview;
        private ImageView mImgCheck;
        private ImageView imgRecorded;
        private Button btnEdit;
        private LinearLayout mFrameLayout;
        private TextView txtReviewFrequency;
        private View vReviewProgress1;
        private View vReviewProgress2;


        /**
         * The listeners are attached once per holder, and getAdapterPosition resolves the current
         * row at click time, so recycling needs no rebinding of them.
         */
        public UnCategorizeViewHolder(View itemView) {
            super(itemView);
            txtVerseReference = itemView.findViewById(R.id.tvVerseReference);
            txtVerseText = itemView.findViewById(R.id.tvVerseText);
            txtTranslation = itemView.findViewById(R.id.tvTranslation);
            txtBullet = itemView.findViewById(R.id.tvBullet);
            txtDaysUntilReview = itemView.findViewById(R.id.tvDaysUntilReview);
            mImgCheck = itemView.findViewById(R.id.imgCheck);
            imgRecorded = itemView.findViewById(R.id.imgRecorded);
            txtReviewFrequency = itemView.findViewById(R.id.tvReviewFrequency);
            vReviewProgress1 = itemView.findViewById(R.id.vReviewProgress1);
            vReviewProgress2 = itemView.findViewById(R.id.vReviewProgress2);
            mImgDrag = itemView.findViewById(R.id.imageView2);
            btnEdit = itemView.findViewById(R.id.btnEdit);
            mFrameLayout = itemView.findViewById(R.id.ll);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

        }

        @Override
        public void setData(final ListModel model) {
            txtVerseReference.setText(model.getReference());
            txtVerseText.setText(model.getVerseText());
            txtTranslation.setText(model.getAbbreviation());
            // A current bucket of "-1" is checked first and wins over the memorized flag. The null
            // check covers only the bucket; getMemorized below is called without one.
            if (model.getCurrentBucket() != null && model.getCurrentBucket().equals("-1")) {
                txtDaysUntilReview.setText(mContext.getString(R.string.uncategorized_off));
                txtDaysUntilReview.setTextColor(Utilities.getColorRedSoft());
                txtDaysUntilReview.setVisibility(View.VISIBLE);
                txtBullet.setVisibility(View.GONE);
                mImgCheck.setImageResource(R.drawable.checkmark);
                mImgCheck.setColorFilter(Utilities.getColorGreenSoft());
                txtReviewFrequency.setText(mContext.getString(R.string.uncategorized_no_review));
                // A weight of 0 for the filled part and 1 for the rest draws an empty progress
                // bar.
                vReviewProgress1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f));
                vReviewProgress2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

            } else if (model.getMemorized().equals("1")) {
                mImgCheck.setImageResource(R.drawable.checkmark);
                // The priority's sign decides the colors. The bullet is green only for p > 0,
                // while the text, bar and check turn red only for p < 0.
                float p = Float.parseFloat(model.getPriority());
                txtBullet.setTextColor(p > 0 ? Utilities.getColorGreenSoft() : Utilities.getColorRedSoft());
                txtBullet.setVisibility(View.VISIBLE);
                // A null time string shows "No Review Set". Minus signs are stripped, so an
                // overdue time reads as a plain amount and the red color marks it as overdue.
                txtDaysUntilReview.setText(Utilities.getTimeUntilNextReview(p) == null ? "No Review Set" : Utilities.getTimeUntilNextReview(p).replace("-", ""));
                if (p < 0) {
                    txtDaysUntilReview.setTextColor(Utilities.getColorRedSoft());
                    vReviewProgress1.setBackgroundColor(Utilities.getColorRedSoft());
                    mImgCheck.setColorFilter(Utilities.getColorRedSoft());
                } else {
                    txtDaysUntilReview.setTextColor(Utilities.getColorGreenSoft());
                    vReviewProgress1.setBackgroundColor(Utilities.getColorGreenSoft());
                    mImgCheck.setColorFilter(Utilities.getColorGreenSoft());
                }
                txtDaysUntilReview.setVisibility(View.VISIBLE);
                // The current bucket must be an integer string here, and the context must be a
                // FragmentActivity, because it is cast before use.
                txtReviewFrequency.setText(Utilities.bucketToFriendlyString(Integer.parseInt(model.getCurrentBucket()),(FragmentActivity) mContext));

                // A locked item gets a prefix on the frequency text and a grey bar, which
                // overrides the green or red color set just above.
                if (model.getMaxBucket() != null && model.getMaxBucket().equals("-1")) {
                    txtReviewFrequency.setText("(" + mContext.getString(R.string.uncategorized_locked) + ")" + txtReviewFrequency.getText().toString());
                    vReviewProgress1.setBackgroundColor(Color.rgb(80, 80, 80));
                }

                // The fraction of progress is the current bucket index divided by the index of the
                // user's max bucket. For example, if bucketToIndex gives 3 and 6, the ratio is
                // 0.5.
                float bucketPercent = (float) Utilities.bucketToIndex(model.getCurrentBucket()) / (float) Utilities.bucketToIndex(iMaxBucket);

                // With width 0, LinearLayout splits the space by weight, so the weights
                // bucketPercent and 1 - bucketPercent always add up to the full bar; a ratio of
                // 0.5 fills half.
                vReviewProgress1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, bucketPercent));
                vReviewProgress2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1 - bucketPercent));

            } else {
                // Not memorized: inactive check, no bullet or review time, and an empty bar.
                mImgCheck.setImageResource(R.drawable.checkmark_inactive);
                txtBullet.setVisibility(View.GONE);
                txtDaysUntilReview.setVisibility(View.GONE);
                txtReviewFrequency.setText(mContext.getString(R.string.uncategorized_not_memorized));
                vReviewProgress1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f));
                vReviewProgress2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            }

            // show audio status
            imgRecorded.setVisibility(model.getVerseAudioRecorded().equals("1") ? View.VISIBLE : View.INVISIBLE);

            // is draggable
            if (model.isDraggable())
                mImgDrag.setImageResource(R.drawable.ic_drag);
            else
                mImgDrag.setImageResource(R.drawable.arrow_forward);


            // button click listener
            btnEdit.setTag(model.getId());
            // The edit button reports through the long-click listener with type 2, the same as a
            // long press on the row. The listener can tell them apart only by the view passed in,
            // which carries the model id as its tag.
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mLongClickListener != null)
                        mLongClickListener.onItemLongClick(view, getAdapterPosition(), 2);
                }
            });


            // Clears the icons added by an earlier bind of this recycled holder; without this, tag
            // and note icons would pile up.
            mFrameLayout.removeAllViews();
            if (model.mTags.size() > 0 || model.mNotes.size() > 0) {
                int iSize = model.mTags.size() + model.mNotes.size();
                int nWidth = mFrameLayout.getWidth() / iSize;
                // Only one note icon is added, however many notes the model has.
                if (model.mNotes.size() > 0) {
                    ImageView imageView = new ImageView(mContext);
                    imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_note_out_line));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) Utilities.getDpSize(mContext, 20), (int) Utilities.getDpSize(mContext, 20));
                    params.gravity = Gravity.END;
                    // Inserting at index 0 puts each new icon in front. The note icon is added
                    // first, so it ends up last, and the tags appear in reverse order of mTags.
                    mFrameLayout.addView(imageView, 0, params);
                }
                for (Record record : model.mTags) {
                    ImageView imageView = new ImageView(mContext);
                    // mutate gives this drawable its own state, so the tint does not spread to
                    // other uses of the same resource.
                    Drawable wrapDrawable = mContext.getResources().getDrawable(R.drawable.ic_tag_grey_filled).mutate();
                    // TagColor must be a string that Color.parseColor accepts, such as "#RRGGBB";
                    // anything else throws IllegalArgumentException during bind.
                    DrawableCompat.setTint(wrapDrawable, Color.parseColor(record.getData("TagColor")));
                    imageView.setImageDrawable(wrapDrawable);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) Utilities.getDpSize(mContext, 20), (int) Utilities.getDpSize(mContext, 20));
                    params.gravity = Gravity.END;
                    mFrameLayout.addView(imageView, 0, params);
                }
            }


        }

        /**
         * Verse rows always report view type 2 to the click listener.
         */
        @Override
        public void onClick(View v) {
            if (mClickListener != null)
                mClickListener.onItemClick(v, getAdapterPosition(), 2);
        }

        @Override
        public boolean onLongClick(View v) {
            if (mLongClickListener != null)
                mLongClickListener.onItemLongClick(v, getAdapterPosition(), 2);
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }
    }


    /**
     * Draws a collection row with its name, verse count, time until review, a mastery check and a
     * selection background.
     */
    private class FolderViewHolder extends BaseViewHolder implements View.OnLongClickListener, View.OnClickListener {
        private TextView mTxtCollectionName;
        private TextView mTxtVerseCount;
        private TextView mTxtReviewIn;
        private ImageView mImgCheck;
        private ImageView mImgDrag;
        private View mView;

        public FolderViewHolder(View view) {
            super(view);
            mTxtCollectionName = view.findViewById(R.id.tvCollectionName);
            mTxtVerseCount = view.findViewById(R.id.tvVerseCount);
            mTxtReviewIn = view.findViewById(R.id.tvReviewIn);
            mImgCheck = view.findViewById(R.id.imgCheck);
            mImgDrag = view.findViewById(R.id.imageView2);
            mView = view;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void setData(ListModel model) {
            // Null or empty counts are read as 0 before parsing.
            String temp = model.getVerseCount();
            int itemCount = Integer.valueOf(TextUtils.isEmpty(temp) ? "0" : temp);
            temp = model.getMasteredVerseCount();
            int mastered = Integer.valueOf(TextUtils.isEmpty(temp) ? "0" : temp);
            // zero when the mastered count matches the verse count
            int nMVdiff = mastered - itemCount;

            // Multiplying by white leaves the image colors unchanged, while replacing any filter
            // left on the recycled view.
            mImgCheck.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            // This first choice of check image holds for empty and "new" folders; the review
            // branches below replace it.
            if (mastered == itemCount && itemCount > 0) {
                mImgCheck.setImageResource(R.drawable.ic_check_green);
            } else {
                mImgCheck.setImageResource(R.drawable.checkmark_inactive);
            }
            mTxtCollectionName.setText(model.getCategoryName());


            if (itemCount == 0) {
                mTxtVerseCount.setText(mContext.getString(R.string.categories_empty));
                mTxtVerseCount.setTextColor(Color.rgb(136, 136, 136));
                mTxtReviewIn.setVisibility(View.GONE);
            } else {
                String count = String.valueOf(itemCount).concat(" ");
                count = count.concat(itemCount == 1 ? mContext.getString(R.string.verse) : mContext.getString(R.string.verse_plural));
                String sNextReview = model.getPriority();
                // A missing priority becomes 999999, which falls into the "new" branch below.
                float nextReview = sNextReview == null ? 999999 : Float.valueOf(sNextReview);
                count = count + " ";
                // A value of 9999 or more shows the "new" label in grey and keeps the check image
                // chosen above.
                if (nextReview >= 9999.0F) {
                    mTxtReviewIn.setText(mContext.getText(R.string.myverses_new));
                    mTxtReviewIn.setVisibility(View.VISIBLE);
                    mTxtReviewIn.setTextColor(Color.rgb(136, 136, 136));
                } else if (nextReview > 0) {
                    mTxtReviewIn.setText(Utilities.getTimeUntilNextReview(nextReview) == null ? mContext.getString(R.string.categories_review_no) : mContext.getString(R.string.categories_review_in).concat(" ").concat(Utilities.getTimeUntilNextReview(nextReview)));
                    mTxtReviewIn.setTextColor(Color.rgb(150, 200, 150));
                    mTxtReviewIn.setVisibility(View.VISIBLE);
                    // check fully memorized
                    if (nMVdiff == 0)
                        mImgCheck.setImageResource(R.drawable.ic_check_green);
                    else
                        mImgCheck.setImageResource(R.drawable.checkmark_inactive);
                } else {
                    // Zero or a negative value means the review is due or past. The minus sign is
                    // removed and the text turns red, and a fully mastered folder shows the plain
                    // checkmark instead of the green one.
                    mTxtReviewIn.setText(Utilities.getTimeUntilNextReview(nextReview).replace("-", ""));
                    mTxtReviewIn.setTextColor(Color.rgb(200, 100, 100));
                    mTxtReviewIn.setVisibility(View.VISIBLE);
                    // check fully memorized
                    if (nMVdiff == 0)
                        mImgCheck.setImageResource(R.drawable.checkmark);
                    else
                        mImgCheck.setImageResource(R.drawable.checkmark_inactive);
                }
                // The count text has the form "N verse(s) ", with a trailing space appended above.
                mTxtVerseCount.setText(count);
                mTxtVerseCount.setTextColor(mContext.getResources().getColor(R.color.black_lables));
            }

            // Draggable rows show a drag handle; other rows show a forward arrow.
            if (model.isDraggable())
                mImgDrag.setImageResource(R.drawable.ic_drag);
            else
                mImgDrag.setImageResource(R.drawable.arrow_forward);

            // display selected info
            if (model.hasBackgroundChanged())
                mView.setBackgroundColor(mContext.getResources().getColor(R.color.purple));
            else
                mView.setBackground(null);
        }

        @Override
        public boolean onLongClick(View v) {
            // Folder rows report view type 1 for long clicks and return true so no click follows.
            if (mLongClickListener != null)
                mLongClickListener.onItemLongClick(v, getAdapterPosition(), 1);
            return true;
        }

        @Override
        public void onClick(View v) {
            // Folder clicks report view type 1, the same value footer rows use.
            if (mClickListener != null)
                mClickListener.onItemClick(v, getAdapterPosition(), 1);
        }
    }


    /**
     * Draws the fixed last row with a title from resources, a verse count, an always-inactive
     * check and a hidden review time.
     */
    private class FooterViewHolder extends BaseViewHolder implements View.OnLongClickListener, View.OnClickListener {
        private TextView mTxtCollectionName;
        private TextView mTxtVerseCount;
        private TextView mTxtReviewIn;
        private ImageView mImgCheck;
        private ImageView mImgDrag;

        public FooterViewHolder(View itemView) {
            super(itemView);
            mTxtCollectionName = itemView.findViewById(R.id.tvCollectionName);
            mTxtVerseCount = itemView.findViewById(R.id.tvVerseCount);
            mTxtReviewIn = itemView.findViewById(R.id.tvReviewIn);
            mImgCheck = itemView.findViewById(R.id.imgCheck);
            mImgDrag = itemView.findViewById(R.id.imageView2);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void setData(ListModel model) {
            mTxtVerseCount.setTextColor(mContext.getResources().getColor(R.color.black_lables));
            mTxtCollectionName.setText(mContext.getText(R.string.cell_user_title));
            mImgCheck.setImageResource(R.drawable.checkmark_inactive);
            mTxtReviewIn.setVisibility(View.INVISIBLE);
            String countString;
            // Unlike the folder row, there is no empty guard here, so the verse count must be an
            // integer string.
            int nVerseCnt = Integer.parseInt(model.getVerseCount());
            if (nVerseCnt == 0)
                countString = mContext.getString(R.string.categories_empty);
            else {
                countString = String.valueOf(nVerseCnt).concat(" ");
                countString = countString.concat(nVerseCnt == 1 ? mContext.getString(R.string.verse) : mContext.getString(R.string.verse_plural));
            }
            mTxtVerseCount.setText(countString);

            // This is the reverse of the other holders: a draggable footer hides the icon, and a
            // non-draggable one shows a forward arrow.
            if (model.isDraggable())
                mImgDrag.setVisibility(View.INVISIBLE);
            else {
                mImgDrag.setVisibility(View.VISIBLE);
                mImgDrag.setImageResource(R.drawable.arrow_forward);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Footer long clicks report type 1, so listeners cannot tell them from folder rows by
            // type alone.
            if (mLongClickListener != null)
                mLongClickListener.onItemLongClick(v, getAdapterPosition(), 1);
            return true;
        }

        @Override
        public void onClick(View v) {
            // Footer clicks also report type 1.
            if (mClickListener != null)
                mClickListener.onItemClick(v, getAdapterPosition(), 1);
        }
    }

    /**
     * Common base for every holder, so that onBindViewHolder can fill any row through the single
     * setData call.
     */
    abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View ItemView) {
            super(ItemView);
        }

        /**
         * Must set every view the holder touches on each call, because holders are reused across
         * models.
         */
        public abstract void setData(ListModel model);
    }
}
