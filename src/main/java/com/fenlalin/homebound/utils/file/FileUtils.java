/*
 * Handles a single upload image at "Upload/upload.jpg" under the app's files directory. Create and
 * get both return that same path, but only create makes the directory, and neither creates the
 * file itself.
 */
package com.fenlalin.homebound.utils.file;

import android.app.Activity;

import java.io.File;

public class FileUtils {

    public static File createUploadImage(Activity activity) {
        File filesDir = new File(activity.getFilesDir(), "Upload");
        if (!filesDir.exists())
            filesDir.mkdirs();
        // The caller must write the image, because this returns a handle to a file that may not
        // exist yet.
        return new File(filesDir, "upload.jpg");
    }

    public static File getUploadImage(Activity activity) {
        return new File(activity.getFilesDir(), "Upload/upload.jpg");
    }

    public static void deleteUploadImage(Activity activity) {
        File filesDir = new File(activity.getFilesDir(), "Upload");
        if (filesDir.exists()) {
            // The directory can only be removed once the image inside it is gone
            File file = new File(filesDir, "upload.jpg");
            if (file.exists())
                file.delete();
            // This fails silently if other files remain inside "Upload".
            filesDir.delete();
        }
    }
}
