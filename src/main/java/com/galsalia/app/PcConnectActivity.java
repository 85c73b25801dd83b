/*
 * Lets the user switch an embedded HTTP server on and off, shows whether it runs and the address a
 * PC should open, and appends a line to an on-screen log for each connection, received file and
 * error the server reports. The activity registers itself as the server's listener before any
 * start, and showServerState re-reads the running flag after every toggle rather than tracking it
 * separately. onDestroy stops the server so it does not keep running after the screen is gone.
 */
package com.galsalia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galsalia.app.server.EmbeddedHttpServer;
import com.galsalia.app.util.NetworkUtils;

public class PcConnectActivity extends Activity implements EmbeddedHttpServer.ServerEventListener {
    private final EmbeddedHttpServer server = new EmbeddedHttpServer();
    private Button toggleButton;
    /**
     * The label the layout gives the button, kept so it can be put back when the server stops; the
     * stop label comes from a string resource instead.
     */
    private CharSequence startLabel;
    private TextView urlView;
    private TextView logView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pc_connect);
        toggleButton = findViewById(R.id.btn_toggle_pc_server);
        startLabel = toggleButton.getText();
        urlView = findViewById(R.id.tv_pc_url);
        logView = findViewById(R.id.tv_pc_transfer_log);

        server.setListener(this);
        toggleButton.setOnClickListener(v -> {
            if (server.isRunning()) server.stop(); else server.start();
            showServerState();
        });
        findViewById(R.id.btn_copy_pc_url).setOnClickListener(v -> {
            ClipboardManager clipboard = getSystemService(ClipboardManager.class);
            clipboard.setPrimaryClip(ClipData.newPlainText("PC portal", urlView.getText()));
            Toast.makeText(this, "Copied " + urlView.getText(), Toast.LENGTH_SHORT).show();
        });
        showServerState();
    }

    private void showServerState() {
        boolean running = server.isRunning();
        ((TextView) findViewById(R.id.tv_pc_server_status)).setText(
                running ? R.string.status_server_running : R.string.status_server_stopped);
        toggleButton.setText(running ? getText(R.string.btn_stop_server) : startLabel);
        String ip = NetworkUtils.getLocalIpAddress();
        urlView.setText(!running ? "" : ip != null ? "http://" + ip + ":" + EmbeddedHttpServer.PORT : "No local network");
    }

    private void log(String line) {
        // Posts the append to the UI thread, so the listener callbacks below may call this from
        // any thread; the trailing newline keeps one event per line.
        runOnUiThread(() -> logView.append(line + "\n"));
    }

    @Override
    public void onClientConnected(String ip) {
        log("Connected: " + ip);
    }

    @Override
    public void onFileReceived(String fileName, long size) {
        log("Received " + fileName + " (" + NetworkUtils.formatBytes(size) + ")");
    }

    @Override
    public void onError(String error) {
        log("Error: " + error);
    }

    @Override
    protected void onDestroy() {
        server.stop();
        super.onDestroy();
    }
}
