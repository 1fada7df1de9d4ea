/*
 * Callback interface reporting bytes read so far against a total.
 */
package ibc.mobile.sport.workers;

public interface ProgressListener {
    void onProgressUpdate(long bytesRead, long totalBytes);
}
