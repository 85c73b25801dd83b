/*
 * Takes the sender's address typed by the user, starts a receiving client toward it and mirrors
 * the transfer on screen through the TransferListener callbacks. Every callback posts its view
 * update to the UI thread through runOnUiThread. An address that is empty after trimming only
 * shows a prompt and starts nothing.
 */
package com.galsalia.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsalia.app.server.P2pSocketServer;

public class ReceiverActivity extends Activity implements P2pSocketServer.TransferListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receiver);
        findViewById(R.id.btn_connect_manual).setOnClickListener(v -> {
            String senderIp = ((EditText) findViewById(R.id.et_manual_ip)).getText().toString().trim();
            // Trimmed first, so an entry of only spaces counts as empty.
            if (senderIp.isEmpty()) {
                setText(R.id.tv_receiver_status, "Enter the sender's address first");
                return;
            }
            setText(R.id.tv_receiver_status, "Connecting to " + senderIp + "…");
            // Passes this activity as the listener; the status keeps the connecting text until a
            // callback replaces it with completion or an error.
            P2pSocketServer.startReceiverClient(senderIp, this);
        });
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    @Override
    public void onProgress(String fileName, int percent, String speed) {
        runOnUiThread(() -> {
            setText(R.id.tv_receiver_file_name, fileName);
            setText(R.id.tv_receiver_speed, speed);
            ((ProgressBar) findViewById(R.id.pb_receiver_transfer)).setProgress(percent);
        });
    }

    @Override
    public void onFileCompleted(String fileName) {
        runOnUiThread(() -> setText(R.id.tv_receiver_file_name, fileName + " received"));
    }

    @Override
    public void onAllCompleted() {
        runOnUiThread(() -> setText(R.id.tv_receiver_status, "All files received"));
    }

    @Override
    public void onError(String message) {
        runOnUiThread(() -> setText(R.id.tv_receiver_status, message));
    }
}
