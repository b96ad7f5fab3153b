/*
 * run does the whole job on its own thread. It POSTs the device info to gettunnel and compares the
 * reply's md5 with the digest of the installed tunnel file; only on a mismatch does it download
 * url, check the download against the same digest and write it. request and readAll move all bytes
 * as whole arrays. md5Hex yields lowercase hex, and equalsIgnoreCase matches the server's digest
 * in either case. Any exception ends the run with a log line only.
 */
package cc.garmenix.yunfan.service;

import android.content.Context;
import android.util.Log;

import cc.garmenix.yunfan.config.SessionUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Installs the tunnel program that TunnelService runs: asks the backend ("gettunnel") for the
 * program's file and digest, and downloads it into the data folder when the installed one
 * differs. While the program runs its file is busy, so the new one is left as tunnel.busy, which
 * TunnelService swaps in when the tunnel stops.
 */
public class TunnelInstaller extends Thread {
    private static final String TAG = "TunnelInstaller";
    private final Context context;

    public TunnelInstaller(Context context) {
        super(TAG);
        // The application context is kept so the thread does not hold an Activity while it
        // downloads.
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        try {
            // The reply bytes are decoded as UTF-8 before JSON parsing; a missing md5 or url key
            // throws JSONException into the outer catch.
            JSONObject reply = new JSONObject(new String(request(SessionUtils.sessionUrl + "gettunnel",
                    SessionUtils.buildDeviceInfo(context).toString()), "UTF-8"));
            String digest = reply.getString("md5");
            File dir = new File(context.getApplicationInfo().dataDir);
            File tunnel = new File(dir, "tunnel");
            // When the installed file already hashes to the digest, run returns without
            // downloading; a missing file always leads to a download.
            if (tunnel.exists()) {
                try (InputStream in = new FileInputStream(tunnel)) {
                    if (digest.equalsIgnoreCase(md5Hex(readAll(in))))
                        return;
                }
            }
            byte[] program = request(reply.getString("url"), null);
            // The download is checked before anything is opened for writing, so a program that
            // does not match never reaches either file.
            if (!digest.equalsIgnoreCase(md5Hex(program)))
                throw new IOException("the tunnel program does not match its digest");
            OutputStream out;
            try {
                // FileOutputStream truncates on open, so when this succeeds the old program is
                // replaced; when it throws, the fallback file receives the bytes.
                out = new FileOutputStream(tunnel);
            } catch (IOException busy) {
                out = new FileOutputStream(new File(dir, "tunnel.busy"));
            }
            try {
                out.write(program);
            } finally {
                out.close();
            }
            // ownerOnly false makes the file executable for every user, not just the app's own
            // uid.
            tunnel.setExecutable(true, false);
        } catch (Exception e) {
            Log.w(TAG, "installing the tunnel program failed", e);
        }
    }

    /**
     * POSTs the JSON body, or GETs when it is null, and returns the reply's bytes.
     */
    private static byte[] request(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may take 10 s and each read 20 s, so a stalled server ends in an IOException
        // instead of hanging the thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try {
            if (body != null) {
                // setDoOutput turns the request into a POST; without a body it stays a GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Any status other than 200 becomes an IOException that names the URL and the status,
            // which run then logs.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(url + " answered " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } finally {
            // disconnect runs on every path, including the status error thrown above.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads in 8 KiB chunks until -1, so the whole body ends up in memory.
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String md5Hex(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
