/*
 * Keys for the measurements that a TestResult stores, one Long value per key.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result;

public enum Parameter {
    MIN_MS,
    AVG_MS,
    MAX_MS,
    MIN_CHUNK_DOWNLOAD_SPEED,
    AVG_CHUNK_DOWNLOAD_SPEED,
    FILE_DOWNLOAD_SPEED,
    MIN_FILE_DOWNLOAD_SPEED,
    AVG_FILE_DOWNLOAD_SPEED
}
