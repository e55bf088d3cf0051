package xzr.La.systemtoolbox.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    /**
     * File path of a picked document, so shell commands can read it. A file:// uri gives its own
     * path, a provider that reports the file's path (the "_data" column) gives that one; any other
     * content is copied into the cache directory under its display name.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int data = cursor.getColumnIndex("_data");
                    if (data >= 0 && cursor.getString(data) != null && new File(cursor.getString(data)).canRead()) {
                        String path = cursor.getString(data);
                        cursor.close();
                        return path;
                    }
                    int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (display >= 0) {
                        name = cursor.getString(display);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        if (name == null) {
            name = uri.getLastPathSegment() == null ? "picked" : new File(uri.getLastPathSegment()).getName();
        }
        try {
            File out = new File(context.getCacheDir(), name);
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream os = new FileOutputStream(out);
            BackupArchiver.copy(in, os);
            os.close();
            in.close();
            return out.getPath();
        } catch (Exception e) {
            return uri.getPath();
        }
    }
}
