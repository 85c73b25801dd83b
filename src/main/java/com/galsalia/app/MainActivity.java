/*
 * Shows the device's manufacturer and model and its local IPv4 address, and opens the send,
 * receive and PC-connect screens from three cards. The network line is written by
 * showNetworkStatus, which reads the address at the moment it is called, so a refresh tap picks up
 * a network that changed since the screen opened.
 */
package com.galsalia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.galsalia.app.util.NetworkUtils;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ((TextView) findViewById(R.id.tv_device_model)).setText(NetworkUtils.getDeviceModel());
        findViewById(R.id.btn_refresh_network).setOnClickListener(v -> showNetworkStatus());
        findViewById(R.id.card_send_phone).setOnClickListener(v -> open(SenderActivity.class));
        findViewById(R.id.card_receive_phone).setOnClickListener(v -> open(ReceiverActivity.class));
        findViewById(R.id.card_pc_connect).setOnClickListener(v -> open(PcConnectActivity.class));
        // Fills the network line at start, so it is shown before any refresh tap.
        showNetworkStatus();
    }

    private void showNetworkStatus() {
        String ip = NetworkUtils.getLocalIpAddress();
        ((TextView) findViewById(R.id.tv_network_status)).setText(
                ip != null ? "Local network: " + ip : "No local network");
    }

    private void open(Class<? extends Activity> screen) {
        startActivity(new Intent(this, screen));
    }
}
