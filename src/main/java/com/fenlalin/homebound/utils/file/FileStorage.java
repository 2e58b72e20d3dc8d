/*
 * Builds the storage paths the app uses: the external-storage root, a hidden dot-directory under
 * it, a private app directory obtained through getDir, an "obj/" path inside that one, and named
 * directories under the external cache. Only the getDir call and createCacheDirectory create
 * directories on disk; the other methods just build paths.
 */
package com.fenlalin.homebound.utils.file;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import java.io.File;

public class FileStorage {

    public static String getExternalSdCardPath() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath()).getAbsolutePath();
    }

    public static String getNeedsdoHiddenDirectory() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.needsdo").getAbsolutePath();
    }

    public static String getNeedsdoDataDirectory(Activity activity) {
        ContextWrapper cw = new ContextWrapper(activity.getApplicationContext());
        // getDir creates the directory if it is absent, and Android prefixes its name with "app_".
        File directory = cw.getDir("needsdo", Context.MODE_PRIVATE);
        return directory.getAbsolutePath();
    }

    public static String getObjectPersistDirectory(Activity activity) {
        // The returned path ends in a slash, and the "obj" directory is not created here.
        return getNeedsdoDataDirectory(activity) + "/obj/";
    }

    public static File createCacheDirectory(Activity activity, String dir) {
        File dirFile = new File(activity.getExternalCacheDir(), dir);
        try {
            // The result of mkdirs is not checked, so null comes back only when an exception is
            // thrown.
            if (!dirFile.exists())
                dirFile.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return dirFile;
    }

    public static File createPicassoCache(Activity activity) {
        return createCacheDirectory(activity, "picasso_cache");
    }
}
