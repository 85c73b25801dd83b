package com.galsalia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhoneTransferTest {

    @Test
    public void sendsPickedFilesToAReceiverThatTypesTheAddress() throws Exception {
        byte[] video = new byte[300_000];
        for (int i = 0; i < video.length; i++) video[i] = (byte) (i * 7);
        byte[] note = "see you at eight".getBytes();
        // The provider reads this static folder, so it is set before the provider is created and
        // queried.
        PickedFiles.dir = Files.createTempDirectory("picked").toFile();
        Files.write(new File(PickedFiles.dir, "clip.mp4").toPath(), video);
        Files.write(new File(PickedFiles.dir, "note.txt").toPath(), note);
        Robolectric.setupContentProvider(PickedFiles.class, "picked");

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        SenderActivity sender = Screens.open(main, R.id.card_send_phone, SenderActivity.class).get();
        sender.findViewById(R.id.btn_choose_files).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(sender).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Two items make a multi-pick result, which takes SenderActivity's ClipData branch.
        ClipData picked = ClipData.newRawUri("", Uri.parse("content://picked/clip.mp4"));
        picked.addItem(new ClipData.Item(Uri.parse("content://picked/note.txt")));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(sender).receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertEquals("clip.mp4\nnote.txt", text(sender, R.id.tv_sender_selected_files));
        // 300000 + 16 bytes is 300016, and 300016 / 1024 is about 292.98, shown as 293.0 KB.
        assertEquals("293.0 KB", text(sender, R.id.tv_sender_total_size));

        ReceiverActivity receiver = Screens.open(main, R.id.card_receive_phone, ReceiverActivity.class).get();
        ((EditText) receiver.findViewById(R.id.et_manual_ip)).setText("127.0.0.1");
        // The tap count caps retries at 50, so a sender that never listens fails the test instead
        // of looping.
        int taps = 0;
        do {  // the sender's port opens on its own thread: tap Connect again while it refuses
            receiver.findViewById(R.id.btn_connect_manual).performClick();
            Screens.waitFor(() -> !text(receiver, R.id.tv_receiver_status).startsWith("Connecting"));
        } while (text(receiver, R.id.tv_receiver_status).contains("refused") && ++taps < 50);

        Screens.waitFor(() -> text(sender, R.id.tv_sender_current_file).equals("All files sent"));
        assertEquals("All files received", text(receiver, R.id.tv_receiver_status));
        // note.txt was picked second, so it is the last name the receiver shows.
        assertEquals("note.txt received", text(receiver, R.id.tv_receiver_file_name));
        assertEquals("100%", text(sender, R.id.tv_sender_percent));
        File received = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GalsaLia");
        assertArrayEquals(video, Files.readAllBytes(new File(received, "clip.mp4").toPath()));
        assertArrayEquals(note, Files.readAllBytes(new File(received, "note.txt").toPath()));
    }

    @Test
    public void receiverRefusesAnEmptyAddressABadHandshakeAndACutTransfer() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ReceiverActivity receiver = Screens.open(main, R.id.card_receive_phone, ReceiverActivity.class).get();
        // Listens on the port the receiver dials; the one-second accept timeout lets the test
        // prove that nothing connects.
        try (ServerSocket peer = new ServerSocket(8988)) {
            peer.setSoTimeout(1000);
            receiver.findViewById(R.id.btn_connect_manual).performClick();
            assertEquals("Enter the sender's address first", text(receiver, R.id.tv_receiver_status));
            // With the address field still empty, no connection reaches the peer within the
            // timeout.
            assertThrows(SocketTimeoutException.class, () -> peer.accept().close());

            ((EditText) receiver.findViewById(R.id.et_manual_ip)).setText("127.0.0.1");
            receiver.findViewById(R.id.btn_connect_manual).performClick();
            try (Socket socket = peer.accept()) {
                // An HTTP status line stands where the receiver expects its handshake.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\n".getBytes());
                Screens.waitFor(() -> !text(receiver, R.id.tv_receiver_status).startsWith("Connecting"));
            }
            assertEquals("Receive failed: Invalid GalsaLia handshake", text(receiver, R.id.tv_receiver_status));

            receiver.findViewById(R.id.btn_connect_manual).performClick();
            try (DataOutputStream sender = new DataOutputStream(peer.accept().getOutputStream())) {
                // Four marker bytes, then big-endian fields: a file count of 1, name length 7 and
                // the name cut.mp4, a declared size of 10, and only 4 of those bytes before the
                // stream closes.
                sender.writeBytes("ANTY");
                sender.writeInt(1);
                sender.writeShort(7);
                sender.writeBytes("cut.mp4");
                sender.writeLong(10);
                sender.writeBytes("half");
            }
            Screens.waitFor(() -> !text(receiver, R.id.tv_receiver_status).startsWith("Connecting"));
        }
        assertEquals("Receive failed: Connection closed before cut.mp4 was complete",
                text(receiver, R.id.tv_receiver_status));
        // The partial file must not be left in the GalsaLia folder.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "GalsaLia/cut.mp4").exists());
    }

    private static String text(Activity screen, int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    /** Stands in for the system file picker's documents: serves the files of one folder. */
    public static class PickedFiles extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider.
         */
        static File dir;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Takes only the URI's last path segment as the name inside dir and returns one row,
            // name then length, in the column order SenderActivity reads.
            File file = new File(dir, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A read-only descriptor for the same file that query described, which is what the
            // sender streams.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The remaining operations are not used by the tests and return nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
