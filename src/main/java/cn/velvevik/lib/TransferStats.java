package cn.velvevik.lib;

/**
 * Plain counters and times with package-private fields; nothing here fills them in.
 */
public class TransferStats{
    long startTime;
    long endTime;
    long totalBytes;
    int folderCount;
    int fileCount;
    int errorCount;
    int retryCount;
}
