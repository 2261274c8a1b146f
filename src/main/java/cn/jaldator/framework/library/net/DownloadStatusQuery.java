/*
 * Reads a single int column of one DownloadManager entry, its status, through the download manager
 * handed to the constructor.
 */
package cn.jaldator.framework.library.net;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.Method;

/**
 * Helper class to query DownloadManager.
 *
 */
public class DownloadStatusQuery {

    public static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");
    private DownloadManager downloadManager;

    private static boolean reflectionReady = false;
    private static boolean reflectionFailed = false;
    private static Method pauseMethod = null;
    private static Method resumeMethod = null;

    public DownloadStatusQuery(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    /**
     * Returns one of DownloadManager's STATUS_ values, or -1 when no download has this id.
     */
    public int getDownloadStatus(long downloadId) {
    	return queryColumn(downloadId, DownloadManager.COLUMN_STATUS);
    }
    
    /**
     * Filters by id so at most one row matches, reads that row's column as an int, and closes the
     * cursor in finally even on the early return.
     */
    private int queryColumn(long downloadId, String columnName) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndex(columnName);
                return cursor.getInt(index);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

}
