/*
 * Carries out the downloads, uploads and local and remote deletions that callers pass in as lists
 * for one folder pair, recording each outcome in the sync item and sync event databases and in the
 * shared sync state. Downloads and uploads run on fixed thread pools sized from app settings. Each
 * task stops the whole pool on its first unexpected exception, and the public run method rethrows
 * that exception after the pool drains. Per-file problems that are not fatal become event records
 * instead, so the other files keep transferring. Downloads go through a temp file that is checked
 * for size and content hash before it replaces the local file, and uploads reuse or create remote
 * folders through a cache shared by all upload threads.
 */
package com.cylenex.autosync.sync

import android.content.Context
import com.cylenex.autosync.sync.remote.NonFatalRemoteException
import com.cylenex.autosync.sync.remote.RemoteException
import com.cylenex.autosync.sync.remote.SkipGoogleDocsRemoteException
import com.cylenex.autosync.syncevent.SyncEventDb
import com.cylenex.autosync.util.Utils
import com.cylenex.sync.AppSettings
import com.cylenex.sync.StorageUtils
import com.squareup.phrase.Phrase
import tt.AppGlobals
import tt.AppLog as Logger
import tt.LocalFile
import tt.ProgressCallback
import tt.RemoteEntry
import tt.RemoteStorage
import com.cylenex.autosync.R
import tt.SyncItem
import tt.TransferProgress
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern

/**
 * Handles file transfer execution (downloads, uploads, local/remote deletions)
 * for one folder pair.
 */
class SyncExecution(
    private val syncEngine: SyncEngine,
    private val folderPair: SyncPair,
    private val syncItemDb: SyncItemDb,
    private val syncEventDb: SyncEventDb,
    private val useMeteredLimits: Boolean
) {
    /**
     * Resolved once when the object is built; used only for localized strings in events and status
     * messages.
     */
    private val context: Context = AppGlobals.getContext()
    /**
     * Process-wide singleton shared with every transfer thread, so its counters are updated inside
     * synchronized(syncState) blocks in the threaded code paths.
     */
    private val syncState: SyncState = SyncState.getInstance()
    private val remote: RemoteStorage = syncEngine.remoteStorage()

    companion object {
        // Filenames made only of ASCII letters, digits, space, dash, underscore and dot pass
        // validation at once; any other name is checked by creating a probe file on disk.
        private val filenamePattern: Pattern = Pattern.compile("^[-_. a-zA-Z0-9]+$")
    }

    // --- File filtering ---

    private fun isTransferable(localFile: LocalFile): Boolean {
        // An unreadable file is reported and skipped rather than failing the upload batch, since
        // it may have been removed between listing and upload.
        if (!localFile.canRead()) {
            Logger.warn(
                "{} unreadable, either user just deleted it or something weird with file permissions",
                localFile.path()
            )
            syncEventDb.addEvent(
                folderPair, 403, localFile.displayPath(), null, localFile.length(),
                context.getString(R.string.file_not_readable)
            )
            return false
        }

        // The metered limit applies when the caller built this object for a metered connection; a
        // limit of zero or less means no limit.
        val maxSize = if (useMeteredLimits) {
            folderPair.maxUploadSizeMetered()
        } else {
            folderPair.maxUploadSize()
        }
        // The range 1..length-1 holds only when the limit is positive and the file is larger than
        // it: with a limit of 100 and a length of 150 the file is skipped, while a length of
        // exactly 100 is still sent.
        if (maxSize in 1..(localFile.length() - 1L)) {
            Logger.warn(
                "{} too large {}, skip",
                localFile.path(), Utils.formatSize(localFile.length())
            )
            syncEventDb.addEvent(
                folderPair, 712, localFile.displayPath(), null,
                localFile.length(), null
            )
            return false
        }

        return true
    }

    // --- Local deletion ---

    private fun deleteLocalRecursive(localFile: LocalFile): Int {
        // Returns how many files and folders were actually deleted; a missing path counts as zero
        // and is not an error.
        if (!localFile.exists()) {
            return 0
        }

        var i = 0
        if (localFile.isDirectory()) {
            // A null listing is treated as an empty folder; child files are deleted one by one so
            // each gets its own database cleanup and event, and child folders recurse.
            for (child in localFile.listFiles() ?: emptyArray()) {
                if (child.isDirectory()) {
                    i += deleteLocalRecursive(child)
                } else if (child.delete()) {
                    Utils.notifyFileDeleted(File(child.path()))
                    Logger.info("Deleted local file {}", child.path())
                    i++
                    syncItemDb.findByLocal(child.parentPath(), child.name())?.let {
                        syncItemDb.delete(it)
                    }
                    syncEventDb.addEvent(
                        folderPair, 602, child.path(),
                        null, -1L, null
                    )
                }
            }
        }

        // The folder itself is deleted last, after its children, so this call can only succeed
        // once the folder is empty; a failed delete adds nothing to the count and leaves its
        // records in place.
        if (localFile.delete()) {
            Logger.info("Deleted local file/dir {}", localFile.path())
            Utils.notifyFileDeleted(File(localFile.path()))
            syncItemDb.findByLocal(localFile.parentPath(), localFile.name())?.let {
                syncItemDb.delete(it)
            }
            syncEventDb.addEvent(
                folderPair, 602, localFile.path(), null,
                -1L, null
            )
            i++
        }

        return i
    }

    // --- Conflict resolution ---

    @Synchronized
    private fun resolveFalseConflict(
        entry: RemoteEntry, localToUpload: MutableList<LocalFile>, conflictFiles: MutableMap<String, String>
    ) {
        // conflictFiles maps a relative path to the relative path of its conflict copy; the method
        // is synchronized because download threads share both this map and the upload list.
        val relativePath = folderPair.localRelativePath(entry.path())
        val value = conflictFiles[relativePath]
        if (value != null) {
            val file1 = File(folderPair.localFolder() + relativePath)
            val file2 = File(folderPair.localFolder() + value)
            if (Utils.filesEqual(file1, file2)) {
                Logger.warn("False conflict detected: {}", file2.path)

                // When the freshly downloaded file equals the conflict copy byte for byte, the
                // copy is redundant: it is deleted and dropped from the upload list so it is not
                // sent back to the remote.
                LocalFile(file2).delete()
                conflictFiles.remove(relativePath)
                // Only the first upload entry with the matching path is removed.
                val iter = localToUpload.iterator()
                while (iter.hasNext()) {
                    if (iter.next().path() == file2.path) {
                        iter.remove()
                        break
                    }
                }
            }
        }
    }

    // --- Download ---

    private fun downloadInBackground(
        entry: RemoteEntry,
        locFile: File,
        localToUpload: ArrayList<LocalFile>,
        conflictFiles: MutableMap<String, String>,
        executor: ExecutorService,
        firstException: AtomicReference<Exception?>
    ) {
        // Runs on a pool thread; a cancellation check throws before any work starts, so queued
        // tasks end quickly once the sync is cancelled.
        try {
            syncEngine.checkCancelled()
            val progress = TransferProgress(syncState, true, entry.path(), entry.size())
            try {
                downloadAndHandleErrors(progress, locFile, entry, localToUpload, conflictFiles)
            } finally {
                progress.finish()
            }
        } catch (e: Exception) {
            Logger.error("Exception occurred while downloading {}", entry.path(), e)
            // Only the first failure is kept; later failures from other threads are logged but not
            // reported to the caller.
            synchronized(this) {
                if (firstException.get() == null) {
                    firstException.set(e)
                }
            }
            // Stopping the pool interrupts running transfers and drops queued ones, so one
            // unexpected error ends the whole download batch.
            executor.shutdownNow()
        }
    }

    private fun downloadFile(
        progress: TransferProgress,
        entry: RemoteEntry,
        removeRemote: Boolean
    ) {
        // Same limit rule as uploads: zero or less disables the check, and an oversized file is
        // recorded and skipped without an exception.
        val maxSize = if (useMeteredLimits) {
            folderPair.maxDownloadSizeMetered()
        } else {
            folderPair.maxDownloadSize()
        }
        if (maxSize > 0L && entry.size() > maxSize) {
            Logger.warn(
                "{} too large {}, skip",
                entry.path(), Utils.formatSize(entry.size())
            )
            syncEventDb.addEvent(
                folderPair, 732, null,
                entry.path(), entry.size(), null
            )
            return
        }

        // A negative free-space value skips both space checks below.
        val availableFreeSpace = Utils.freeSpace(folderPair.localFolder())
        // Under 256 MiB free, a plain Exception is thrown; downloadAndHandleErrors does not catch
        // it, so it reaches downloadInBackground and stops every download.
        if (availableFreeSpace in 0..<268435456L) {
            val reason = "Device storage is almost full"
            Logger.error("${reason}, only {} bytes left", availableFreeSpace)
            syncEventDb.addError(context.getString(R.string.storage_almost_full))
            throw Exception(reason)
        }
        // Enough room for the reserve but not for this file only skips this file: with 300 MiB
        // free and a 100 MiB entry, 300 is below 100 + 256, so a non-fatal exception is raised and
        // recorded.
        if (availableFreeSpace >= 0L &&
            availableFreeSpace < entry.size() + 268435456L
        ) {
            Logger.error(
                "Not enough free space to store new file ({} bytes), only {} bytes left",
                entry.size(), availableFreeSpace
            )
            syncEventDb.addError(
                String.format(
                    context.getString(R.string.not_enough_space_for_file),
                    Utils.formatSize(entry.size())
                )
            )
            throw NonFatalRemoteException("Not enough free space to save new file")
        }

        Logger.info(
            "Downloading {} {} bytes ...",
            entry.path(), entry.size()
        )
        val startTime = System.currentTimeMillis()

        // The local path from the folder pair may be rewritten by the analysis step's folder
        // resolution, in which case the same filename is placed in the resolved folder.
        val locPath = folderPair.localPath(entry.path(), syncItemDb)
        var localFile = LocalFile(locPath)
        val locWD = syncEngine.analysis().resolveLocalFolder(localFile.parentPath())
        if (locWD != localFile.parentPath()) {
            val nFullPath = File(locWD, localFile.name())
            localFile = LocalFile(nFullPath)
        }

        // A file sitting where the parent folder should be, or a folder that cannot be created,
        // fails just this download; the existence check after mkdirs covers another thread
        // creating it at the same moment.
        val parentFolder = localFile.parentFile()
        if (parentFolder.exists()) {
            if (!parentFolder.isDirectory()) {
                throw NonFatalRemoteException(
                    "Expected this to be a folder but it is not: " + parentFolder.path()
                )
            }
        } else if (!parentFolder.mkdirs() && !parentFolder.exists()) {
            throw NonFatalRemoteException("Can't create local folder: " + parentFolder.path())
        }

        // Paths needing document access cannot take a plain rename, so the temp file lives in a
        // temp directory and is later copied in; otherwise it sits beside the target and is
        // renamed.
        val useDocumentAccess = StorageUtils.needsDocumentAccess(parentFolder.path())
        // The temp name is the target name with a ".#" prefix and ".tmp" suffix, e.g. photo.jpg
        // becomes .#photo.jpg.tmp.
        val locFileTmp = ".#" + localFile.name() + ".tmp"
        var locFTmp: File

        if (useDocumentAccess) {
            // The preferred temp dir is dropped for the default one when its free space is
            // positive but below 256 MiB plus twice the file size; a reading of zero or less keeps
            // it.
            var tmpDirFile = Utils.preferredTempDir()
            if (tmpDirFile != null) {
                val free = Utils.freeSpace(tmpDirFile.path)
                if (free in 1..<(268435456L + entry.size() * 2)) {
                    tmpDirFile = null
                }
            }
            if (tmpDirFile == null) {
                tmpDirFile = Utils.defaultTempDir()
            }
            locFTmp = File(tmpDirFile, locFileTmp)
        } else {
            locFTmp = File(parentFolder.path(), locFileTmp)
        }

        // Look for local file with same content
        var useLocalSameContentFile = false
        // If another synced file already has this content hash, exists locally with the same
        // length and rehashes to the same value, it is copied into the temp file and no network
        // download happens.
        if (entry.contentHash() != null) {
            entry.contentHash()?.let {
                val itemContentHashMatch = syncItemDb.findByContentHash(it)
                if (itemContentHashMatch != null) {
                    val filePath = File(itemContentHashMatch.localFolder(), itemContentHashMatch.localName()!!)
                    val locFileContentHashMatch = LocalFile(filePath)
                    if (locFileContentHashMatch.exists()
                        && locFileContentHashMatch.length() == entry.size()
                    ) {
                        // The local file is rehashed with the remote's own hash method, so a stale
                        // database record cannot cause a wrong copy.
                        val contentHash = remote.contentHash(locFileContentHashMatch)
                        if (entry.contentHash().equals(contentHash, ignoreCase = true)) {
                            Utils.copyFile(locFileContentHashMatch, locFTmp)
                            Logger.info(
                                "Reused local file with the same content hash: {}",
                                locFileContentHashMatch.path()
                            )
                            useLocalSameContentFile = true
                        }
                    }
                }
            }
        }

        // Progress updates go straight to the TransferProgress created in downloadInBackground.
        val progressCallback = ProgressCallback { downloaded ->
            reportDownloadProgress(progress, downloaded)
        }

        // A download counts as done when the local copy was reused or remote.download returned
        // non-null; a null result falls to the failure branch at the end.
        var download = useLocalSameContentFile
        if (!useLocalSameContentFile) {
            download = remote.download(
                entry, locFTmp, progressCallback
            ) != null
        }

        // The temp file is verified before it replaces anything, so a partial or wrong download
        // never overwrites the existing local file.
        if (download) {
            if (!locFTmp.exists()) {
                val errMsg = String.format(
                    Locale.US,
                    "Newly downloaded file should be stored in %s but we don't see it",
                    locFTmp.path
                )
                Logger.error("{}", errMsg)
                syncEventDb.addEvent(
                    folderPair, 502, null, entry.path(),
                    entry.size(), null
                )
                throw NonFatalRemoteException(errMsg)
            }

            val locFTmpLen = locFTmp.length()

            // Sizes must match exactly when the server size is exact or the temp file is at least
            // as large; only a smaller temp file with an inexact server size is let through.
            val diff = entry.size() - locFTmpLen
            // Example: server reports 1000 bytes, inexact; a 900-byte temp file only logs a
            // warning, but a 1100-byte one gives diff -100 and fails.
            if (entry.isSizeExact() || diff <= 0L) {
                if (entry.size() != locFTmpLen) {
                    val errMsg = String.format(
                        Locale.US,
                        "The size of downloaded file %s is %d, but it should be %d",
                        locFTmp.path, locFTmpLen, entry.size()
                    )
                    Logger.error("{}", errMsg)
                    syncEventDb.addEvent(
                        folderPair, 502, null,
                        entry.path(), entry.size(), null
                    )
                    throw NonFatalRemoteException(errMsg)
                }

                // The hash is compared only when both sides have one; a null local hash skips the
                // check.
                if (entry.contentHash() != null) {
                    val contentHash = remote.contentHash(LocalFile(locFTmp))
                    if (contentHash != null
                        && !entry.contentHash().equals(contentHash, ignoreCase = true)
                    ) {
                        Logger.error(
                            "File content hash mismatch: {}. Expected: {}, actual: {}",
                            entry.name(), entry.contentHash(), contentHash
                        )
                        throw NonFatalRemoteException("File content hash mismatch")
                    }
                }
            } else {
                // This branch accepts the file with only a log line, so hash checking is skipped
                // too.
                Logger.warn(
                    "File was downloaded successfully but server reports incorrect file size {} ({}) => {} ({})",
                    entry.path(), entry.size(), locFTmp.path, locFTmpLen
                )
            }

            // A failed comparison is treated as different, so the temp file replaces the local
            // one.
            var sameFile: Boolean
            try {
                sameFile = Utils.contentEquals(localFile, locFTmp)
            } catch (e: IOException) {
                sameFile = false
                Logger.error(
                    "Can't compare file contents: {} <=> {}",
                    localFile.path(), locFTmp.path
                )
            }
            // Identical content leaves the existing local file and its timestamp untouched; the
            // download still counts and updates the database below.
            if (sameFile) {
                Logger.info(
                    "Downloaded file is same as local file {}",
                    localFile.path()
                )
                locFTmp.delete()
            } else {
                // With document access the old file is deleted first and the temp content is
                // streamed into it; the temp file is removed whether or not the copy succeeds.
                if (useDocumentAccess) {
                    if (localFile.exists()) {
                        if (localFile.delete()) {
                            Logger.info("Deleted existing old {}", localFile.path())
                            syncItemDb.findByRemote(entry.parentPath(), entry.name())?.let {
                                syncItemDb.delete(it)
                            }
                        } else {
                            Logger.warn("Can't delete existing old {}", localFile.path())
                        }
                    }

                    // Any copy failure is wrapped as non-fatal, so only this file fails.
                    try {
                        Utils.copyStream(FileInputStream(locFTmp), localFile.outputStream())
                    } catch (e: Exception) {
                        throw NonFatalRemoteException(e)
                    } finally {
                        locFTmp.delete()
                    }

                    // The length check catches a truncated copy; the partial target is deleted so
                    // a broken file is not left behind.
                    if (localFile.length() != locFTmpLen) {
                        localFile.delete()
                        val errMsg = "Can't save " + localFile.path() +
                                ", expected size: " + locFTmpLen + " bytes" +
                                ", actual: " + localFile.length() + " bytes"
                        Logger.error("{}", errMsg)
                        throw NonFatalRemoteException(errMsg)
                    }
                } else {
                    // The old file is removed first because renameTo may fail when the target
                    // exists; a failed rename leaves the temp file in place and fails this file.
                    if (localFile.exists()) {
                        localFile.delete()
                    }
                    if (!locFTmp.renameTo(File(localFile.path()))) {
                        val errMsg = String.format(
                            Locale.US,
                            "Can't rename temp file to real filename after download: %s => %s",
                            locFTmp.path, localFile.path()
                        )
                        Logger.error("{}", errMsg)
                        throw NonFatalRemoteException(errMsg)
                    }
                }

                // The remote modified time is copied to the local file only when it is positive;
                // failing to set it is logged and not an error.
                if (entry.modifiedTime() > 0L && !localFile.setLastModified(entry.modifiedTime())) {
                    Logger.warn(
                        "Fail to setLastModified for {}",
                        localFile.path()
                    )
                }

                Utils.notifyFileChanged(File(localFile.path()))
            }

            // The counter is read and written under the state lock because several download
            // threads update it.
            synchronized(syncState) { syncState.setDownloadedCount(syncState.downloadedCount() + 1) }
            // The record is looked up by remote location so a re-download updates the existing
            // sync item instead of adding a second one.
            val syncItem = syncItemDb.findByRemote(entry.parentPath(), entry.name()) ?: SyncItem()
            syncItem.setLocalFile(localFile)
            syncItem.setRemoteEntry(entry)
            syncItem.setSyncTime(System.currentTimeMillis())
            syncItemDb.save(syncItem)
            syncEventDb.addEvent(
                folderPair, 501, localFile.path(),
                entry.path(), entry.size(), null
            )

            // Download-then-delete removes the remote copy right away only when no delete delay is
            // configured; otherwise nothing is deleted here.
            if (removeRemote && folderPair.deleteDelay() <= 0L) {
                try {
                    // The remote entry is fetched again first, so a file already gone is not
                    // deleted but its record is still cleared and the deletion counted.
                    if (remote.fileEntry(entry.path()) != null) {
                        if (remote.account().supportsTrash() && folderPair.useTrash()) {
                            remote.trash(entry.path())
                        } else {
                            remote.delete(entry.path())
                        }
                    }
                    syncItemDb.findByRemote(entry.parentPath(), entry.name())?.let {
                        syncItemDb.delete(it)
                    }
                    synchronized(syncState) { syncState.setRemoteDeletedCount(syncState.remoteDeletedCount() + 1) }
                    syncEventDb.addEvent(
                        folderPair, 601, null,
                        entry.path(), entry.size(), null
                    )
                } catch (ex: NonFatalRemoteException) {
                    Logger.error("Failed to delete remote {}", entry.path(), ex)
                    syncEventDb.addAccountEvent(
                        remote.account(),
                        102,
                        ex.localizedMessage
                    )
                }
            }

            // Speed is bytes per second: a 2,000,000-byte file in 500 ms gives 2,000,000 × 1000 /
            // 500 = 4,000,000; maxOf keeps a zero-millisecond transfer from dividing by zero.
            val t2 = System.currentTimeMillis() - startTime
            Logger.info(
                "Downloaded {} {} bytes {}ms {}",
                entry.path(), localFile.length(), t2,
                Utils.formatSpeed(localFile.length() * 1000 / maxOf(t2, 1L))
            )
        } else {
            // A null result from remote.download is recorded as a failed download without
            // throwing, so the batch continues.
            Logger.error("Failed to download {}", entry.name())
            syncEventDb.addEvent(
                folderPair, 502, localFile.path(),
                entry.path(), entry.size(), null
            )
        }
    }

    private fun reportDownloadProgress(progress: TransferProgress, downloadedBytes: Long) {
        progress.onProgress(downloadedBytes)
    }

    private fun downloadAndHandleErrors(
        progress: TransferProgress,
        locFile: File,
        entry: RemoteEntry,
        localToUpload: MutableList<LocalFile>,
        conflictFiles: MutableMap<String, String>
    ) {
        // The parent of the planned local path is only used in log messages.
        val parentFolder = locFile.parentFile!!

        // The conflict check runs only after downloadFile returns normally, so a skipped or failed
        // download keeps its conflict copy.
        try {
            downloadFile(
                progress, entry,
                folderPair.syncMethod() == SyncMethod.DOWNLOAD_THEN_DELETE
            )
            resolveFalseConflict(entry, localToUpload, conflictFiles)
        } catch (e: SkipGoogleDocsRemoteException) {
            Logger.error(
                "Failed to download file {} => {}",
                entry.path(), parentFolder.path, e
            )
            syncEventDb.addEvent(
                folderPair, 734, null,
                entry.path(), entry.size(), e.localizedMessage
            )
        } catch (e: NonFatalRemoteException) {
            Logger.error(
                "Failed to download file {} => {}",
                entry.path(), parentFolder.path, e
            )
            syncEventDb.addEvent(
                folderPair, 502, null,
                entry.path(), entry.size(), e.localizedMessage
            )
        } catch (e: RemoteException) {
            Logger.error(
                "Failed to download file {} => {}",
                entry.path(), parentFolder.path, e
            )
            syncEventDb.addEvent(
                folderPair, 502, null,
                entry.path(), entry.size(), null
            )
            // A RemoteException caused by a missing file counts as a per-file failure; any other
            // cause is rethrown and stops the pool.
            if (e.cause !is FileNotFoundException) throw e
        } catch (e: FileNotFoundException) {
            Logger.error(
                "Failed to download file {} => {}",
                entry.path(), parentFolder.path, e
            )
            syncEventDb.addEvent(
                folderPair, 502, null,
                entry.path(), entry.size(), null
            )
        } catch (e: IOException) {
            // An IOException is swallowed only when its message is exactly three characters
            // starting with "4" and is not "401": "404" is ignored, while "401", "500" or a null
            // message is rethrown.
            val errMsg = e.message
            if (errMsg == null || errMsg == "401"
                || !errMsg.startsWith("4") || errMsg.length != 3
            ) {
                throw e
            }
        }
    }

    /**
     * Validate local filename according to file system rules
     */
    private fun isValidLocalFilename(locFile: File): Boolean {
        // An existing file already has a name the filesystem accepts, so the rules below apply
        // only to new names.
        if (locFile.exists()) return true

        val filename = locFile.name

        // 1. Cannot start or end with space
        if (filename.startsWith(" ") || filename.endsWith(" ")) {
            return false
        }

        // 2. Cannot end with dot
        if (filename.endsWith(".")) {
            return false
        }

        // 3. Cannot contain newline or carriage return
        if (filename.contains("\n") || filename.contains("\r")) {
            return false
        }

        // 4. Must match allowed character pattern
        if (!filenamePattern.matcher(filename).matches()) {
            // Try to create a test file to verify the filesystem accepts the name
            val testFolder = File(folderPair.localFolder())
            // If the local root folder is missing the name is accepted without a probe.
            if (testFolder.exists() && testFolder.isDirectory) {
                // The probe file is placed in the pair's root folder, not the file's own folder,
                // under a ".#tst" prefix.
                val testFile = LocalFile(File(folderPair.localFolder(), ".#tst$filename"))
                // Creating and deleting the probe shows whether the filesystem takes the name; a
                // failed create rejects the download.
                if (!testFile.exists()) {
                    val success = StorageUtils.createFile(testFile)
                    if (!success) {
                        Logger.error(
                            "Invalid filename {}, failed to create test file {}",
                            locFile.path, testFile.path()
                        )
                    }
                    testFile.delete()
                    return success
                } else {
                    // An existing probe file proves the name is usable, so it is deleted and the
                    // name accepted.
                    testFile.delete()
                    return true
                }
            }
        }

        return true
    }

    // --- Dedupe ---

    /**
     * Sort the remote files and drop entries with a duplicate path, keeping the first one.
     * @param toDownload the list of remote files to deduplicate
     */
    private fun dedupeDownloads(toDownload: ArrayList<RemoteEntry>) {
        // Files under 32 MiB, or of equal size, are ordered by path;
        // otherwise the smaller file comes first
        toDownload.sortWith { o1, o2 ->
            if ((o1.size() < 33554432L
                        && o2.size() < 33554432L)
                || o1.size() == o2.size()
            ) {
                (o1.path()).compareTo(o2.path(), ignoreCase = true)
            } else {
                // Example: entries of 10 MiB and 40 MiB are not both under 32 MiB and differ in
                // size, so the 10 MiB one sorts first; two 5 MiB entries sort by path.
                o1.size().compareTo(o2.size())
            }
        }

        // Paths are sorted ignoring case but deduplicated by exact string, so paths differing only
        // in case are both kept.
        val seenNames = HashSet<String>()
        val result = ArrayList<RemoteEntry>()

        // After sorting, the first entry for a path wins, and the list is refilled in place so the
        // caller's list reflects the result.
        for (remoteFile in toDownload) {
            if (seenNames.add(remoteFile.path())) {
                result.add(remoteFile)
            }
        }
        toDownload.clear()
        toDownload.addAll(result)
    }

    /**
     * Sort the local files and drop entries with a duplicate path, keeping the first one.
     * @param toUpload the list of local files to deduplicate
     */
    private fun dedupeUploads(toUpload: ArrayList<LocalFile>) {
        // Files under 32 MiB, or of equal size, are ordered by path;
        // otherwise the smaller file comes first
        toUpload.sortWith { o1, o2 ->
            if ((o1.length() < 33554432L
                        && o2.length() < 33554432L)
                || o1.length() == o2.length()
            ) {
                (o1.path()).compareTo(o2.path(), ignoreCase = true)
            } else {
                o1.length().compareTo(o2.length())
            }
        }

        // Same rule as downloads: the first local file for an exact path string is kept in sorted
        // order.
        val seenNames = HashSet<String>()
        val result = ArrayList<LocalFile>()

        for (localFile in toUpload) {
            if (seenNames.add(localFile.path())) {
                result.add(localFile)
            }
        }
        toUpload.clear()
        toUpload.addAll(result)
    }

    // --- Upload ---

    private fun uploadInBackground(
        file: LocalFile,
        folderCache: MutableMap<String, RemoteEntry>,
        executor: ExecutorService,
        firstException: AtomicReference<Exception?>
    ) {
        // Mirrors downloadInBackground: the cancellation check, the first-exception record and the
        // pool shutdown work the same way for uploads.
        try {
            syncEngine.checkCancelled()
            val progress = TransferProgress(syncState, false, file.path(), file.length())
            try {
                uploadFile(progress, file, folderCache)
            } finally {
                progress.finish()
            }
        } catch (e: Exception) {
            Logger.error("Exception occurred while uploading {}", file.path(), e)
            // Locking on this object makes the null check and set one step for all threads.
            synchronized(this) {
                if (firstException.get() == null) {
                    firstException.set(e)
                }
            }
            // Interrupts other uploads and drops queued ones after the first unexpected error.
            executor.shutdownNow()
        }
    }

    private fun uploadFile(
        progress: TransferProgress,
        file: LocalFile,
        folderCache: MutableMap<String, RemoteEntry>
    ) {
        // The engine may map the listed file to another LocalFile; every later path, size and
        // database step uses the mapped one.
        val localFile = syncEngine.resolveLocalFile(file)

        Logger.info(
            "Uploading {} {} bytes ...",
            localFile.path(), localFile.length()
        )
        val startTime = System.currentTimeMillis()

        // The remote folder is the parent of the remote folder plus the relative path, passed
        // through the analysis step's folder resolution, so it matches the key under which the
        // folder cache stores it.
        val remotePath = folderPair.remoteRelativePath(localFile.path())
        val locPath = folderPair.remoteFolder() + remotePath
        val remoteFolderPath = syncEngine.analysis()
            .resolveRemoteFolder(File(locPath).parent!!)

        val fileSize = localFile.length()
        var remFile: RemoteEntry? = null
        try {
            // A hint for an already uploaded remote file with the same size and hash is passed to
            // upload.
            val remFileHint = findRemoteEntry(localFile)
            // The cache is checked before locking so threads whose folder is already known skip
            // the lock.
            var folderHint = folderCache[remoteFolderPath]
            if (folderHint == null) {
                // Locking on the remote object makes lookup and creation one step across threads,
                // so two uploads into a new folder do not both create it.
                synchronized(remote) {
                    folderHint = remote.folderEntry(remoteFolderPath)
                    if (folderHint == null) {
                        folderHint = remote.createFolder(remoteFolderPath)
                    }
                    if (folderHint == null) {
                        throw RemoteException("Failed to find/create folder $remoteFolderPath")
                    }
                    // Storing the entry lets later uploads into the same folder skip the remote
                    // lookup.
                    folderCache[remoteFolderPath] = folderHint!!
                }
            }

            remFile = remote.upload(
                folderHint!!, localFile, remFileHint
            ) { uploaded -> reportUploadProgress(progress, uploaded) }
        } catch (e: NonFatalRemoteException) {
            Logger.error(
                "Failed to upload file {} => {}",
                localFile.path(), remoteFolderPath, e
            )
            syncEventDb.addEvent(
                folderPair, 403, localFile.displayPath(), null,
                localFile.length(), e.localizedMessage
            )
            return
        } catch (e: RemoteException) {
            // If user deletes file while we were uploading it
            if (e.cause !is FileNotFoundException) throw e
            // Only a RemoteException caused by FileNotFoundException is treated as a deleted
            // source file and skipped; other causes were rethrown just above.
            Logger.warn(
                "User deleted file under our feet {}",
                localFile.path(), e
            )
            syncEventDb.addEvent(
                folderPair, 101,
                localFile.displayPath(), null, localFile.length(), context.getString(R.string.file_deleted_during_upload)
            )
            return
        }

        // A null upload result is recorded as a per-file error, not an exception, and the file is
        // not counted as uploaded.
        if (remFile == null) {
            Logger.error(
                "Huh? Cannot fetch metadata for the file we just uploaded {} => {}",
                localFile.path(), locPath
            )
            syncEventDb.addEvent(
                folderPair, 403, localFile.displayPath(), null,
                localFile.length(), context.getString(R.string.upload_metadata_error)
            )
            return
        }

        // Same size rule as downloads: exact or non-smaller remote sizes must match, while a
        // larger local file with an inexact remote size is accepted with a warning.
        val diff = remFile.size() - fileSize
        if (remFile.isSizeExact() || diff <= 0L) {
            if (remFile.size() != fileSize) {
                Logger.error(
                    "File was uploaded successfully but server reports bad file size {} ({}) => {} ({})",
                    localFile.path(), localFile.length(), locPath, remFile.size()
                )
                syncEventDb.addEvent(
                    folderPair, 403, localFile.displayPath(), null,
                    localFile.length(), context.getString(R.string.upload_metadata_error)
                )
                return
            }
        } else {
            Logger.warn(
                "File was uploaded successfully but server reports incorrect file size {} ({}) => {} ({})",
                localFile.path(), localFile.length(), locPath, remFile.size()
            )
        }

        // The counter is updated under the state lock because upload threads share it.
        synchronized(syncState) { syncState.setUploadedCount(syncState.uploadedCount() + 1) }
        syncState.publish()

        // The record is looked up by local location, so re-uploading the same local file updates
        // its existing sync item.
        val syncItem = syncItemDb.findByLocal(localFile.parentPath(), localFile.name()) ?: SyncItem()
        syncItem.setLocalFile(localFile)
        syncItem.setRemoteEntry(remFile)
        syncItem.setSyncTime(System.currentTimeMillis())
        syncItemDb.save(syncItem)
        syncEventDb.addEvent(
            folderPair, 401, localFile.path(), remFile.path(),
            remFile.size(), null
        )

        val t2 = System.currentTimeMillis() - startTime
        Logger.info(
            "Uploaded {} {} bytes {}ms {}",
            localFile.path(), localFile.length(), t2,
            Utils.formatSpeed(localFile.length() * 1000 / maxOf(t2, 1L))
        )

        // Upload-then-delete removes the local file right away only when no delete delay is set.
        if (folderPair.syncMethod() == SyncMethod.UPLOAD_THEN_DELETE && folderPair.deleteDelay() <= 0L) {
            Logger.info("Deleting local {}", localFile.path())
            // The delete result is not checked, so the record is cleared and the deletion counted
            // even if the file remains.
            localFile.delete()
            syncItemDb.findByLocal(localFile.parentPath(), localFile.name())?.let {
                syncItemDb.delete(it)
            }
            synchronized(syncState) { syncState.setLocalDeletedCount(syncState.localDeletedCount() + 1) }
            syncEventDb.addEvent(
                folderPair, 602, localFile.path(), null,
                localFile.length(), null
            )
        }
    }

    private fun reportUploadProgress(progress: TransferProgress, uploadedBytes: Long) {
        progress.onProgress(uploadedBytes)
    }

    // --- Public API ---

    @Throws(InterruptedException::class)
    fun runDownloads(
        toDownload: ArrayList<RemoteEntry>,
        localToUpload: ArrayList<LocalFile>,
        conflictFiles: MutableMap<String, String>
    ) {
        // A pair whose sync method cannot download returns without touching sync state.
        if (!folderPair.syncMethod().canDownload()) {
            return
        }

        // The upload start time is zeroed and the byte totals reset so progress reporting reflects
        // only this download run.
        syncState.setDownloadStartTime(System.currentTimeMillis())

        syncState.setUploadStartTime(0L)
        syncState.setDownloadTotalBytes(0L)
        syncState.setDownloadedBytes(0L)

        // Deduplication runs before tasks are queued, so each remote path is downloaded at most
        // once per run.
        dedupeDownloads(toDownload)

        // The pool has one thread when the account does not support parallel downloads, so files
        // then download one after another in sorted order.
        val numTasks =
            if (remote.account().supportsParallelDownload()) {
                AppSettings.getInstance().downloadThreadCount()
            } else {
                1
            }
        val executor = Executors.newFixedThreadPool(numTasks)

        val firstException = AtomicReference<Exception?>()
        for (remFile in toDownload) {
            // The planned local path is worked out on the calling thread so the filename check can
            // reject the file before a task is queued.
            val tmpLocFile = File(folderPair.localPath(remFile.path(), syncItemDb))

            // A remote name containing a slash or failing the local filename rules is recorded and
            // skipped; no task is queued.
            if (remFile.name().contains("/") || !isValidLocalFilename(tmpLocFile)) {
                Logger.warn(
                    "Remote filename {} contains invalid chars, skip",
                    remFile.name()
                )

                val cloudName = syncEngine.remoteStorage().account().cloudName()
                syncEventDb.addEvent(
                    folderPair, 502, null, remFile.path(),
                    remFile.size(),
                    Phrase.from(context, R.string.invalid_remote_filename)
                        .put("cloud_name", cloudName)
                        .put("file_name", remFile.name())
                        .format().toString()
                )
            } else {
                // Every task gets the same executor and first-exception holder, so a fatal error
                // in any one stops the rest.
                executor.execute {
                    downloadInBackground(
                        remFile, tmpLocFile, localToUpload, conflictFiles, executor, firstException
                    )
                }
            }
        }

        // shutdown lets queued tasks finish; awaitTermination waits up to 24 hours, and the final
        // shutdownNow interrupts anything still running after that.
        executor.shutdown()
        executor.awaitTermination(24L, TimeUnit.HOURS)
        executor.shutdownNow()
        syncState.publish()

        // The first fatal error from any task is rethrown here only after the pool has stopped and
        // state has been published.
        firstException.get()?.let { throw it }
    }

    @Throws(InterruptedException::class)
    fun deleteLocalFiles(localToDelete: List<LocalFile>) {
        // Local deletions run only for two-way, upload-then-delete and download-mirror pairs.
        if (folderPair.syncMethod() != SyncMethod.TWO_WAY
            && folderPair.syncMethod() != SyncMethod.UPLOAD_THEN_DELETE
            && folderPair.syncMethod() != SyncMethod.DOWNLOAD_MIRROR
        ) {
            return
        }
        for (localFile in localToDelete) {
            // Cancellation is checked before each top-level entry, so a long list can stop between
            // items but not inside a recursive folder delete.
            syncEngine.checkCancelled()

            Logger.info("Deleting local {}", localFile.path())
            syncState.setStatusMessage(context.getString(R.string.status_deleting_local))
            syncState.setStatusPath(localFile.path())
            syncState.publish()

            // The recursive count includes every deleted child, so one folder with three files
            // adds four.
            val deleteCount = deleteLocalRecursive(localFile)
            syncState.setLocalDeletedCount(syncState.localDeletedCount() + deleteCount)
            syncState.publish()
        }
    }

    @Throws(RemoteException::class, InterruptedException::class)
    fun deleteRemoteFiles(remoteToDelete: List<RemoteEntry>) {
        // Remote deletions run only for two-way, download-then-delete and upload-mirror pairs.
        if (folderPair.syncMethod() != SyncMethod.TWO_WAY
            && folderPair.syncMethod() != SyncMethod.DOWNLOAD_THEN_DELETE
            && folderPair.syncMethod() != SyncMethod.UPLOAD_MIRROR
        ) {
            return
        }

        for (remFile in remoteToDelete) {
            syncEngine.checkCancelled()

            Logger.info("Deleting remote {}", remFile.path())
            val startTime = System.currentTimeMillis()

            // The status text names the cloud through a Phrase template filled with the account's
            // cloud name.
            val cloudName = syncEngine.remoteStorage().account().cloudName()
            syncState.setStatusMessage(
                Phrase.from(context, R.string.status_deleting_remote)
                    .put("cloud_name", cloudName)
                    .format().toString()
            )
            syncState.setStatusPath(remFile.path())
            syncState.publish()

            try {
                // Folder and file entries are fetched with separate calls; a null result means the
                // item is already gone and nothing is deleted.
                val existingRemFile =
                    if (remFile.isFolder()) {
                        remote.folderEntry(remFile.path())
                    } else {
                        remote.fileEntry(remFile.path())
                    }

                // Trash is used only when the account supports it and the pair enables it.
                if (existingRemFile != null) {
                    if (remote.account().supportsTrash() && folderPair.useTrash()) {
                        remote.trash(remFile.path())
                    } else {
                        remote.delete(remFile.path())
                    }
                }
            } catch (e: NonFatalRemoteException) {
                Logger.error("Failed to delete remote {}", remFile.path(), e)
                syncEventDb.addEvent(
                    folderPair, 102, null, remFile.path(),
                    remFile.size(),
                    "Failed to delete (" + e.localizedMessage + ")"
                )
                // A non-fatal failure records an event and moves to the next entry without
                // clearing the record or counting; other RemoteExceptions leave the method.
                continue
            }

            // Reached even when the item was already missing remotely, so its record is cleared
            // and it is counted as deleted.
            syncItemDb.findByRemote(remFile.parentPath(), remFile.name())?.let {
                syncItemDb.delete(it)
            }
            syncEventDb.addEvent(
                folderPair,
                601, null, remFile.path(), remFile.size(), null
            )

            val t2 = System.currentTimeMillis() - startTime
            Logger.info(
                "Deleted remote {} {}ms",
                remFile.path(), t2
            )
            syncState.setRemoteDeletedCount(syncState.remoteDeletedCount() + 1)
            syncState.publish()
        }
    }

    @Throws(InterruptedException::class)
    fun runUploads(toUpload: ArrayList<LocalFile>) {
        // Pairs whose sync method cannot upload return before any state is reset.
        if (!folderPair.syncMethod().canUpload()) {
            return
        }

        // Download start time is zeroed and upload byte counters reset so progress reflects only
        // this upload run.
        syncState.setUploadStartTime(System.currentTimeMillis())

        syncState.setDownloadStartTime(0L)
        syncState.setUploadTotalBytes(0L)
        syncState.setUploadedBytes(0L)

        dedupeUploads(toUpload)

        // Thread-safe map shared by all upload tasks as the folder cache in uploadFile, keyed by
        // remote folder path.
        val createdRemote = ConcurrentHashMap<String, RemoteEntry>()

        val numTasks =
            if (remote.account().supportsParallelUpload()) {
                AppSettings.getInstance().uploadThreadCount()
            } else {
                1
            }
        val executor = Executors.newFixedThreadPool(numTasks)

        val firstException = AtomicReference<Exception?>()
        for (locFile in toUpload) {
            // Readability and size limits are checked on the calling thread; rejected files get
            // their event there and no task is queued.
            if (!isTransferable(locFile)) {
                continue
            }

            executor.execute {
                uploadInBackground(locFile, createdRemote, executor, firstException)
            }
        }

        // Same drain sequence as downloads: wait up to 24 hours, then interrupt whatever is left.
        executor.shutdown()
        executor.awaitTermination(24L, TimeUnit.HOURS)
        executor.shutdownNow()
        syncState.publish()

        // Rethrows the first fatal upload error only after all tasks have stopped.
        firstException.get()?.let { throw it }
    }

    /**
     * Find the RemoteEntry of a previously synced file with the same size and content hash.
     * @param localFile the local file we want to check
     * @return RemoteEntry object of existing uploaded file or null
     */
    fun findRemoteEntry(localFile: LocalFile): RemoteEntry? {
        // A size match in the database is checked first as a cheap gate, so the local file is
        // hashed only when some synced item has the same length.
        val itemSizeMatch = syncItemDb.findBySize(localFile.length())
            ?: return null

        // A null hash, for example when the remote cannot hash files, ends the search with null.
        val contentHash = remote.contentHash(localFile)
        if (contentHash != null) {
            val itemContentHashMatch = syncItemDb.findByContentHash(contentHash)
            if (itemContentHashMatch != null) {
                // The remote path is rebuilt from the matching record's remote folder and name.
                val rePath = File(itemContentHashMatch.remoteFolder(), itemContentHashMatch.remoteName()!!).path
                try {
                    // The live remote entry must still have the same size and, ignoring case, the
                    // same hash; a stale record whose remote file changed or vanished gives null.
                    val existingRemFile = remote.fileEntry(rePath)
                    if (existingRemFile != null
                        && existingRemFile.size() == localFile.length()
                        && contentHash.equals(existingRemFile.contentHash(), ignoreCase = true)
                    ) {
                        return existingRemFile
                    }
                } catch (e: RemoteException) {
                    // A lookup failure only loses the hint, so it is logged and the method falls
                    // through to null.
                    Logger.error("Can't fetch RemoteEntry for {}", rePath, e)
                }
            }
        }

        // Null tells uploadFile to upload without a hint.
        return null
    }
}
