// Stand-in for CommonsWare's cwac-merge MergeAdapter, which no registry here serves: one list adapter over added views and adapters, in the order added.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the cwac-merge class, this stub does not implement SectionIndexer and has no addViews or
 * setActive, so pieces cannot be added as a list or hidden and shown again once added.
 */
public class MergeAdapter extends BaseAdapter {

    private final List<Object> mPieces = new ArrayList<>();
    private final List<Boolean> mEnabled = new ArrayList<>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    /**
     * A view added alone takes one position and is not enabled (not clickable).
     */
    public void addView(View view) {
        addView(view, false);
    }

    public void addView(View view, boolean enabled) {
        mPieces.add(view);
        mEnabled.add(enabled);
        notifyDataSetChanged();
    }

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(adapter);
        mEnabled.add(true);
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    private int pieceSize(Object piece) {
        return piece instanceof ListAdapter ? ((ListAdapter) piece).getCount() : 1;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Object piece : mPieces) {
            count += pieceSize(piece);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (Object piece : mPieces) {
            int size = pieceSize(piece);
            if (position < size) {
                return piece instanceof ListAdapter ? ((ListAdapter) piece).getItem(position) : piece;
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        for (Object piece : mPieces) {
            int size = pieceSize(piece);
            if (position < size) {
                return piece instanceof ListAdapter ? ((ListAdapter) piece).getItemId(position) : -1;
            }
            position -= size;
        }
        return -1;
    }

    /**
     * Each adapter's view types follow those of the adapters before it. Added views are never
     * recycled.
     */
    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (Object piece : mPieces) {
            if (piece instanceof ListAdapter) {
                count += ((ListAdapter) piece).getViewTypeCount();
            }
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (Object piece : mPieces) {
            int size = pieceSize(piece);
            if (position < size) {
                if (!(piece instanceof ListAdapter)) {
                    return AdapterView.ITEM_VIEW_TYPE_IGNORE;
                }
                int type = ((ListAdapter) piece).getItemViewType(position);
                return type < 0 ? type : typeOffset + type;
            }
            position -= size;
            if (piece instanceof ListAdapter) {
                typeOffset += ((ListAdapter) piece).getViewTypeCount();
            }
        }
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (int i = 0; i < mPieces.size(); i++) {
            Object piece = mPieces.get(i);
            int size = pieceSize(piece);
            if (position < size) {
                return piece instanceof ListAdapter ? ((ListAdapter) piece).isEnabled(position) : mEnabled.get(i);
            }
            position -= size;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (Object piece : mPieces) {
            int size = pieceSize(piece);
            if (position < size) {
                return piece instanceof ListAdapter ? ((ListAdapter) piece).getView(position, convertView, parent) : (View) piece;
            }
            position -= size;
        }
        return null;
    }
}
