/*
 * Drives the PC portal end to end in Robolectric: each test opens the screen through the main
 * card, switches the server on, waits until port 8080 accepts, and talks to it over real HTTP on
 * localhost. The tests cover upload, listing, status, download, the log lines the listener writes,
 * how upload names are handled, 404 answers and switching off. After each test the activity is
 * paused, stopped and destroyed, and its onDestroy stops the server, so the next test starts from
 * a server that is off.
 */
package com.galsalia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PcConnectActivityTest {
    private ActivityController<PcConnectActivity> controller;
    private PcConnectActivity screen;

    @Before
    public void switchPortalOn() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        controller = Screens.open(main, R.id.card_pc_connect, PcConnectActivity.class);
        screen = controller.get();
        screen.findViewById(R.id.btn_toggle_pc_server).performClick();
        // Polls with a plain socket connect, so the requests below do not race the server's start.
        Screens.waitFor(PcConnectActivityTest::portOpen);
    }

    @After
    public void leaveScreen() {
        controller.pause().stop().destroy();
    }

    @Test
    public void uploadsListsAndDownloadsFilesUntilSwitchedOff() throws Exception {
        assertEquals("Server running", text(R.id.tv_pc_server_status));
        assertEquals("Stop Server", text(R.id.btn_toggle_pc_server));
        // The tests assume the server's port is 8080, as request and portOpen also do.
        assertTrue(text(R.id.tv_pc_url).endsWith(":8080"));
        assertTrue(body(request("GET", "/", null)).contains("/upload?name="));

        byte[] photo = new byte[200_000];
        // Byte i is i*31 cut to a byte, a repeating pattern that makes a dropped or reordered
        // chunk fail the array comparison below.
        for (int i = 0; i < photo.length; i++) photo[i] = (byte) (i * 31);
        assertEquals(200, request("POST", "/upload?name=holiday%20photo.jpg", photo).getResponseCode());
        assertEquals(200, request("POST", "/upload?name=notes.txt", "hi".getBytes()).getResponseCode());

        String files = body(request("GET", "/api/files", null));
        assertTrue(files, files.contains("\"name\":\"holiday photo.jpg\",\"size\":200000"));
        assertTrue(files, files.contains("\"name\":\"notes.txt\",\"size\":2"));
        assertTrue(body(request("GET", "/api/status", null)).contains("\"files\":2"));
        assertNull(request("GET", "/api/files", null).getHeaderField("Access-Control-Allow-Origin"));
        HttpURLConnection download = request("GET", "/download?file=holiday%20photo.jpg", null);
        try (InputStream in = download.getInputStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }

        // Log lines reach the view through runOnUiThread, so the test idles the main looper until
        // the last upload's line shows; 2 bytes format as 2 B and 200000 as 195.3 KB.
        Screens.waitFor(() -> text(R.id.tv_pc_transfer_log).contains("Received notes.txt (2 B)"));
        assertTrue(text(R.id.tv_pc_transfer_log).contains("Received holiday photo.jpg (195.3 KB)"));
        assertTrue(text(R.id.tv_pc_transfer_log).contains("Connected: 127.0.0.1"));

        screen.findViewById(R.id.btn_toggle_pc_server).performClick();
        assertEquals("Server stopped", text(R.id.tv_pc_server_status));
        assertEquals("Start Server", text(R.id.btn_toggle_pc_server));
        // Switching off is proven by a refused connect on the same port.
        assertThrows(ConnectException.class, () -> new Socket("localhost", 8080).close());
    }

    @Test
    public void uploadKeepsOnlyTheFileNameOrNamesItByTime() throws Exception {
        // The name decodes to ../../escape.txt; the reply and the file found in storage show that
        // only its last part was kept.
        assertEquals("{\"success\":true,\"name\":\"escape.txt\"}",
                body(request("POST", "/upload?name=..%2F..%2Fescape.txt", "x".getBytes())));
        assertTrue(body(request("POST", "/upload", "y".getBytes())).contains("\"name\":\"upload_"));
        assertEquals("{\"success\":true,\"name\":\"empty.txt\"}",
                body(request("POST", "/upload?name=empty.txt", new byte[0])));
        assertTrue(new File(storage(), "escape.txt").isFile());
    }

    @Test
    public void answersNotFoundForUnknownPathsAndFilesOutsideTheFolder() throws Exception {
        // Puts a file one level above the storage folder, the target of the ../secret.txt download
        // below, which must get 404.
        Files.write(new File(storage().getParentFile(), "secret.txt").toPath(), "private".getBytes());
        assertEquals(404, request("GET", "/nothing-here", null).getResponseCode());
        assertEquals(404, request("GET", "/download?file=missing.txt", null).getResponseCode());
        assertEquals(404, request("GET", "/download?file=..%2Fsecret.txt", null).getResponseCode());
    }

    private String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    private static File storage() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GalsaLia");
    }

    private static boolean portOpen() {
        // Connect-and-close probe; any IOException, such as a refusal, means the port is not open
        // yet.
        try (Socket ignored = new Socket("localhost", 8080)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static HttpURLConnection request(String method, String path, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
        connection.setRequestMethod(method);
        // A five-second read timeout makes a server that never answers fail the test instead of
        // hanging it.
        connection.setReadTimeout(5000);
        if (body != null) {
            connection.setDoOutput(true);
            // Sends the body with a length equal to its exact size, which is 0 for the empty
            // upload.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            // HttpURLConnection throws here for error codes such as 404, so this is only used on
            // requests expected to succeed.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
