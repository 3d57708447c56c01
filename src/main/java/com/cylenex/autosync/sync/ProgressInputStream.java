/*
 * Wraps an InputStream and feeds the bytes read into the shared SyncState counters for upload or
 * download. It publishes progress about every 100 KiB and checks for user cancellation on each
 * read. IOExceptions from the source are wrapped in ProgressIOException, while UserCancelException
 * passes through unchanged.
 */
package com.cylenex.autosync.sync;

import com.cylenex.autosync.sync.remote.UserCancelException;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {
    private InputStream source;
    private long totalSize;
    private long bytesRead;
    private long lastReported;
    private boolean upload;

    public static class ProgressIOException extends IOException {
	ProgressIOException(IOException source) {
	    super(source);
	}
    }

    /**
     * bytesRead is the starting offset; because lastReported starts at the same value, the offset
     * counts toward percentDone but not toward the transferred-byte totals.
     */
    public ProgressInputStream(InputStream source, boolean upload, long bytesRead, long totalSize) {
	this.source = source;
	this.upload = upload;
	this.totalSize = totalSize;
	this.bytesRead = bytesRead;
	lastReported = bytesRead;
    }

    private void reportProgress() throws UserCancelException {
	SyncState progress = SyncState.getInstance();
	progress.checkCancelled(null);

	// The delta is zero at end of stream, but the cancel check above still runs.
	long delta = bytesRead - lastReported;
	lastReported = bytesRead;

	boolean update = false;
	if (upload) {
	    progress.totalUploadedBytes += delta;
	    progress.uploadedBytes += delta;
	    progress.uploadElapsedTime = System.currentTimeMillis() - progress.uploadStartTime;
	    // Publishing needs strictly more than 102400 bytes since the last publish, counted on
	    // SyncState's uploadedBytes rather than this stream's own count.
	    if (progress.uploadedBytes - progress.lastReportedUploadBytes > 1024 * 100) {
		progress.lastReportedUploadBytes = progress.uploadedBytes;
		update = true;
	    }
	} else {
	    progress.totalDownloadedBytes += delta;
	    progress.downloadedBytes += delta;
	    progress.downloadElapsedTime = System.currentTimeMillis() - progress.downloadStartTime;
	    if (progress.downloadedBytes - progress.lastReportedDownloadBytes > 1024 * 100) {
		progress.lastReportedDownloadBytes = progress.downloadedBytes;
		update = true;
	    }
	}

	if (update) {
	    if (totalSize > 0) {
		// Example: 512 of 102400 bytes gives 0 percent, which is raised to 1; a total of 0 or less
		// publishes -1.
		progress.percentDone = (int) (bytesRead * 100 / totalSize);
		if (progress.percentDone < 1)
		    progress.percentDone = 1;
	    } else {
		progress.percentDone = -1;
	    }
	    progress.publish();
	}

    }


    @Override
    public int read() throws IOException {
	try {
	    int data = source.read();
	    if (data >= 0) ++bytesRead;
	    reportProgress();
	    return data;
	} catch (UserCancelException e) {
	    throw e;
	} catch (IOException e) {
	    throw new ProgressIOException(e);
	}
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
	try {
	    int bytes = source.read(buffer, offset, length);
	    if (bytes > 0) bytesRead += bytes;
	    reportProgress();
	    return bytes;
	} catch (UserCancelException e) {
	    throw e;
	} catch (IOException e) {
	    throw new ProgressIOException(e);
	}
    }

    @Override
    public int read(byte[] buffer) throws IOException {
	return read(buffer, 0, buffer.length);
    }

    @Override
    public void close() throws IOException {
	source.close();
    }
}
