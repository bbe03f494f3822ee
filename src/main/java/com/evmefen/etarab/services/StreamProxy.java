/*
 * Runs a small HTTP relay on the loopback interface. start() opens a server socket on a free port,
 * and an acceptor thread hands each connection to serve() on a thread of its own; getSongUrl()
 * aims local URLs at that port; stop() closes the socket, which ends the acceptor. serve() reads
 * one request, fetches it upstream through open(), and asks a second time with credentials only
 * after a matching 401 challenge. It then writes a reduced response head and copies the body. The
 * socket field is the only shared state and is guarded by the instance lock.
 */
package com.evmefen.etarab.services;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * Loopback HTTP proxy the players stream songs through. A request for /songId (or /songId_LowBPS)
 * is fetched from the music server's MP3 URL with the download credentials; the client's Range goes
 * up, and the status, type, length, range and body come back.
 */
public class StreamProxy {

    private static final String TAG = StreamProxy.class.getName();
    private static final String SERVER_URL = System.getProperty("etarab.music.url", "https://music.example/%s/%s%s.mp3");
    private static final String LOW_QUALITY = "_LowBPS";
    private static final String AUTHORIZATION = "Basic " + Base64.encodeToString("YOUR_USERNAME:YOUR_PASSWORD".getBytes(), Base64.NO_WRAP);
    private static final String[] HEADERS = {"Content-Type", "Content-Length", "Content-Range"};

    /**
     * One proxy per process; getInstance() always returns it.
     */
    private static final StreamProxy INSTANCE = new StreamProxy();

    private ServerSocket socket;

    public static StreamProxy getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing while already running. Each connection is served on its own thread.
     */
    public synchronized void start() {
        if (socket != null) {
            return;
        }
        try {
            final ServerSocket server = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
            socket = server;
            Thread acceptor = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // accept() throws once stop() closes the socket, and that is the only way
                        // out of this loop.
                        while (true) {
                            final Socket client = server.accept();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    serve(client);
                                }
                            }).start();
                        }
                    } catch (IOException e) {
                        // The socket was closed by stop().
                        Log.d(TAG, "Proxy stopped");
                    }
                }
            }, TAG);
            // Daemon, so the acceptor never keeps the process alive.
            acceptor.setDaemon(true);
            acceptor.start();
        } catch (IOException e) {
            Log.e(TAG, "Cannot start proxy", e);
        }
    }

    public synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close proxy", e);
            }
            // Cleared so that a later start() opens a new socket, likely on a different port.
            socket = null;
        }
    }

    public synchronized String getSongUrl(String songId, boolean highQuality) {
        // Needs start() first, because the port is read from the open socket; URLs made before a
        // restart still point at the old port.
        return "http://127.0.0.1:" + socket.getLocalPort() + "/" + songId + (highQuality ? "" : LOW_QUALITY);
    }

    private static void serve(Socket client) {
        HttpURLConnection connection = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            // "GET /<id>[_LowBPS] HTTP/1.1"
            String path = in.readLine().split(" ")[1].substring(1);
            String range = null;
            // Headers are read up to the blank line that ends them. Only Range is kept, matched
            // without regard to case, and a repeated Range keeps the last value.
            for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                if (line.regionMatches(true, 0, "Range:", 0, 6)) {
                    range = line.substring(6).trim();
                }
            }
            // Example: the path 12345_LowBPS gives low true and id 12345, so the URL template
            // below gets 12, 12345 and _LowBPS; its first argument is the id without its last
            // three characters.
            boolean low = path.endsWith(LOW_QUALITY);
            String id = low ? path.substring(0, path.length() - LOW_QUALITY.length()) : path;
            // Same form as DownloadService.getDownloadUrl.
            URL url = new URL(String.format(SERVER_URL, id.substring(0, id.length() - 3), id, low ? LOW_QUALITY : ""));

            connection = open(url, range, null);
            // The first try goes without credentials.
            String challenge = connection.getHeaderField("WWW-Authenticate");
            // Credentials go only to the download host's realm.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && challenge != null && challenge.contains("realm=\"music.example\"")) {
                connection.disconnect();
                // The first connection is closed before the credentialed second try.
                connection = open(url, range, AUTHORIZATION);
            }

            int status = connection.getResponseCode();
            // The head is rebuilt, not copied: the status line, only the type, length and range
            // headers, then Connection: close, since each connection serves one request.
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(connection.getResponseMessage()).append("\r\n");
            for (String name : HEADERS) {
                String value = connection.getHeaderField(name);
                if (value != null) {
                    head.append(name).append(": ").append(value).append("\r\n");
                }
            }
            head.append("Connection: close\r\n\r\n");
            OutputStream out = client.getOutputStream();
            out.write(head.toString().getBytes("ISO-8859-1"));

            // From status 400 on, the body is in the error stream, which can be null; in that case
            // only the head is sent.
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (body != null) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = body.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                body.close();
            }
            out.flush();
        } catch (IOException e) {
            // Players drop the connection when they seek or stop.
            Log.d(TAG, "Stream ended: " + e);
        } finally {
            // Runs on every path, so the upstream connection and the client socket are both closed
            // even when the player hangs up in the middle of the copy.
            if (connection != null) {
                connection.disconnect();
            }
            try {
                client.close();
            } catch (IOException e) {
                Log.d(TAG, "Cannot close client", e);
            }
        }
    }

    private static HttpURLConnection open(URL url, String range, String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        return connection;
    }
}
