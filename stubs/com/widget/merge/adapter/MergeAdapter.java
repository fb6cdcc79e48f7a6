/*
 * Concatenates the rows of several list adapters into one list. Each merged position maps to a
 * piece by subtracting the counts of earlier pieces. View types are offset by the type counts of
 * earlier pieces. A change in any added adapter is passed on as this adapter's own notification.
 */
package com.widget.merge.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the merge-adapter library: one ListAdapter that shows the rows of its added
 * adapters one after another, in the order they were added.
 */
public class MergeAdapter extends BaseAdapter {

    private final List<ListAdapter> pieces = new ArrayList<ListAdapter>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int total = 0;
        for (ListAdapter piece : pieces) {
            total += piece.getCount();
        }
        return total;
    }

    /** The piece holding the merged position, with position turned into the piece's own index. */
    private ListAdapter pieceAt(int[] position) {
        for (ListAdapter piece : pieces) {
            if (position[0] < piece.getCount()) {
                return piece;
            }
            position[0] -= piece.getCount();
        }
        throw new IndexOutOfBoundsException("No row at the merged position");
    }

    @Override
    public Object getItem(int position) {
        int[] at = { position };
        return pieceAt(at).getItem(at[0]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = { position };
        return pieceAt(at).getView(at[0], convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (ListAdapter piece : pieces) {
            total += piece.getViewTypeCount();
        }
        return Math.max(total, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = { position };
        int offset = 0;
        for (ListAdapter piece : pieces) {
            if (at[0] < piece.getCount()) {
                int type = piece.getItemViewType(at[0]);
                return type < 0 ? type : offset + type;
            }
            at[0] -= piece.getCount();
            offset += piece.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] at = { position };
        return pieceAt(at).isEnabled(at[0]);
    }
}
