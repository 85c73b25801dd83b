/*
 * Runs a small HTTP/1.1 server on port 8080 that lets a browser upload files into, and download
 * files from, a GalsaLia folder under the public Downloads directory. start() binds the socket on
 * a pool thread that accepts connections and hands each socket to another pool thread running
 * handleConnection, which parses the request line and headers itself and routes to handleGet or
 * handleUpload. Every response closes the connection, so each request uses its own socket. The
 * isRunning flag and the thread pool are shared by start(), stop() and the accept loop, and the
 * optional listener is called from pool threads.
 */
package com.galsalia.app.server;

import android.os.Environment;
import android.util.Log;

import com.galsalia.app.util.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EmbeddedHttpServer {
    /**
     * Tag used for every Log call in this class.
     */
    private static final String TAG = "GalsaLiaHttpServer";
    /**
     * Fixed port shared by the bind call and the log and error messages; the class has no way to
     * choose another.
     */
    public static final int PORT = 8080;

    /**
     * Created inside the accept task rather than in start(), so it stays null until that pool
     * thread runs and is null in stop() if stop() comes first.
     */
    private ServerSocket serverSocket;
    /**
     * Set to true in start() before the accept task exists and to false in stop(); the accept loop
     * reads it to decide whether to keep going and whether an accept failure is worth logging.
     */
    private boolean isRunning = false;
    /**
     * Cached pool holding the accept loop plus one thread per open connection; it grows with the
     * number of concurrent clients.
     */
    private ExecutorService threadPool;
    /**
     * Target folder for uploads and the only folder downloads and listings read from.
     */
    private final File storageDir;
    /**
     * Optional callback target; every use checks it for null first.
     */
    private ServerEventListener listener;

    /**
     * Callbacks fire on server threads, not the caller's thread, so a UI receiver must switch
     * threads itself.
     */
    public interface ServerEventListener {
        void onFileReceived(String fileName, long size);
        void onClientConnected(String ip);
        void onError(String error);
    }

    /**
     * Resolves Downloads/GalsaLia and creates it if absent, so later file writes have a folder to
     * land in.
     */
    public EmbeddedHttpServer() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        storageDir = new File(downloads, "GalsaLia");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
    }

    /**
     * Can be set before or after start(); each callback reads the field at the moment it fires.
     */
    public void setListener(ServerEventListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized with stop() so the flag and pool swap can't interleave; a second call while
     * running returns at once.
     */
    public synchronized void start() {
        if (isRunning) return;
        isRunning = true;
        // stop() shuts the pool down, so a restart after stop() needs a fresh pool here or
        // execute() would be rejected.
        if (threadPool == null || threadPool.isShutdown()) {
            threadPool = Executors.newCachedThreadPool();
        }

        // Binding and accepting happen off the caller's thread, so start() returns before the port
        // is actually bound; bind failures arrive only through onError.
        threadPool.execute(() -> {
            try {
                serverSocket = new ServerSocket(PORT);
                Log.d(TAG, "Embedded HTTP Server successfully bound on port " + PORT);

                // stop() closing the socket makes accept() throw; with isRunning already false the
                // exception is not logged and this condition ends the loop.
                while (isRunning && serverSocket != null && !serverSocket.isClosed()) {
                    try {
                        Socket clientSocket = serverSocket.accept();
                        if (listener != null) {
                            // Fires once per accepted socket, before any bytes of the request are
                            // read.
                            listener.onClientConnected(clientSocket.getInetAddress().getHostAddress());
                        }
                        // Each connection gets its own pool thread so a large upload or download
                        // does not block further accepts.
                        threadPool.execute(() -> handleConnection(clientSocket));
                    } catch (IOException e) {
                        if (isRunning) {
                            Log.e(TAG, "Accept error: " + e.getMessage());
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "ServerSocket bind error on port " + PORT + ": " + e.getMessage());
                if (listener != null) listener.onError("Port bind error: " + e.getMessage());
            }
        });
    }

    /**
     * Order matters: clearing the flag first means the IOException that close() triggers in
     * accept() is treated as a normal shutdown.
     */
    public synchronized void stop() {
        isRunning = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {}
        if (threadPool != null) {
            // Interrupts the accept thread and any running handlers; connections mid-transfer end
            // when their sockets fail.
            threadPool.shutdownNow();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Reads the request line and headers up to the blank line, leaving any body unread in the same
     * stream for handleUpload. Any exception, including a non-numeric Content-Length from
     * parseLong, is logged as a warning, and the socket is always closed in finally.
     */
    private void handleConnection(Socket socket) {
        try (InputStream in = new BufferedInputStream(socket.getInputStream());
             OutputStream out = new BufferedOutputStream(socket.getOutputStream())) {

            String requestLine = readLine(in);
            // A client that connects and sends nothing, or only a blank line, gets no response at
            // all.
            if (requestLine == null || requestLine.isEmpty()) return;

            // "GET /api/files HTTP/1.1" splits into method "GET" and path "/api/files"; the path
            // keeps its query string, which the handlers search themselves.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) return;
            String method = parts[0];
            String path = parts[1];

            String line;
            // -1 marks "no Content-Length header", which handleUpload turns into reading until the
            // stream ends.
            long contentLength = -1;
            String contentType = "";
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                // Header names are matched on a lowercased copy but values are cut from the
                // original line; 15 and 13 are the lengths of "content-length:" and
                // "content-type:".
                String lowerLine = line.toLowerCase();
                if (lowerLine.startsWith("content-length:")) {
                    contentLength = Long.parseLong(line.substring(15).trim());
                } else if (lowerLine.startsWith("content-type:")) {
                    contentType = line.substring(13).trim();
                }
            }

            // GET with any path goes to handleGet; only POST paths starting with /upload are
            // accepted, anything else gets a 404.
            if (method.equalsIgnoreCase("GET")) {
                handleGet(path, out);
            } else if (method.equalsIgnoreCase("POST") && path.startsWith("/upload")) {
                handleUpload(path, in, out, contentLength, contentType);
            } else {
                sendResponse(out, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }

        } catch (Exception e) {
            Log.w(TAG, "Connection handler error: " + e.getMessage());
        } finally {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    // Reads one header line byte by byte so the request body stays in the stream for the upload
    private static String readLine(InputStream in) throws IOException {
        // Returns the text without the trailing "\n" and with every "\r" dropped, so "Host: x\r\n"
        // gives "Host: x" and a bare "\r\n" gives "", which ends the header loop. Null is returned
        // only when the stream ends before any byte of the line.
        ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') lineBytes.write(b);
        }
        if (b == -1 && lineBytes.size() == 0) return null;
        return new String(lineBytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Paths are compared exactly, so "/?x=1" falls through to the final 404 while "/download..."
     * is matched by prefix.
     */
    private void handleGet(String path, OutputStream out) throws IOException {
        if (path.equals("/") || path.equals("/index.html")) {
            String html = getWebPortalHtml();
            byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
            sendResponse(out, 200, "text/html; charset=utf-8", bytes);
        } else if (path.equals("/api/status")) {
            String deviceModel = NetworkUtils.getDeviceModel();
            long freeSpace = storageDir.getFreeSpace();
            File[] files = getFileList();
            // Reports the device model, free space in the storage folder formatted by
            // NetworkUtils, and the count of regular files in it.
            String json = String.format("{\"status\":\"online\",\"device\":\"%s\",\"freeSpace\":\"%s\",\"files\":%d}",
                    deviceModel, NetworkUtils.formatBytes(freeSpace), files.length);
            sendResponse(out, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/files")) {
            // Builds a JSON array by hand, adding a comma before every entry after the first;
            // names go through escapeJson and size is given both raw and formatted.
            File[] files = getFileList();
            StringBuilder jsonArr = new StringBuilder("[");
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (i > 0) jsonArr.append(",");
                jsonArr.append(String.format("{\"name\":\"%s\",\"size\":%d,\"sizeFormatted\":\"%s\"}",
                        escapeJson(f.getName()), f.length(), NetworkUtils.formatBytes(f.length())));
            }
            jsonArr.append("]");
            sendResponse(out, 200, "application/json", jsonArr.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/download")) {
            String fileName = "";
            // Everything after "file=" to the end of the path is taken as the name, so
            // "/download?file=my%20pic.jpg" decodes to "my pic.jpg".
            int idx = path.indexOf("file=");
            if (idx != -1) {
                fileName = URLDecoder.decode(path.substring(idx + 5), "UTF-8");
            }
            File fileToSrv = new File(storageDir, fileName);
            // Serves the file only if it exists, is a regular file, and its parent directory
            // equals storageDir; otherwise the client gets 404 "File Not Found".
            if (fileToSrv.exists() && fileToSrv.isFile() && fileToSrv.getParentFile().equals(storageDir)) {
                sendFileDownload(out, fileToSrv);
            } else {
                sendResponse(out, 404, "text/plain", "File Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } else {
            sendResponse(out, 404, "text/plain", "404 Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes its own header instead of using sendResponse so the file can be streamed in 64 KiB
     * chunks without loading it into memory; Content-Length comes from file.length() before
     * streaming starts.
     */
    private void sendFileDownload(OutputStream out, File file) throws IOException {
        String header = "HTTP/1.1 200 OK\r\n" +
                "Content-Type: application/octet-stream\r\n" +
                "Content-Length: " + file.length() + "\r\n" +
                "Content-Disposition: attachment; filename=\"" + file.getName() + "\"\r\n" +
                "Connection: close\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.UTF_8));

        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            out.flush();
        }
    }

    /**
     * Expects the raw file bytes as the request body, as the portal page's fetch sends them, and
     * writes them straight to disk.
     */
    private void handleUpload(String path, InputStream in, OutputStream out, long contentLength, String contentType) throws IOException {
        String fileName = "upload_" + System.currentTimeMillis();
        int idx = path.indexOf("name=");
        if (idx != -1) {
            // getName() keeps only the last path segment of the decoded name, so "name=a%2Fb.txt"
            // stores "b.txt"; an empty result falls back to the upload_ plus current-millis name.
            String givenName = new File(URLDecoder.decode(path.substring(idx + 5), "UTF-8")).getName();
            if (!givenName.isEmpty()) fileName = givenName;
        }
        
        // Simple buffer file stream receiver
        File outFile = new File(storageDir, fileName);
        // FileOutputStream replaces any existing file with the same name in storageDir.
        try (FileOutputStream fos = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[65536];
            int bytesRead;
            // With Content-Length 0 the loop never runs and an empty file is created; with no
            // header, remaining stays at Long.MAX_VALUE and the body is read until the client
            // closes its side.
            long remaining = contentLength >= 0 ? contentLength : Long.MAX_VALUE;
            
            // The min caps each read at what the header announced, so bytes after the body are
            // never consumed; it always fits in an int because the buffer length is 65536.
            while (remaining > 0 && (bytesRead = in.read(buffer, 0, (int)Math.min(buffer.length, remaining))) != -1) {
                fos.write(buffer, 0, bytesRead);
                if (contentLength > 0) {
                    remaining -= bytesRead;
                }
            }
            fos.flush();
        }

        // Reports the stored name and the size actually on disk, which can be less than
        // Content-Length if the client disconnected early.
        if (listener != null) {
            listener.onFileReceived(outFile.getName(), outFile.length());
        }

        String jsonResponse = "{\"success\":true,\"name\":\"" + escapeJson(outFile.getName()) + "\"}";
        sendResponse(out, 200, "application/json", jsonResponse.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only 200 gets "OK"; every other code is sent with the reason text "Error", e.g. "404 Error".
     * The body is fully buffered, and Content-Length is its byte count, not its character count.
     */
    private void sendResponse(OutputStream out, int code, String type, byte[] body) throws IOException {
        String status = code == 200 ? " OK" : " Error";
        String header = "HTTP/1.1 " + code + status + "\r\n" +
                "Content-Type: " + type + "\r\n" +
                "Content-Length: " + body.length + "\r\n" +
                "Connection: close\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static String escapeJson(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') escaped.append('\\').append(c);
            else if (c < 0x20) escaped.append(String.format("\\u%04x", (int) c));
            else escaped.append(c);
        }
        return escaped.toString();
    }

    private File[] getFileList() {
        if (!storageDir.exists()) return new File[0];
        // Keeps only regular files, so subfolders are never listed; a null from listFiles, such as
        // an unreadable folder, becomes an empty array.
        File[] files = storageDir.listFiles(File::isFile);
        return files != null ? files : new File[0];
    }

    /**
     * Static portal page whose script fetches /api/files and renders each entry through esc(),
     * linking to /download?file= with the name URL-encoded. Picked files are uploaded one after
     * another as raw POST bodies to /upload?name=, matching what handleUpload reads; the bar jumps
     * to 30% then 100% per file, and 1.5 seconds after the last file it hides and the list
     * reloads.
     */
    private String getWebPortalHtml() {
        return "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n" +
                "  <meta charset=\"UTF-8\" />\n" +
                "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />\n" +
                "  <title>GalsaLia — Phone to PC Transfer Portal</title>\n" +
                "  <style>\n" +
                "    :root { --bg: #0a0d14; --card: #121722; --border: #1f293d; --teal: #00f0ff; --green: #10b981; --text: #f8fafc; --muted: #94a3b8; }\n" +
                "    * { box-sizing: border-box; margin: 0; padding: 0; font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; }\n" +
                "    body { background: var(--bg); color: var(--text); padding: 24px; min-height: 100vh; display: flex; flex-direction: column; align-items: center; }\n" +
                "    .container { width: 100%; max-width: 720px; }\n" +
                "    .header { display: flex; align-items: center; justify-content: space-between; margin-bottom: 24px; padding-bottom: 16px; border-bottom: 1px solid var(--border); }\n" +
                "    .brand { display: flex; align-items: center; gap: 10px; font-size: 24px; font-weight: bold; color: var(--text); }\n" +
                "    .brand span.bolt { color: var(--teal); font-size: 28px; }\n" +
                "    .status-pill { background: rgba(16, 185, 129, 0.15); border: 1px solid var(--green); color: var(--green); padding: 6px 14px; border-radius: 20px; font-size: 13px; font-weight: bold; display: flex; align-items: center; gap: 8px; }\n" +
                "    .card { background: var(--card); border: 1px solid var(--border); border-radius: 14px; padding: 22px; margin-bottom: 20px; }\n" +
                "    .card-title { font-size: 17px; font-weight: bold; margin-bottom: 6px; display: flex; align-items: center; gap: 8px; }\n" +
                "    .card-subtitle { font-size: 13px; color: var(--muted); margin-bottom: 16px; }\n" +
                "    .drop-zone { border: 2px dashed var(--teal); border-radius: 12px; padding: 36px 20px; text-align: center; cursor: pointer; background: rgba(0, 240, 255, 0.03); transition: all 0.2s; }\n" +
                "    .drop-zone:hover { background: rgba(0, 240, 255, 0.08); border-color: #fff; }\n" +
                "    .btn-action { background: var(--teal); color: var(--bg); border: none; padding: 12px 24px; border-radius: 8px; font-size: 14px; font-weight: bold; cursor: pointer; transition: opacity 0.2s; }\n" +
                "    .btn-action:hover { opacity: 0.9; }\n" +
                "    .progress-bar { width: 100%; height: 10px; background: #162032; border-radius: 5px; overflow: hidden; margin-top: 14px; display: none; }\n" +
                "    .progress-fill { width: 0%; height: 100%; background: var(--teal); transition: width 0.15s; }\n" +
                "    .file-item { display: flex; align-items: center; justify-content: space-between; padding: 12px 14px; background: #162032; border-radius: 8px; margin-bottom: 8px; }\n" +
                "    .file-name { font-size: 14px; font-weight: 500; word-break: break-all; }\n" +
                "    .file-meta { font-size: 12px; color: var(--muted); margin-left: 8px; }\n" +
                "    .btn-download { background: var(--green); color: var(--bg); border: none; padding: 6px 14px; border-radius: 6px; font-size: 12px; font-weight: bold; cursor: pointer; text-decoration: none; }\n" +
                "  </style>\n" +
                "</head>\n<body>\n" +
                "  <div class=\"container\">\n" +
                "    <div class=\"header\">\n" +
                "      <div class=\"brand\"><span class=\"bolt\">⚡</span> GalsaLia PC Portal</div>\n" +
                "      <div class=\"status-pill\">🟢 Connected to Phone</div>\n" +
                "    </div>\n" +
                "    <div class=\"card\">\n" +
                "      <div class=\"card-title\">📤 Send Files from Laptop to Phone</div>\n" +
                "      <div class=\"card-subtitle\">Select photos, 4K videos, zip files or software to transfer into phone's Downloads folder.</div>\n" +
                "      <div class=\"drop-zone\" id=\"dropzone\">\n" +
                "        <div style=\"font-size: 32px; margin-bottom: 8px;\">📁</div>\n" +
                "        <p style=\"font-size: 15px; font-weight: 600; margin-bottom: 6px;\">Drag and Drop files here</p>\n" +
                "        <p style=\"font-size: 12.5px; color: var(--muted); margin-bottom: 14px;\">or click to browse from laptop</p>\n" +
                "        <input type=\"file\" id=\"file-input\" style=\"display: none;\" multiple />\n" +
                "        <button class=\"btn-action\" onclick=\"document.getElementById('file-input').click()\">Choose Files</button>\n" +
                "      </div>\n" +
                "      <div class=\"progress-bar\" id=\"prog-bar\"><div class=\"progress-fill\" id=\"prog-fill\"></div></div>\n" +
                "      <p id=\"upload-status\" style=\"font-size: 13px; color: var(--muted); margin-top: 8px; text-align: center;\"></p>\n" +
                "    </div>\n" +
                "    <div class=\"card\">\n" +
                "      <div class=\"card-title\">📥 Download Files from Phone</div>\n" +
                "      <div class=\"card-subtitle\">Files available in phone's GalsaLia folder:</div>\n" +
                "      <div id=\"files-list\"><p style=\"font-size: 13px; color: var(--muted);\">Loading files from phone...</p></div>\n" +
                "    </div>\n" +
                "  </div>\n" +
                "  <script>\n" +
                "    function esc(s) { return String(s).replace(/[&<>\"']/g, c => '&#' + c.charCodeAt(0) + ';'); }\n" +
                "    async function loadFiles() {\n" +
                "      try {\n" +
                "        const res = await fetch('/api/files');\n" +
                "        const files = await res.json();\n" +
                "        const list = document.getElementById('files-list');\n" +
                "        if (!files || files.length === 0) {\n" +
                "          list.innerHTML = '<p style=\"font-size: 13px; color: var(--muted);\">No files in phone storage yet. Upload files above to get started!</p>';\n" +
                "          return;\n" +
                "        }\n" +
                "        list.innerHTML = files.map(f => `\n" +
                "          <div class=\"file-item\">\n" +
                "            <div><span class=\"file-name\">${esc(f.name)}</span> <span class=\"file-meta\">(${esc(f.sizeFormatted)})</span></div>\n" +
                "            <a href=\"/download?file=${encodeURIComponent(f.name)}\" class=\"btn-download\">⬇️ Download</a>\n" +
                "          </div>`).join('');\n" +
                "      } catch (e) { console.warn(e); }\n" +
                "    }\n" +
                "    document.getElementById('file-input').addEventListener('change', async (e) => {\n" +
                "      const files = e.target.files;\n" +
                "      if (!files.length) return;\n" +
                "      const bar = document.getElementById('prog-bar');\n" +
                "      const fill = document.getElementById('prog-fill');\n" +
                "      const stat = document.getElementById('upload-status');\n" +
                "      bar.style.display = 'block';\n" +
                "      for (let i = 0; i < files.length; i++) {\n" +
                "        const file = files[i];\n" +
                "        stat.textContent = `Uploading ${file.name}...`;\n" +
                "        fill.style.width = '30%';\n" +
                "        try {\n" +
                "          await fetch('/upload?name=' + encodeURIComponent(file.name), { method: 'POST', body: file });\n" +
                "          fill.style.width = '100%';\n" +
                "          stat.textContent = `✓ Uploaded ${file.name} successfully!`;\n" +
                "        } catch (err) { stat.textContent = `Upload failed: ${err.message}`; }\n" +
                "      }\n" +
                "      setTimeout(() => { bar.style.display = 'none'; loadFiles(); }, 1500);\n" +
                "    });\n" +
                "    loadFiles();\n" +
                "  </script>\n" +
                "</body>\n</html>\n";
    }
}
