package com.calvezo.app.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.calvezo.app.CalveZoTV;

public class FileSystemTools {

    /**
     * Replace invalid characters by underscore char
     *
     * @param fileName the file name to check
     * @return the file name with invalid characters replaced, or null if fileName is null
     */
    public static String verifyFileName(String fileName) {
        String result = fileName;

        // Each of these characters becomes '_'. For example, "a/b:c?" gives "a_b_c_".
        char[] chars = "|\\?*<\":>+[]'/".toCharArray();

        if (result != null) {
            for (char ch : chars) {
                result = result.replace(ch, '_');
            }
        }

        return result;
    }

    /**
     * Verify that the external storage is available and the state variable contains the mounted text
     *
     * @return true if the external storage is mounted
     */
    public static boolean isSdCardAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Retrieves the real path from a Uri
     *
     * @return the real path as a String
     */
    public static String getFilePathByUri(Uri mediaUri) {
        String mediaPath = null;
        if (mediaUri != null) {
            // Check if the file is in the sd card
            if (mediaUri.getScheme().compareTo(ContentResolver.SCHEME_FILE) == 0) {
                mediaPath = mediaUri.getPath();
            } else if (mediaUri.getScheme().toString().compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
                // Content URI: read the file path from the _data column
                Cursor cursor = CalveZoTV.getInstance().getContentResolver().query(mediaUri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                    // The column value is parsed as a Uri, so a plain file path comes back as-is
                    // unless it contains '?' or '#'.
                    Uri uri = Uri.parse(cursor.getString(columnIndex));
                    mediaPath = uri.getPath();
                }
                cursor.close();
            }
        }
        return mediaPath;
    }

}
