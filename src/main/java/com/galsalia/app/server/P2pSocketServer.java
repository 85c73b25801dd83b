package com.galsalia.app.server;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * P2P-специфичный сокет-сервер для отправки/получения файлов напрямую между телефонами
 *
 * Sender: Создаёт ServerSocket на порту 8988 → при наличии соединения начинает Stream файлов
 * Receiver: Создаёт Socket для подключения к IP Sender-a
 */
public class P2pSocketServer {
    private static final String TAG = "AntyShareP2P";
    public static final int P2P_PORT = 8988;

    // Магическое число для проверки протокола
    private static final byte[] MAGIC = new byte[]{'A', 'N', 'T', 'Y'};

    /**
     * Sender: Запустить серверный режим P2P трансфера в отдельном потоке.
     *
     * @param files          Список URI выбранных файлов
     * @param fileNames      Имена файлов
     * @param fileSizes      Размеры файлов в байтах
     * @param context        Контекст приложения
     * @param listener       Коллбек прогресса
     */
    public static void startSenderServer(List<Uri> files, List<String> fileNames,
                                         List<Long> fileSizes, Context context,
                                         TransferListener listener) {
        // All work and every listener call run on this new thread, not the caller's, so a listener
        // that touches UI must switch threads itself.
        new Thread(() -> {
            ServerSocket serverSocket = null;
            Socket clientSocket = null;
            try {
                // Accepts one receiver only. The finally block closes both sockets, so the fixed
                // port can be bound again by the next call and a receiver is not left waiting.
                serverSocket = new ServerSocket(P2P_PORT);
                Log.d(TAG, "P2P ServerSocket listening on port " + P2P_PORT);

                // Ждём подключения получателя
                clientSocket = serverSocket.accept();
                Log.d(TAG, "Receiver connected: " + clientSocket.getInetAddress());

                DataOutputStream dos = new DataOutputStream(
                        new BufferedOutputStream(clientSocket.getOutputStream()));

                // Handshake: magic + количество файлов
                dos.write(MAGIC);
                dos.writeInt(files.size());

                // One 64 KiB buffer is reused for every file.
                byte[] buffer = new byte[65536]; // 64KB Buffer

                // Отправляем каждый файл
                for (int i = 0; i < files.size(); i++) {
                    Uri uri = files.get(i);
                    String name = fileNames.get(i);
                    long size = fileSizes.get(i);

                    // Заголовок файла: [2 байта] имя длина + [N байт] имя + [8 байт] размер
                    byte[] nameBytes = name.getBytes("UTF-8");
                    // This header layout (big-endian short length, UTF-8 name, 8-byte size) must
                    // match the read order in startReceiverClient exactly.
                    dos.writeShort(nameBytes.length);
                    dos.write(nameBytes);
                    dos.writeLong(size);
                    dos.flush();

                    long totalSent = 0;
                    long lastUpdate = System.currentTimeMillis();
                    long lastBytes = 0;

                    try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                        if (is != null) {
                            int len;
                            while ((len = is.read(buffer)) != -1) {
                                dos.write(buffer, 0, len);
                                totalSent += len;

                                long now = System.currentTimeMillis();
                                // The size check forces an update on the last chunk, so 100% is
                                // reported even when it comes less than 250 ms after the previous
                                // update.
                                if (now - lastUpdate >= 250 || totalSent == size) {
                                    double elapsed = (now - lastUpdate) / 1000.0;
                                    // Speed covers only the bytes since the last update: 5 MiB in
                                    // 0.25 s gives "⚡ 20.0 MB/s".
                                    double speedMbps = elapsed > 0 ? ((totalSent - lastBytes) / (1024.0 * 1024.0)) / elapsed : 0;
                                    // Multiplying before dividing keeps integer precision: 3 MiB
                                    // of 4 MiB gives 75. An empty file reports 50 instead of
                                    // dividing by zero.
                                    int percent = size > 0 ? (int) ((totalSent * 100) / size) : 50;
                                    String speedStr = String.format(Locale.US, "⚡ %.1f MB/s", speedMbps);

                                    if (listener != null)
                                        listener.onProgress(name, percent, speedStr);
                                    lastUpdate = now;
                                    lastBytes = totalSent;
                                }
                            }
                        }
                    }

                    // Pushes the buffered tail of the file to the socket before it is reported
                    // complete.
                    dos.flush();
                    if (listener != null) listener.onFileCompleted(name);
                }

                // Reached only when every file was sent. Any exception skips it and goes to
                // onError instead.
                if (listener != null) listener.onAllCompleted();
                clientSocket.close();

            } catch (Exception e) {
                Log.e(TAG, "Sender error: " + e.getMessage());
                if (listener != null) listener.onError("Transfer failed: " + e.getMessage());
            } finally {
                if (clientSocket != null) {
                    try { clientSocket.close(); } catch (Exception ignored) {}
                }
                if (serverSocket != null) {
                    try { serverSocket.close(); } catch (Exception ignored) {}
                }
            }
        }).start();
    }

    /**
     * Receiver: Подключиться к серверу Sender-а и принять файл(ы)
     *
     * @param senderIp IP-адрес отправителя
     * @param listener Коллбек прогресса
     */
    public static void startReceiverClient(String senderIp, TransferListener listener) {
        new Thread(() -> {
            Socket socket = null;
            try {
                socket = new Socket(senderIp, P2P_PORT);
                DataInputStream dis = new DataInputStream(
                        new BufferedInputStream(socket.getInputStream()));

                // Проверка handshake
                byte[] magic = new byte[MAGIC.length];
                dis.readFully(magic);
                // Rejects a peer that does not speak this protocol before any count or size is
                // read from it.
                if (!Arrays.equals(magic, MAGIC)) {
                    throw new IOException("Invalid GalsaLia handshake");
                }

                // This is the count the sender writes right after MAGIC.
                int fileCount = dis.readInt();

                // Папка загрузок на получателе
                File downloadDir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "GalsaLia");
                if (!downloadDir.exists()) downloadDir.mkdirs();

                byte[] buffer = new byte[65536];

                for (int f = 0; f < fileCount; f++) {
                    // Читаем заголовок файла
                    short nameLen = dis.readShort();
                    byte[] nameBytes = new byte[nameLen];
                    dis.readFully(nameBytes);
                    String fileName = new String(nameBytes, "UTF-8");
                    long fileSize = dis.readLong();

                    // Только имя файла, без путей, чтобы не выйти за папку загрузок
                    File outFile = new File(downloadDir, new File(fileName).getName());
                    long totalReceived = 0;
                    long lastUpdate = System.currentTimeMillis();
                    long lastBytes = 0;

                    // An existing file with the same name in the GalsaLia folder is overwritten.
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        int len;
                        // Reads at most the bytes still owed for this file, so the next file's
                        // header is never taken as content; an early end of stream ends the loop
                        // before fileSize is reached, and the check below fails the transfer.
                        while (totalReceived < fileSize &&
                               (len = dis.read(buffer, 0, (int) Math.min(buffer.length, fileSize - totalReceived))) != -1) {
                            fos.write(buffer, 0, len);
                            totalReceived += len;

                            long now = System.currentTimeMillis();
                            // Same final-update rule as the sender loop, keyed on the size from
                            // the header.
                            if (now - lastUpdate >= 250 || totalReceived == fileSize) {
                                double elapsed = (now - lastUpdate) / 1000.0;
                                double speedMbps = elapsed > 0 ? ((totalReceived - lastBytes) / (1024.0 * 1024.0)) / elapsed : 0;
                                int percent = fileSize > 0 ? (int) ((totalReceived * 100) / fileSize) : 50;
                                String speedStr = String.format(Locale.US, "⚡ %.1f MB/s", speedMbps);

                                if (listener != null)
                                    listener.onProgress(fileName, percent, speedStr);
                                lastUpdate = now;
                                lastBytes = totalReceived;
                            }
                        }
                        fos.flush();
                    }
                    if (totalReceived < fileSize) {
                        outFile.delete();
                        throw new IOException("Connection closed before " + fileName + " was complete");
                    }

                    if (listener != null) listener.onFileCompleted(fileName);
                }

                if (listener != null) listener.onAllCompleted();
                socket.close();

            } catch (Exception e) {
                Log.e(TAG, "Receiver error: " + e.getMessage());
                if (listener != null) listener.onError("Receive failed: " + e.getMessage());
            } finally {
                if (socket != null) {
                    try { socket.close(); } catch (Exception ignored) {}
                }
            }
        }).start();
    }

    /**
     * Коллбек хода передачи
     */
    public interface TransferListener {
        void onProgress(String fileName, int percent, String speed);
        void onFileCompleted(String fileName);
        void onAllCompleted();
        void onError(String message);
    }
}
