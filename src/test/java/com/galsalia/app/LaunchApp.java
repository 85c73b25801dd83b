package com.galsalia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.galsalia.app.server.EmbeddedHttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app in Robolectric, its host here; run only when named: mvn test -Dtest=LaunchApp.
 * Prints the main screen, switches the PC portal on from its screen and keeps it serving
 * on this machine, printing the transfer log, until it is stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws InterruptedException {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        print(main, "Device model", R.id.tv_device_model);
        print(main, "Network", R.id.tv_network_status);

        PcConnectActivity pc = Screens.open(main, R.id.card_pc_connect, PcConnectActivity.class).get();
        pc.findViewById(R.id.btn_toggle_pc_server).performClick();
        print(pc, "PC portal", R.id.tv_pc_server_status);
        print(pc, "Open on the PC", R.id.tv_pc_url);
        System.out.println("On this machine: http://localhost:" + EmbeddedHttpServer.PORT + " (Ctrl+C stops)");
        System.out.println("Files: " + new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "GalsaLia"));

        TextView log = pc.findViewById(R.id.tv_pc_transfer_log);
        int printed = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = log.getText().toString();
            System.out.print(text.substring(printed));
            printed = text.length();
            Thread.sleep(200);
        }
    }

    private static void print(Activity screen, String label, int viewId) {
        System.out.println(label + ": " + ((TextView) screen.findViewById(viewId)).getText());
    }
}
