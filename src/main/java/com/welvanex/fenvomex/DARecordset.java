/*
 * Adapts a Recordset to a list: getView inflates a row only when no recycled view is offered,
 * caches a holder in the view's tag, then has the ViewMap fill it for that position. The ViewMap
 * is either supplied by the caller or built by the second constructor, which shows one column in a
 * single-choice row and checks each row whose key column equals keyValue. setDataSource swaps the
 * recordset and tells observers to redraw.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

public class DARecordset extends BaseAdapter {
    Context context;
    Recordset rs;
    ViewMap viewMap;

    int keyColumnIndex;
    int displayColumnIndex;
    String displayColumn;
    String keyColumn;
    String keyValue;


    /**
     * For classes that choose to fully define their view mapping.
     * @param context
     * @param rs
     * @param viewMap
     */
    DARecordset(Context context, Recordset rs, ViewMap viewMap) {
        this.context = context;
        this.rs = rs;
        this.viewMap = viewMap;
    }

    /**
     * For simple column to list item single choice column map.
     * @param context
     * @param rs
     * @param displayColumn
     */
    DARecordset(Context context, Recordset rs, String displayColumn, String keyColumn, String keyValue) {
        this.context = context;
        this.rs = rs;

        this.displayColumn = displayColumn;
        this.keyColumn = keyColumn;

        // Column positions are resolved once, against the recordset passed here, so a later
        // setDataSource must keep the same column layout for the text and checked state to stay
        // right.
        displayColumnIndex = rs.getIndexForColumn(displayColumn);
        keyColumnIndex = rs.getIndexForColumn(keyColumn);

        this.keyValue = keyValue;

        viewMap = new ViewMap() {
            @Override
            public View inflateView(Recordset rs, int position, ViewGroup parent) {
                return ViewGroup.inflate(DARecordset.this.context, android.R.layout.simple_list_item_single_choice, null);
            }

            @Override
            public Object createViewHolder(int position, View v) {
                return new ViewHolder(v);
            }

            @Override
            public void setViewValues(Object viewHolder, Recordset rs, int position) {
                ViewHolder holder = (ViewHolder) viewHolder;
                final CheckedTextView tvText = holder.tvText;
                Record rec = rs.getRow(position);

                tvText.setText(rec.getData(displayColumnIndex));
                // TextUtils.equals counts two nulls as equal, so with a null keyValue every row
                // whose key column is null shows as checked.
                tvText.setChecked(TextUtils.equals(rec.getData(keyColumnIndex), keyValue));
            }

            class ViewHolder {
                CheckedTextView tvText;
                ViewHolder(View v) {
                    tvText = (CheckedTextView) v.findViewById(android.R.id.text1);
                }
            }

        };
    }


    @Override
    public int getCount() {
        // A null data source shows as an empty list.
        return (this.rs == null) ? 0 : this.rs.recordCount;
    }

    @Override
    public Object getItem(int position) {
        return this.rs.getRow(position);
    }

    public Record getRecord(int position) {
        return this.rs.getRow(position);
    }

    public String getItemGuid(int position) {
        // Reads column 0 whatever its name, so the query behind the recordset must select the
        // identifier first.
        return this.rs.getRow(position).getData(0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = viewMap.inflateView(this.rs, position, parent);
        }

        // A recycled view already carries its holder in the tag, so createViewHolder runs once per
        // inflated view.
        Object viewHolder = view.getTag();
        if (viewHolder == null) {
            viewHolder = viewMap.createViewHolder(position, view);
            view.setTag(viewHolder);
        }

        viewMap.setViewValues(viewHolder, this.rs, position);

        return view;
    }

    public void setDataSource(Recordset rs)
    {
        this.rs = rs;
        notifyDataSetChanged();
    }

    public Recordset getDataSource()
    {
        return this.rs;
    }

}
