/*
 * Feeds one file transfer into the shared SyncState. The constructor adds the file's size to the
 * upload or download total and publishes. onProgress is then called with the running byte count,
 * and finish publishes the final state. Every counter change happens under syncState's lock, while
 * publish runs outside it.
 */
package tt;

import com.cylenex.autosync.sync.SyncState;

/**
 * Adds the bytes of one file transfer to the SyncState counters. It publishes the state after
 * every 100 KiB and when the transfer ends.
 */
public class TransferProgress {
    private static final long REPORT_INTERVAL_BYTES = 1024 * 100;

    private final SyncState syncState;
    private final boolean download;
    private final long size;
    private long reportedBytes;

    public TransferProgress(SyncState syncState, boolean download, String path, long size) {
        this.syncState = syncState;
        this.download = download;
        this.size = size;
        // The lock is held here because several transfers may update the same SyncState at once.
        synchronized (syncState) {
            if (download)
                syncState.downloadTotalBytes += size;
            else
                syncState.uploadTotalBytes += size;
            syncState.setStatusPath(path);
        }
        // Publishing at once shows the new path and total before any byte has moved.
        syncState.publish();
    }

    /**
     * @param bytesSoFar the bytes of this file transferred so far
     */
    public void onProgress(long bytesSoFar) {
        boolean update = false;
        synchronized (syncState) {
            // bytesSoFar is a running count, so only the part since the last call is added. Calls
            // with 40000 and then 90000 add 40000 and then 50000. A smaller value than the one
            // before gives a negative delta, which subtracts.
            long delta = bytesSoFar - reportedBytes;
            reportedBytes = bytesSoFar;
            if (download) {
                syncState.totalDownloadedBytes += delta;
                syncState.downloadedBytes += delta;
                syncState.downloadElapsedTime = System.currentTimeMillis() - syncState.downloadStartTime;
                // The threshold uses the state-wide downloadedBytes, so the publishing pace
                // carries across files. It fires once more than 102400 bytes have passed since the
                // last publish: lastReported 0 and 102401 downloaded publishes, while exactly
                // 102400 does not.
                if (syncState.downloadedBytes - syncState.lastReportedDownloadBytes > REPORT_INTERVAL_BYTES) {
                    syncState.lastReportedDownloadBytes = syncState.downloadedBytes;
                    update = true;
                }
            } else {
                syncState.totalUploadedBytes += delta;
                syncState.uploadedBytes += delta;
                syncState.uploadElapsedTime = System.currentTimeMillis() - syncState.uploadStartTime;
                if (syncState.uploadedBytes - syncState.lastReportedUploadBytes > REPORT_INTERVAL_BYTES) {
                    syncState.lastReportedUploadBytes = syncState.uploadedBytes;
                    update = true;
                }
            }
            if (update)
                syncState.percentDone = size > 0 ? (int) Math.max(1, bytesSoFar * 100 / size) : -1;
        }
        // publish runs after the lock is released, so observers are not called while the lock is
        // held.
        if (update)
            syncState.publish();
    }

    public void finish() {
        syncState.publish();
    }
}
