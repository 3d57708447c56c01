/*
 * Shows the sync log in a RecyclerView, with the given ad views placed first and the log rows from
 * a SyncEventDb cursor after them. Positions below the ad count hold one ad each. Every later
 * position is moved back by that count and bound from the cursor. Each log row's type label gets a
 * colour chosen from the theme by the kind that SyncEventDb.readEntry gives it.
 */
package com.cylenex.autosync.synclog;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cylenex.autosync.app.CursorRecyclerAdapter;
import com.cylenex.autosync.syncevent.SyncEventDb;
import com.cylenex.drivesync.R;
import com.cylenex.sync.SyncLogEntry;
import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * The sync log rows, after the ad views (which stay hidden until an ad loads). Each row is
 * coloured by its kind: errors, warnings, transfers and the rest.
 */
public class SyncLogAdapter extends CursorRecyclerAdapter {
    private static final int TYPE_AD = 1;
    private static final int TYPE_ENTRY = 2;

    private final List<AdView> adViews;
    private final int defaultTextColor;
    private final int errorTextColor;
    private final int warningTextColor;
    private final int successTextColor;
    private final int infoTextColor;

    public SyncLogAdapter(Context context, RecyclerView recyclerView, List<AdView> adViews) {
        // The adapter starts with no cursor, and rows appear only after setCursor is called.
        super(context, null);
        this.adViews = adViews;
        TypedArray colors = context.obtainStyledAttributes(R.styleable.SyncLogItem);
        // Each colour comes from the theme's SyncLogItem attributes. The ARGB literal is used when
        // the theme doesn't define that attribute.
        defaultTextColor = colors.getColor(R.styleable.SyncLogItem_syncLogDefaultText, 0xff000000);
        errorTextColor = colors.getColor(R.styleable.SyncLogItem_syncLogErrorText, 0xffff0000);
        warningTextColor = colors.getColor(R.styleable.SyncLogItem_syncLogWarningText, 0xffff8000);
        successTextColor = colors.getColor(R.styleable.SyncLogItem_syncLogSuccessText, 0xff008000);
        infoTextColor = colors.getColor(R.styleable.SyncLogItem_syncLogInfoText, 0xff0000ff);
        // A TypedArray must be recycled once its values are read, and the colours were copied into
        // fields before this.
        colors.recycle();
    }

    public void setCursor(Cursor cursor) {
        changeCursor(cursor);
    }

    @Override
    public int getItemCount() {
        // The list length is the number of ads plus the number of rows the base cursor adapter
        // reports.
        return adViews.size() + super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position < adViews.size() ? TYPE_AD : TYPE_ENTRY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclasses. An ad gets a
        // bare FrameLayout, which is filled when it is bound.
        if (viewType == TYPE_AD)
            return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) {
            };
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ttx_synclog_item, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position < adViews.size()) {
            FrameLayout frame = (FrameLayout) holder.itemView;
            AdView adView = adViews.get(position);
            // A recycled frame may still hold another ad, so it is emptied first.
            frame.removeAllViews();
            // A view can have only one parent. An ad still attached to an earlier frame must be
            // detached, or addView throws.
            if (adView.getParent() != null)
                ((ViewGroup) adView.getParent()).removeView(adView);
            frame.addView(adView);
            return;
        }
        // The position is shifted past the ads. For example, with 2 ads, position 5 binds cursor
        // row 3.
        super.onBindViewHolder(holder, position - adViews.size());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        SyncLogEntry entry = SyncEventDb.readEntry(context, cursor);
        int color;
        // The switch works on the kinds that entryType produced. For example, stored type 102
        // becomes 20 and gets the error colour, and 401 becomes 110 and gets the success colour.
        // Kind 160, from 734, falls to the default colour.
        switch (entry.type) {
            case 20:
            case 140:
            case 150:
            case 180:
            case 190:
                color = errorTextColor;
                break;
            case 30:
                color = warningTextColor;
                break;
            case 110:
            case 120:
                color = successTextColor;
                break;
            case 200:
            case 210:
                color = infoTextColor;
                break;
            default:
                color = defaultTextColor;
                break;
        }
        View itemView = holder.itemView;
        TextView type = itemView.findViewById(R.id.synclogType);
        type.setTextColor(color);
        type.setText(entry.getTypeLabel());
        ((TextView) itemView.findViewById(R.id.synclogTime)).setText(entry.getTimeText());
        TextView message = itemView.findViewById(R.id.synclogMessage);
        // Rows without a message hide the message line, so it takes no space.
        message.setVisibility(entry.message != null ? View.VISIBLE : View.GONE);
        message.setText(entry.message);
        // The local path wins when both are set. Rows with neither, such as those from addError,
        // hide the path line.
        String path = entry.localPath != null ? entry.localPath : entry.remotePath;
        TextView pathView = itemView.findViewById(R.id.synclogPath);
        pathView.setVisibility(path != null ? View.VISIBLE : View.GONE);
        pathView.setText(path);
    }
}
