/*
 * Shows a card with the latest sync totals: both constructors route through init, which inflates
 * the layout into the card, binds the five text fields and fills the remote-deleted label once.
 * updateCounts then reads the shared SyncState counters and rewrites the upload, download and two
 * deletion lines. It must run after init, so that the bound fields are set, and on the main
 * thread, like any view update.
 */
package com.cylenex.autosync.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cylenex.drivesync.R;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.util.Utils;
import com.squareup.phrase.Phrase;

public class RecentChangesView extends CardView {

    /**
     * Gets the cloud name substituted once in init; the other four fields are rewritten on every
     * updateCounts call.
     */
    @BindView(R.id.label_remote_deleted)
    TextView mViewRemoteDeletedLabel;

    @BindView(R.id.syncstate_upload)
    TextView mViewUpload;

    @BindView(R.id.syncstate_download)
    TextView mViewDownload;

    @BindView(R.id.syncstate_localdeleted)
    TextView mViewLocalDeleted;

    @BindView(R.id.syncstate_remotedeleted)
    TextView mViewRemoteDeleted;

    public RecentChangesView(Context context) {
        super(context);
        init(context);
    }

    public RecentChangesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Turns off the extra inner padding the card would otherwise add to keep its content clear
        // of the rounded corners.
        setPreventCornerOverlap(false);

        View v = inflate(context, R.layout.recent_changes_view, this);
        // Binding has to come before the label update below, since mViewRemoteDeletedLabel stays
        // null until then.
        ButterKnife.bind(this, v);

        mViewRemoteDeletedLabel.setText(Phrase.from(this, R.string.label_remote_deleted)
                .put("cloud_name", context.getString(R.string.cloud_name))
                .format());
    }

    void updateCounts() {
        SyncState syncScheduler = SyncState.getInstance();
        String uploadText;

        // Exactly one file uses the singular string alone; any other count, zero included, is
        // written as the number followed by the plural suffix.
        if (syncScheduler.uploadCount == 1) {
            uploadText = getContext().getString(R.string.message_one_file);
        } else {
            uploadText = Long.toString(syncScheduler.uploadCount) + getContext().getString(R.string.message_files);
        }
        // The size is appended only when bytes were moved. For example, 15 files and 2048 bytes
        // give "15", the suffix, " / " and then formatSize(2048), while 0 bytes leaves the size
        // part out.
        if (syncScheduler.totalUploadedBytes > 0) {
            uploadText += " / ";
            uploadText += Utils.formatSize(syncScheduler.totalUploadedBytes);
        }
        mViewUpload.setText(uploadText);

        String downloadText;
        if (syncScheduler.downloadCount == 1) {
            downloadText = getContext().getString(R.string.message_one_file);
        } else {
            downloadText = Long.toString(syncScheduler.downloadCount) + getContext().getString(R.string.message_files);
        }
        if (syncScheduler.totalDownloadedBytes > 0) {
            downloadText += " / ";
            downloadText += Utils.formatSize(syncScheduler.totalDownloadedBytes);
        }
        mViewDownload.setText(downloadText);

        // 1 file, 100 files, 15 files
        final String oneFile = getContext().getString(R.string.message_one_file);
        final String files = getContext().getString(R.string.message_files);

        // The deletion lines follow the same singular/plural rule but never show a size.
        String localDeletedText;
        if (syncScheduler.localDeletedCount == 1) {
            localDeletedText = oneFile;
        } else {
            localDeletedText = Long.toString(syncScheduler.localDeletedCount) + files;
        }
        mViewLocalDeleted.setText(localDeletedText);

        String remoteDeletedText;
        if (syncScheduler.remoteDeletedCount == 1) {
            remoteDeletedText = oneFile;
        } else {
            remoteDeletedText = Long.toString(syncScheduler.remoteDeletedCount) + files;
        }
        mViewRemoteDeleted.setText(remoteDeletedText);
    }
}
