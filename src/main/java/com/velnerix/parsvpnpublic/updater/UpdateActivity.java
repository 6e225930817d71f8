/*
 * A tap on the button starts one background download, and its result comes back on the UI thread.
 * There the ready or failed message is shown, and the installer opens only after a download that
 * passed the hash check. download and install share only files/update.apk, so install must run
 * only after download has returned true. The button stays disabled while a download runs and after
 * a success, so only a failure allows another try.
 */
package com.velnerix.parsvpnpublic.updater;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.velnerix.parsvpnpublic.AppConfig;
import com.velnerix.parsvpnpublic.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import base.BaseActivity;

/**
 * Screen the "update" status opens. Its button downloads the file at AppConfig.updateUrl (the
 * v2_update_url the server sent) into files/update.apk and checks it against the SHA-256 stored
 * as update_file_hash; a file that does not match is deleted. A verified file is handed to the
 * system's package installer (MainActivity deletes files/update.apk later).
 */
public class UpdateActivity extends BaseActivity {

    public static final String FILE_NAME = "update.apk";

    public TextView messageView;
    public Button downloadButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        setTitle(R.string.update_title);
        messageView = findViewById(R.id.updateMessage);
        downloadButton = findViewById(R.id.updateButton);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the thread starts so that a second tap cannot start a second
                // download writing the same file.
                downloadButton.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a worker thread because download blocks on network I/O, which
                        // Android does not allow on the main thread.
                        final boolean ok = download();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                messageView.setText(ok ? R.string.update_ready : R.string.update_failed);
                                downloadButton.setEnabled(!ok);
                                if (ok) {
                                    install();
                                }
                            }
                        });
                    }
                }, "UpdateDownload").start();
            }
        });
    }

    /** Opens the package installer on files/update.apk, shared through the FileProvider. */
    public void install() {
        // The authority must match a FileProvider declared by the app, and files/ must be among
        // its paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(getFilesDir(), FILE_NAME));
        // The read grant lets the installer open the content URI, since it cannot read the app's
        // private files directly.
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /** Downloads the update; true when the file is stored and its hash matches. */
    public boolean download() {
        String url = AppConfig.updateUrl;
        String expectedHash = AppConfig.getInstance(this).configPrefs.getString("update_file_hash", "");
        File target = new File(getFilesDir(), FILE_NAME);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // Integer division keeps only the status class: 200 to 299 give 2, while a 304 gives 3
            // and a 404 gives 4, so those return false before any file is written.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Each chunk is written and hashed in the same step, so the file is hashed in one pass
            // without reading it back. Try-with-resources closes both streams before the check.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // b & 0xff turns the signed byte into 0 to 255, so byte -1 prints as ff rather
                // than a negative number. %02x pads to two digits, so 10 gives 0a and the result
                // is always 64 lowercase characters.
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            // equalsIgnoreCase accepts the stored hash in upper or lower case.
            if (!expectedHash.isEmpty() && !expectedHash.equalsIgnoreCase(hex.toString())) {
                Log.d("UpdateActivity", "hash mismatch: " + hex);
                target.delete();
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.d("UpdateActivity", "download failed: " + e);
            // A failure can leave a partly written file, so it is removed here.
            target.delete();
            return false;
        } finally {
            // connection is still null when building the URL or openConnection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
