/*
 * Lists sync log rows from a SyncEventDb cursor in a RecyclerView with a footer spacer. Each row
 * is styled by its entry type, and some rows open the local file in a viewer. The cursor is
 * swapped after EventBus reports a new entry, after a purge, and after the hide-file-exclusions
 * setting is flipped; the options menu flips that setting and shows it in onPrepareOptionsMenu.
 * Theme colors are reread on each onCreateView, and the adapter's cursor is released in
 * onDestroyView.
 */
package com.cylenex.autosync.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.cylenex.drivesync.R;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.syncevent.SyncEventDb;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncLogEntry;
import com.cylenex.util.HeaderFooterAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tt.AppLog;
import tt.DividerDecoration;

/**
 * Shows sync log entries from the SyncEventDb store in a list, updated as new entries are added. The
 * instance is retained across configuration changes.
 */
public class SyncLogFragment extends Fragment {
    /**
     * Opened lazily. It stays null if opening fails, and every caller checks for null.
     */
    private SyncEventDb syncLogStore;
    /**
     * Theme colors read in onCreateView and used by bindItemView; styleable index 6 is not read.
     */
    private int defaultTextColor, defaultPaneColor;
    private int timeColor;
    private int messageColor;
    private int typeColor;
    private int warningTextColor;
    private int infoTextColor;
    private int infoColor;
    private int errorTextColor;
    private int errorPaneColor;
    private int successTextColor;
    private int ignoredTextColor;
    private SyncLogAdapter adapter;
    private MenuItem syncMenuItem;

    /**
     * While the store is null, each call tries to open it again, so a failed open can succeed
     * later. The failure is only logged.
     */
    private SyncEventDb getSyncLogStore() {
        if (syncLogStore == null) {
            try {
                syncLogStore = SyncEventDb.getInstance();
            } catch (IOException e) {
                AppLog.error("Exception: ", e);
            }
        }

        return syncLogStore;
    }

    /**
     * Returns null when the store could not be opened.
     */
    private Cursor getLogCursor() {
        return (getSyncLogStore() == null) ? null : getSyncLogStore().getCursor();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.ttx_synclog_menu, menu);
        syncMenuItem = menu.findItem(R.id.syncMenu);
        SyncMenuHelper.updateSyncMenuItem(syncMenuItem);
        if (LicenseManager.getInstance().isLicensed()) {
            menu.removeItem(R.id.upgrade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The indices follow the SyncLogItem styleable order. The first four fallbacks differ from
        // the rest, and the array must be recycled after reading.
        TypedArray typedArray = getContext().obtainStyledAttributes(R.styleable.SyncLogItem);
        defaultTextColor = typedArray.getColor(0, 0xff000000);
        defaultPaneColor = typedArray.getColor(1, 0xff000000);
        infoColor = typedArray.getColor(2, 0xff000000);
        errorPaneColor = typedArray.getColor(3, 0xff000000);
        timeColor = typedArray.getColor(4, 0xffffffff);
        messageColor = typedArray.getColor(5, 0xffffffff);
        typeColor = typedArray.getColor(7, 0xffffffff);
        warningTextColor = typedArray.getColor(8, 0xffffffff);
        errorTextColor = typedArray.getColor(9, 0xffffffff);
        successTextColor = typedArray.getColor(10, 0xffffffff);
        ignoredTextColor = typedArray.getColor(11, 0xffffffff);
        infoTextColor = typedArray.getColor(12, 0xffffffff);
        typedArray.recycle();

        View view = inflater.inflate(R.layout.ttx_synclog_fragment, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.syncLogRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        DividerDecoration dividerItemDecoration = new DividerDecoration(ContextCompat.getDrawable(getContext(), R.drawable.ttx_horizontal_divider), false);
        recyclerView.addItemDecoration(dividerItemDecoration);
        adapter = new SyncLogAdapter(getContext());
        adapter.changeCursor(getLogCursor());
        View footerView = inflater.inflate(R.layout.ttx_recycler_fab_space_footer, recyclerView, false);
        // No header; the footer view adds spacing at the end of the list.
        recyclerView.setAdapter(new HeaderFooterAdapter(adapter, null, footerView));

        // Same guard as in StatusFragment: a repeated registration is reported, not thrown.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        } else {
            Crashlytics.logException(new IllegalStateException("Can't register same object as EventBus subscriber twice"));
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistered first, so onItemAdded cannot reach an adapter whose cursor was dropped.
        EventBus.getDefault().unregister(this);
        // the next view makes a new adapter with a new cursor
        adapter.changeCursor(null);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemAdded(SyncEventDb.SyncLogAddedEvent event) {
        adapter.changeCursor(getLogCursor());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.purgeSyncLog) {
            if (getSyncLogStore() != null) {
                // Purges through the store, then requeries; nothing happens if the store could not
                // be opened.
                getSyncLogStore().purge(-1L);
                adapter.changeCursor(getLogCursor());
            }
        } else if (i == R.id.sync_log_show_all_logs) {
            // Each toggle stores the setting, requeries the list and rebuilds the menu so
            // onPrepareOptionsMenu runs again.
            AppSettings.getInstance().setHideFileExclusions(false);
            adapter.changeCursor(getLogCursor());
            // the menu shows the other toggle now
            requireActivity().invalidateOptionsMenu();
        } else if (i == R.id.sync_log_hide_file_exclusions) {
            AppSettings.getInstance().setHideFileExclusions(true);
            adapter.changeCursor(getLogCursor());
            requireActivity().invalidateOptionsMenu();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // While exclusions are hidden, only the show-all item is visible, and the reverse when
        // they are shown, so exactly one toggle is offered.
        boolean showAllLogs = AppSettings.getInstance().isHideFileExclusions();
        menu.findItem(R.id.sync_log_show_all_logs).setVisible(showAllLogs);
        menu.findItem(R.id.sync_log_hide_file_exclusions).setVisible(!showAllLogs);
        super.onPrepareOptionsMenu(menu);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStateChanged(SyncState event) {
        SyncMenuHelper.updateSyncMenuItem(syncMenuItem);
    }

    /**
     * Adapter over the log cursor; the holders are plain wrappers and all styling happens in
     * bindItemView.
     */
    class SyncLogAdapter extends CursorRecyclerAdapter {
        SyncLogAdapter(Context context) {
            super(context, null);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
            final LogItemViewHolder vh = (LogItemViewHolder) holder;
            bindItemView(vh, cursor);
        }

        public LogItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ttx_synclog_item, parent, false);

            return new LogItemViewHolder(itemView);
        }

        /**
         * Starts from a bold type label, the default pane, the time color for message and path,
         * and no click. The switch overrides these per entry type.
         */
        public void bindItemView(LogItemViewHolder vh, Cursor cursor) {
            View itemView = vh.itemView;
            Context ctx = SyncLogFragment.this.getContext();
            int paneColor = SyncLogFragment.this.defaultPaneColor;
            int textStyle = Typeface.BOLD;
            final SyncLogEntry entry = SyncEventDb.readEntry(ctx, cursor);

            String txtMsg = entry.message;
            String txtDetail = null;
            int txtMsgColor = SyncLogFragment.this.timeColor;
            int txtTypeColor = SyncLogFragment.this.typeColor;
            boolean clickable = false;

            // Example: type 140 gets error colors, the file-too-large text, its local path and a
            // click handler. Types 20 and 30 prefer the local path and fall back to the remote
            // one. Types 160 to 200 show the remote path. Unlisted types use normal weight and the
            // message color.
            switch (entry.type) {
                case 20:
                    txtDetail = entry.localPath != null ? entry.localPath : entry.remotePath;
                    txtTypeColor = SyncLogFragment.this.errorTextColor;
                    paneColor = SyncLogFragment.this.errorPaneColor;
                    break;
                case 30:
                    txtDetail = entry.localPath != null ? entry.localPath : entry.remotePath;
                    txtTypeColor = SyncLogFragment.this.warningTextColor;
                    paneColor = SyncLogFragment.this.infoColor;
                    break;
                case 110:
                case 120:
                    txtTypeColor = SyncLogFragment.this.successTextColor;
                    txtDetail = entry.localPath;
                    clickable = true;
                    break;
                case 130:
                    txtDetail = entry.localPath;
                    txtTypeColor = SyncLogFragment.this.warningTextColor;
                    paneColor = SyncLogFragment.this.infoColor;
                    break;
                case 140:
                    txtTypeColor = SyncLogFragment.this.errorTextColor;
                    paneColor = SyncLogFragment.this.errorPaneColor;
                    txtDetail = entry.localPath;
                    txtMsg = ctx.getString(R.string.sync_history_file_too_large);
                    clickable = true;
                    break;
                case 150:
                    txtTypeColor = SyncLogFragment.this.errorTextColor;
                    paneColor = SyncLogFragment.this.errorPaneColor;
                    txtDetail = entry.localPath;
                    txtMsg = ctx.getString(R.string.sync_history_exclude_pattern_matched);
                    clickable = true;
                    break;
                case 160:
                    txtTypeColor = SyncLogFragment.this.ignoredTextColor;
                    txtDetail = entry.remotePath;
                    clickable = true;
                    break;
                case 170:
                    txtDetail = entry.remotePath;
                    txtTypeColor = SyncLogFragment.this.warningTextColor;
                    paneColor = SyncLogFragment.this.infoColor;
                    break;
                case 180:
                    txtDetail = entry.remotePath;
                    txtTypeColor = SyncLogFragment.this.errorTextColor;
                    paneColor = SyncLogFragment.this.errorPaneColor;
                    txtMsg = ctx.getString(R.string.sync_history_file_too_large);
                    break;
                case 190:
                    txtDetail = entry.remotePath;
                    txtTypeColor = SyncLogFragment.this.errorTextColor;
                    paneColor = SyncLogFragment.this.errorPaneColor;
                    txtMsg = ctx.getString(R.string.sync_history_exclude_pattern_matched);
                    break;
                case 200:
                    txtTypeColor = SyncLogFragment.this.infoTextColor;
                    txtDetail = entry.remotePath;
                    break;
                case 210:
                    txtTypeColor = SyncLogFragment.this.infoTextColor;
                    txtDetail = entry.localPath;
                    break;
                default:
                    txtDetail = (entry.localPath != null ? entry.localPath : entry.remotePath);
                    txtMsgColor = SyncLogFragment.this.messageColor;
                    txtTypeColor = SyncLogFragment.this.typeColor;
                    textStyle = Typeface.NORMAL;
                    paneColor = SyncLogFragment.this.defaultPaneColor;
                    break;
            }

            // Set on every bind because holders are reused for rows of other types.
            itemView.setClickable(clickable);
            if (clickable) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rows without a local path, unreadable files and entries that are not
                        // regular files do nothing.
                        if (entry.localPath == null) return;
                        File file = new File(entry.localPath);
                        if (!file.canRead() || !file.isFile()) return;

                        MimeTypeMap myMime = MimeTypeMap.getSingleton();
                        String fileName = file.getName();
                        int idx = fileName.lastIndexOf(".");
                        // Example: "a.txt" gives idx 1 of length 5 and the extension "txt". ".rc"
                        // gives idx 0 and returns, and "notes." gives idx 5, the last index, and
                        // returns.
                        if (idx <= 0 || idx >= (fileName.length() - 1)) {
                            return;
                        }

                        String fileExtension = fileName.substring(idx + 1).toLowerCase(Locale.getDefault());
                        String mimeType = myMime.getMimeTypeFromExtension(fileExtension);
                        // Extensions unknown to MimeTypeMap are ignored.
                        if (mimeType == null)
                            return;

                        Intent newIntent = new Intent();
                        newIntent.setAction(android.content.Intent.ACTION_VIEW);
                        // a file: URI may not leave the app (API 24+), the viewer gets a content: URI
                        newIntent.setDataAndType(FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file), mimeType);
                        // Lets the chosen viewer read the content URI.
                        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(newIntent);
                        } catch (Exception e1) {
                            AppLog.debug("Can't open this file {}", file.getAbsolutePath(), e1);
                        }
                    }
                });
            }

            // Always set, so a reused row does not keep another row's pane color.
            itemView.findViewById(R.id.syncLogItemPane).setBackgroundColor(paneColor);

            TextView textView = (TextView) itemView.findViewById(R.id.synclogType);
            textView.setTextColor(txtTypeColor);
            textView.setTypeface(Typeface.defaultFromStyle(textStyle));
            textView.setText(entry.getTypeLabel());

            textView = (TextView) itemView.findViewById(R.id.synclogTime);
            textView.setTextColor(txtMsgColor);
            textView.setText(entry.getTimeText());

            textView = (TextView) itemView.findViewById(R.id.synclogMessage);
            // A null message hides the view, leaving no blank line.
            if (txtMsg != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(txtMsg);
                textView.setTextColor(txtMsgColor);
            } else {
                textView.setVisibility(View.GONE);
            }

            textView = (TextView) itemView.findViewById(R.id.synclogPath);
            if (txtDetail != null) {
                // Example: "/x/a.jpg" with a positive size becomes "/x/a.jpg (" plus the size text
                // plus ")". A size of zero shows the path alone.
                if (entry.size > 0) {
                    txtDetail += String.format(" (%s)", entry.getSizeText());
                }

                textView.setText(txtDetail);
                textView.setTextColor(txtMsgColor);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Delegates to createItemViewHolder; viewType is not used to pick layouts.
            final LogItemViewHolder vh = createItemViewHolder(parent, viewType);
            return vh;
        }

        class LogItemViewHolder extends RecyclerView.ViewHolder {
            public LogItemViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

}
