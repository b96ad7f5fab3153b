/*
 * All work starts in the constructor: it prepares the target folder and the progress bar, then
 * issues one asynchronous GET whose handler callbacks update the bar, launch the installer on
 * success, or delete the partial file on failure.
 */
package cc.garmenix.yunfan.server;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.widget.ProgressBar;

import cc.garmenix.yunfan.R;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;

/**
 * Downloads the update file named by the update dialog into files/apk/update.apk, showing the
 * percentage in the progress dialog's bar, then hands it to the system installer through the
 * app's FileProvider (authority <package>.fileprovider). The dialog is closed either way.
 */
public class ApkDownloader {

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    public ApkDownloader(final Dialog progressDialog, String url, final Context context) {
        File dir = new File(context.getFilesDir(), "apk");
        // Created first so the handler can write update.apk; each download overwrites the previous
        // file.
        dir.mkdirs();
        // Null when the dialog was not shown (app in the background).
        final ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressdialog_bar);
        if (progressBar != null) {
            progressBar.setMax(100);
        }
        AsyncHttpClient client = StartupRequester.createClient(context);
        client.setTimeout(20 * 1000);
        client.get(context, url, new FileAsyncHttpResponseHandler(new File(dir, "update.apk")) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // totalSize is zero or less when the length is unknown, and the bar then stays
                // where it is.
                if (progressBar != null && totalSize > 0) {
                    // Computed in long before the cast: 3,000,000 of 12,000,000 bytes gives 25.
                    progressBar.setProgress((int) (bytesWritten * 100 / totalSize));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                progressDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A content URI from the FileProvider, since the installer cannot open a path in
                // the app's private files.
                intent.setDataAndType(FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider", file), APK_MIME_TYPE);
                // NEW_TASK because the context may not be an activity; the read grant lets the
                // installer open the URI.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                progressDialog.dismiss();
                // Removes the partly written file so that no incomplete package remains.
                deleteTargetFile();
            }
        });
    }
}
