/*
 * Lets the user pick one or more documents, reads each one's display name and size, shows the
 * names and their sum, then starts a sending server for them and shows this device's IPv4 address
 * for the receiver to type. Nothing is sent until onActivityResult has collected at least one URI
 * from the picker. Progress then arrives through the TransferListener callbacks, each posting its
 * view update to the UI thread.
 */
package com.galsalia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsalia.app.server.P2pSocketServer;
import com.galsalia.app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class SenderActivity extends Activity implements P2pSocketServer.TransferListener {
    /**
     * Matched in onActivityResult so only the picker's own result is handled.
     */
    private static final int REQUEST_PICK_FILES = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sender);
        findViewById(R.id.btn_choose_files).setOnClickListener(v -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(pick, REQUEST_PICK_FILES);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_FILES || resultCode != RESULT_OK || data == null) return;
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        // A multi-pick comes back as ClipData, a single pick as the intent's data URI; when
        // neither is present the method returns without sending.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) return;

        List<String> names = new ArrayList<>();
        List<Long> sizes = new ArrayList<>();
        long total = 0;
        for (Uri uri : uris) {
            // The projection puts the name in column 0 and the size in column 1, which the reads
            // below index by position.
            try (Cursor c = getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                c.moveToFirst();
                long size = c.getLong(1);
                names.add(c.getString(0));
                sizes.add(size);
                // E.g. picks of 300000 and 16 bytes total 300016, which formatBytes shows as 293.0
                // KB.
                total += size;
            }
        }
        setText(R.id.tv_sender_selected_files, String.join("\n", names));
        setText(R.id.tv_sender_total_size, NetworkUtils.formatBytes(total));

        // names and sizes were filled in the same order as uris, so index i describes the same
        // file in all three lists; the application context is passed rather than the activity.
        P2pSocketServer.startSenderServer(uris, names, sizes, getApplicationContext(), this);
        String ip = NetworkUtils.getLocalIpAddress();
        setText(R.id.tv_sender_pin, ip != null ? ip : "No local network");
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    @Override
    public void onProgress(String fileName, int percent, String speed) {
        runOnUiThread(() -> {
            setText(R.id.tv_sender_current_file, fileName);
            setText(R.id.tv_sender_percent, percent + "%");
            setText(R.id.tv_sender_speed, speed);
            ((ProgressBar) findViewById(R.id.pb_sender_transfer)).setProgress(percent);
        });
    }

    @Override
    public void onFileCompleted(String fileName) {
        runOnUiThread(() -> setText(R.id.tv_sender_current_file, fileName + " sent"));
    }

    @Override
    public void onAllCompleted() {
        runOnUiThread(() -> setText(R.id.tv_sender_current_file, "All files sent"));
    }

    @Override
    public void onError(String message) {
        runOnUiThread(() -> setText(R.id.tv_sender_current_file, message));
    }
}
