/*
 * Downloads the file at the given URL and writes it as HBCertificate.pem. On Android 11 (API R)
 * and later it goes to the app's private files directory, and before that to the root of external
 * storage. The body is copied in 1 KB chunks, with a percentage logged for each chunk; any error
 * is logged and ends the task.
 */
package com.fenlalin.homebound.tasks;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.fenlalin.homebound.utils.Utilities;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadCertificate implements Runnable {

    Context thisActivity;
    String str_url;

    public DownloadCertificate(Context thisActivity, String url) {
        this.thisActivity = thisActivity;
        this.str_url = url;
    }

    @Override
    public void run() {
        try {
            print("str_url : " + str_url);

            URL url = new URL(str_url);
            URLConnection connection = url.openConnection();
            // This first connection is used only to read the Content-Length; the bytes come from a
            // second stream opened by openStream.
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int lengthOfFile = connection.getContentLength();
            print("lengthOfFile : " + lengthOfFile);
            // download the file
            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            OutputStream output = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                output = new FileOutputStream(thisActivity.getFilesDir().toString() + "/HBCertificate.pem");
            } else {
                output = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + "/HBCertificate.pem");
            }
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                int progress = (int) (total * 100 / lengthOfFile);
                Utilities.logI("DownloadCertificate publishProgress: " + progress);
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();

        } catch (Exception e) {
            Utilities.logErrors("DownloadCertificate Error: " + e.getMessage());
        }

    }

    void print(String msg)
    {
        Utilities.logI("DownloadCertificate : " + msg);
    }
}
