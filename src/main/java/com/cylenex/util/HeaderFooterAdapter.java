/*
 * Positions are mapped between the wrapper and the inner adapter by subtracting headerCount(), so
 * with a header, wrapper position 3 is inner item 2. Header and footer rows get reserved view
 * types and a holder that is never bound. Every other row's view type, holder creation and binding
 * go to the inner adapter.
 */
package com.cylenex.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Wraps a list adapter with an optional header row before and an optional footer row after its
 * items. Changes of the inner adapter are passed on, shifted by the header.
 */
public class HeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These are reserved view types for the fixed rows. Inner view types must differ from these
     * two values, or onCreateViewHolder would make an inner row from the header or footer view.
     */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    private final RecyclerView.Adapter inner;
    private final View header;
    private final View footer;

    public HeaderFooterAdapter(RecyclerView.Adapter inner, View header, View footer) {
        this.inner = inner;
        this.header = header;
        this.footer = footer;
        // The observer re-sends the inner adapter's notifications in wrapper positions. The footer
        // needs no shift because it always sits after every inner item.
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart + headerCount(), itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + headerCount(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + headerCount(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Moves are not shifted; the whole list is refreshed instead.
                notifyDataSetChanged();
            }
        });
    }

    private int headerCount() {
        return header != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return headerCount() + inner.getItemCount() + (footer != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (header != null && position == 0)
            return TYPE_HEADER;
        // The footer is the last row. With a header, 5 inner items and a footer, getItemCount() is
        // 7 and position 6 is the footer.
        if (footer != null && position == getItemCount() - 1)
            return TYPE_FOOTER;
        return inner.getItemViewType(position - headerCount());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER)
            return new FixedViewHolder(header);
        if (viewType == TYPE_FOOTER)
            return new FixedViewHolder(footer);
        return inner.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header and footer views are shown as they were passed in, and nothing is bound to them.
        if (holder instanceof FixedViewHolder)
            return;
        inner.onBindViewHolder(holder, position - headerCount());
    }

    private static class FixedViewHolder extends RecyclerView.ViewHolder {
        FixedViewHolder(View itemView) {
            super(itemView);
        }
    }
}
