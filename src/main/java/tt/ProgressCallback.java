package tt;

/**
 * Receives the number of bytes transferred so far for one file.
 */
@FunctionalInterface
public interface ProgressCallback {
    void onProgress(long bytesSoFar);
}
