package com.cylenex.autosync.app;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list adapter over the rows of a cursor. Subclasses bind one row, with the cursor moved to it.
 */
public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final Context context;
    protected Cursor cursor;

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    /**
     * Shows the new cursor's rows and closes the old cursor.
     */
    public void changeCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        if (old != null && old != newCursor)
            old.close();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (cursor.moveToPosition(position))
            onBindViewHolder(holder, cursor);
    }

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor);
}
