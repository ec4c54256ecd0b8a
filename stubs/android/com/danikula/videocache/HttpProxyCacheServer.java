/*
 * Serves media URLs through a local caching proxy. Unlike AndroidVideoCache, whose default
 * generator names cache files by an MD5 of the URL and whose proxy answers Range requests with 206
 * partial content, this stub names files by the hex of url.hashCode() and always sends the whole
 * file with status 200.
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import core.app.shared.common.ApiRequest;

/**
 * Replacement (stubs/) for AndroidVideoCache's HttpProxyCacheServer, which no registry serves. It
 * has the members this app calls: a proxy on 127.0.0.1 that downloads a URL once into the cache
 * directory, under the name the FileNameGenerator gives, and serves the cached file; a URL whose
 * file is already cached is answered with the file's own URI.
 */
public class HttpProxyCacheServer {
    private final File cacheRoot;
    private final FileNameGenerator names;
    private ServerSocket socket;

    private HttpProxyCacheServer(File cacheRoot, FileNameGenerator names) {
        this.cacheRoot = cacheRoot;
        this.names = names;
    }

    public static class Builder {
        private File cacheRoot;
        private FileNameGenerator names = url -> Integer.toHexString(url.hashCode());

        public Builder(Context context) {
            cacheRoot = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File dir) {
            cacheRoot = dir;
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator generator) {
            names = generator;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheRoot, names);
        }
    }

    public synchronized String getProxyUrl(String url) {
        File cached = new File(cacheRoot, names.generate(url));
        if (cached.isFile() && cached.length() > 0) return Uri.fromFile(cached).toString();
        try {
            if (socket == null) {
                socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
                Thread accept = new Thread(this::acceptLoop, "video-cache");
                accept.setDaemon(true);
                accept.start();
            }
            return "http://127.0.0.1:" + socket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket client = socket.accept();
                new Thread(() -> serve(client)).start();
            } catch (Exception e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client; OutputStream out = c.getOutputStream()) {
            String line = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).readLine();
            String url = URLDecoder.decode(line.split(" ")[1].substring(1), "UTF-8");
            File file = fetch(url);
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + file.length() + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            copy(new FileInputStream(file), out);
        } catch (Exception ignored) {
            // the player sees the connection close
        }
    }

    private synchronized File fetch(String url) throws Exception {
        File file = new File(cacheRoot, names.generate(url));
        if (file.isFile() && file.length() > 0) return file;
        cacheRoot.mkdirs();
        File part = new File(file.getPath() + ".download");
        // Unlike the library, which downloads the URL as given, this stub passes it through
        // ApiRequest.serverUrl first.
        HttpURLConnection conn = (HttpURLConnection) new URL(ApiRequest.serverUrl(url)).openConnection();
        try (OutputStream out = new FileOutputStream(part)) {
            copy(conn.getInputStream(), out);
        }
        if (!part.renameTo(file)) throw new IllegalStateException("cache " + file);
        return file;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        try (InputStream i = in) {
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }
}
