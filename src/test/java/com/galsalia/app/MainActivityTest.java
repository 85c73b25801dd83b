/*
 * Checks in Robolectric that the main screen shows the device model and that a refresh tap
 * rewrites the network line to match what NetworkUtils reports.
 */
package com.galsalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.widget.TextView;

import com.galsalia.app.util.NetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainScreenShowsDeviceModelAndNetworkStatus() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView model = activity.findViewById(R.id.tv_device_model);
        TextView network = activity.findViewById(R.id.tv_network_status);
        assertTrue(model.getText().toString().contains(Build.MODEL));

        // Clears the line first, so the assert proves the click wrote it and not onCreate.
        network.setText("");
        activity.findViewById(R.id.btn_refresh_network).performClick();
        String ip = NetworkUtils.getLocalIpAddress();
        assertEquals(ip != null ? "Local network: " + ip : "No local network", network.getText().toString());
    }
}
