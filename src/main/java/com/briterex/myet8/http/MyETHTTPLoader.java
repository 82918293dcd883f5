/*
 * A Thread that copies one URL to dir/fileName. run() streams into a sibling '.part' file, renames
 * it into place, and then records the URL and its local path in a process-wide map that
 * getConvertedUri reads. stopDownload may be called from any thread; the volatile fields carry the
 * stop flag, the progress and the open connection between threads.
 */
package com.briterex.myet8.http;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file into a folder on its own thread. progress() reaches 100 only when the whole
 * file is stored; a failed or stopped download stays below 100 and its thread ends.
 */
public class MyETHTTPLoader extends Thread {
    private static final int TIMEOUT_MS = 20000;
    /** Where each downloaded URL was stored. */
    private static final ConcurrentHashMap<String, String> s_downloaded = new ConcurrentHashMap<String, String>();

    private final String m_strUrl;
    private final File m_file;
    private final String m_strMimeType;
    private volatile int m_nProgress = 0;
    private volatile boolean m_bStop = false;
    private volatile HttpURLConnection m_connection;

    public MyETHTTPLoader(String url, String dir, String fileName, String mimeType) {
        m_strUrl = url;
        m_file = new File(dir, getConvertedFileName(fileName));
        m_strMimeType = mimeType;
    }

    /** The name a file is stored under: the name it is asked for. */
    public static String getConvertedFileName(String name) {
        return name;
    }

    /** The stored copy of a downloaded URL, or the URL itself when it was not downloaded. */
    public static String getConvertedUri(String url) {
        // The map is static and shared by every loader, so a URL downloaded by any of them
        // resolves to its stored path for the rest of the process.
        String path = s_downloaded.get(url);
        return path != null ? path : url;
    }

    public int progress() {
        return m_nProgress;
    }

    public void stopDownload() {
        m_bStop = true;
        HttpURLConnection connection = m_connection;
        if (connection != null) {
            // Disconnecting closes the socket, so a read blocked on the network ends with an
            // exception instead of waiting out the 20 s timeout.
            connection.disconnect();
        }
        interrupt();
    }

    @Override
    public void run() {
        // The '.part' suffix keeps an incomplete download from ever sitting under the final name.
        File part = new File(m_file.getPath() + ".part");
        try {
            m_file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(m_strUrl).openConnection();
            m_connection = connection;
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (m_strMimeType != null) {
                connection.setRequestProperty("Accept", m_strMimeType + ", */*");
            }
            // Any status other than 200 ends the thread with progress at 0 and no file on disk.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("MyETHTTPLoader", m_strUrl + " answered " + connection.getResponseCode());
                return;
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            byte[] buf = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                for (int n; !m_bStop && (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        // Progress is capped at 99 until the rename. With a total of 200000 bytes,
                        // it shows 8 after 16384 bytes, and even done == total shows only 99.
                        // Without a Content-Length (total -1) it stays at 0 until the final 100.
                        m_nProgress = (int) Math.min(99, done * 100 / total);
                    }
                }
            }
            // After a stop or a failed rename the map is left untouched, so getConvertedUri keeps
            // returning the remote URL.
            if (!m_bStop && part.renameTo(m_file)) {
                s_downloaded.put(m_strUrl, m_file.getPath());
                m_nProgress = 100;
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e("MyETHTTPLoader", m_strUrl + ": " + e);
        } finally {
            // After a successful rename the part file no longer exists, so this only ever removes
            // a partial download.
            part.delete();
        }
    }
}
