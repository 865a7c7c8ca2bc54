/*
 * Keeps string, JSON and serialized-object values in files under a folder picked by getACache.
 * Every put goes through write, which stamps an expiry line before the payload. Every get goes
 * through read, which strips that line and drops stale files. write, read, remove and clear lock
 * the instance, and getACache hands out one instance per name, so calls through the same instance
 * do not interleave on a file.
 */
package com.lordara.lordara.cache;

import com.lordara.libs.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small disk cache: one folder per cache name under the app's cache folder, one file per key.
 * Each file starts with a line holding its expiry time in ms (-1 for none); an expired entry
 * reads as missing and is deleted.
 */
public class ACache {

    /**
     * Shared by all threads; only the static synchronized methods touch it.
     */
    private static final Map<String, ACache> caches = new HashMap<String, ACache>();

    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
    }

    /**
     * The same instance is returned for a name until removeACache drops it.
     */
    public static synchronized ACache getACache(String name) {
        ACache cache = caches.get(name);
        if (cache == null) {
            cache = new ACache(new File(FileUtil.getCacheDir(), name));
            caches.put(name, cache);
        }
        return cache;
    }

    /**
     * Drops every shared instance; the files stay on disk.
     */
    public static synchronized void removeACache() {
        caches.clear();
    }

    /**
     * Drops the shared instance of that name; its files stay on disk.
     */
    public static synchronized void removeACache(String name) {
        caches.remove(name);
    }

    /**
     * URL-encoding the key turns characters such as '/' into escapes, so any key maps to a single
     * file name inside dir; e.g. "a/b c" becomes "a%2Fb+c".
     */
    private File file(String key) {
        try {
            return new File(dir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private synchronized void write(String key, byte[] data, int saveTime) {
        // saveTime is in seconds: 60 at now 1,000,000 ms gives 1,060,000, and 0 or less gives -1,
        // which never expires. The 1000L keeps the product in long, so a large saveTime cannot
        // overflow int.
        long expires = saveTime > 0 ? System.currentTimeMillis() + saveTime * 1000L : -1;
        // Creates the folder on the first write, or again after it was removed, so the file can be
        // opened.
        dir.mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file(key));
            out.write((expires + "\n").getBytes("UTF-8"));
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            // A half-written file would later read as cut-off data, so it is closed and deleted;
            // out is set to null so finally does not close it again.
            close(out);
            out = null;
            file(key).delete();
        } finally {
            close(out);
        }
    }

    private synchronized byte[] read(String key) {
        File f = file(key);
        if (!f.isFile()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            // Reads the whole file, header and payload, into memory.
            while ((n = in.read(b)) > 0) {
                buffer.write(b, 0, n);
            }
            byte[] all = buffer.toByteArray();
            // Finds the first newline; for "1060000\nhello", eol is 7 and the payload starts at
            // index 8.
            int eol = 0;
            while (eol < all.length && all[eol] != '\n') {
                eol++;
            }
            // A file with no newline is parsed whole as the time and yields an empty payload at
            // the copy below. Text that is not a number throws NumberFormatException, which gives
            // null and leaves the file in place.
            long expires = Long.parseLong(new String(all, 0, eol, "UTF-8"));
            if (expires != -1 && System.currentTimeMillis() > expires) {
                // Closed before the delete; in is set to null so finally does not close it a
                // second time.
                close(in);
                in = null;
                f.delete();
                return null;
            }
            return Arrays.copyOfRange(all, Math.min(eol + 1, all.length), all.length);
        } catch (IOException | NumberFormatException e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Close errors are ignored, since the data has already been read or written.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    public void put(String key, String value) {
        put(key, value, -1);
    }

    /**
     * @param saveTime seconds the entry stays readable
     */
    public void put(String key, String value, int saveTime) {
        try {
            // A null value is stored as an empty string, so getAsString later returns "" rather
            // than null, and getAsJSONObject turns that into null.
            write(key, (value == null ? "" : value).getBytes("UTF-8"), saveTime);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Serialized objects never expire. If serializing fails, write is never reached and any older
     * entry under the key stays.
     */
    public void put(String key, Serializable value) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(buffer);
            out.writeObject(value);
            out.flush();
            write(key, buffer.toByteArray(), -1);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    public String getAsString(String key) {
        byte[] data = read(key);
        try {
            return data == null ? null : new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public JSONObject getAsJSONObject(String key) {
        String json = getAsString(key);
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Any failure, such as a class that no longer matches the stored bytes, gives null and leaves
     * the file on disk.
     */
    public Object getAsObject(String key) {
        byte[] data = read(key);
        if (data == null) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(data));
            return in.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
        }
    }

    public synchronized boolean remove(String key) {
        return file(key).delete();
    }

    public synchronized void clear() {
        // listFiles gives null when the folder does not exist yet, so there is nothing to clear.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
