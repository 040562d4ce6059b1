/*
 * Caches downloaded bytes as files in the app's private files directory, naming each file after
 * the URL plus a requested width and height, and keeps last-use times in memory so removeFromCache
 * can delete entries unused for a day. Sized entries also get a companion "<name>lastModified"
 * file holding a last-modified string, which the sized getFromCache returns in a Value together
 * with a decoded, optionally downsampled Bitmap. The 1x1 variants store raw bytes and hand back
 * plain file paths instead. Static helpers copy cached files or bitmaps out as files in the cache
 * directories.
 */
package com.bravenix.applib.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.bravenix.applib.utils.OtzLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileCache {
    /**
     * Created on the first getInstance call from whatever Context is passed then; later calls
     * ignore their Context.
     */
    private static FileCache _cache;
    /**
     * Maps each tracked cache file to its last-use time in ms. Single operations are guarded by
     * the synchronized map, and iteration in removeFromCache locks it explicitly.
     */
    private Map<File, Long> lastUsage = Collections
            .synchronizedMap(new HashMap<File, Long>());
    private int expireTime;

    public static FileCache getInstance(Context context) {
        if (_cache == null) {
            _cache = new FileCache(context);
        }
        return _cache;
    }

    public static String getFileNameByUrl(String url, int width, int height) {
        String filename = url.replace(":", "").replace("/", "").replace("?", "");
        return String.format("%s_%d_%d", filename, width, height);
    }

    public FileCache(Context act) {
        File dir = act.getFilesDir();
        File[] files = dir.listFiles();
        // One day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
        expireTime = 1000 * 60 * 60 * 24;

        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String filename = Uri.fromFile(f).getPath();
            // Names ending in "0_0", such as entries stored with width and height 0, and all
            // companion files are not tracked, so expiry never removes them from here. Other files
            // seed their usage time from the file's modification time.
            if (filename.endsWith("0_0") || filename.endsWith("lastModified")) {
                continue;
            }
            lastUsage.put(f, f.lastModified());
        }
    }

    public void addToCache(Context act, String url, String lastModified,
            int width, int height, byte[] bm) {
        String filename = getFileNameByUrl(url, width, height);
        String fileModified = filename + "lastModified";
        try {
            // MODE_PRIVATE replaces any earlier file with the same name, so re-adding an entry
            // overwrites both the bytes and the companion file.
            FileOutputStream foc = act
                    .openFileOutput(filename, Context.MODE_PRIVATE);
            foc.write(bm);
            foc.close();
            foc = act.openFileOutput(fileModified, Context.MODE_PRIVATE);
            // lastModified must not be null; it is stored in the platform default charset.
            foc.write(lastModified.getBytes());
            foc.close();

            // Same exclusion as in the constructor, so full-size entries are not scheduled for
            // expiry when written.
            if (!filename.endsWith("0_0")) {
                File ff = new File(act.getFilesDir(), filename);
                synchronized (lastUsage) {
                    lastUsage.put(ff, ff.lastModified());
                }
            }
        } catch (Exception e) {
            OtzLog.e("addToCache", e.toString());
        }
    }

    public static int calculateInSampleSize(

    BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 2000x1000 image (width x height) requested at 300x200 has halves 1000 and
        // 500. The loop moves 1 to 2 (500>200, 1000>300), then 2 to 4 (250>200, 500>300), and
        // stops at 125>200. The result is 4, which decodes to 500x250. An image not larger than
        // the request returns 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public String addToCache(Context act, String url, byte[] bm) {
        // The 1x1 variant writes no companion file and returns the absolute path, or null if the
        // write fails.
        String filename = getFileNameByUrl(url, 1, 1);
        File file = new File(act.getFilesDir(), filename);
        try {
            FileOutputStream foc = new FileOutputStream(file);
            foc.write(bm);
            foc.close();
            synchronized (lastUsage) {
                lastUsage.put(file, file.lastModified());
            }
        } catch (Exception e) {
            OtzLog.e("addToCache", e.toString());
            return null;
        }
        return Uri.fromFile(file).getPath();
    }

    public String getFromCache(Context act, String url) {
        // Only checks that the file exists; it does not refresh the usage time, so an entry that
        // is only read here can still expire.
        String filename = getFileNameByUrl(url, 1, 1);
        try {
            File file = new File(act.getFilesDir(), filename);
            if (file.exists()) {
                return Uri.fromFile(file).getPath();
            }
        } catch (Exception e) {
        }
        return null;
    }

    public FileCache.Value getFromCache(Context act, String url, int width,
            int height) {
        String filename = getFileNameByUrl(url, width, height);
        String fileModified = filename + "lastModified";
        try {
            Bitmap bm;
            // A zero width or height decodes the stored image at full size with no sampling.
            if (width == 0 || height == 0) {
                FileInputStream f = act.openFileInput(filename);
                bm = BitmapFactory.decodeStream(f);
                f.close();
            } else {
                FileInputStream f1 = act.openFileInput(filename);
                BitmapFactory.Options options = new BitmapFactory.Options();

                // First pass reads only the bounds into outWidth/outHeight. The stream is then
                // reopened because that pass has consumed it.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(f1, null, options);
                f1.close();
                FileInputStream f2 = act.openFileInput(filename);
                options.inSampleSize = calculateInSampleSize(options, width,
                        height);

                options.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeStream(f2, null, options);
                f2.close();
            }
            File ff = new File(act.getFilesDir(), filename);
            // Touching the file and re-putting it marks it as just used. This also adds entries
            // that were skipped at write time (names ending in "0_0"), so once read they can
            // expire too.
            ff.setLastModified(System.currentTimeMillis());
            synchronized (lastUsage) {
                lastUsage.put(ff, ff.lastModified());
            }
            // Bytes that do not decode give a null bitmap and a null result, even though the usage
            // time was already refreshed.
            if (bm != null){
                FileInputStream fl = act.openFileInput(fileModified);
                // A single read of at most 128 bytes, so a longer stored string is cut short. An
                // empty companion file makes read return -1, the String constructor then throws,
                // and the method returns null.
                byte[] by = new byte[128];
                int len = fl.read(by);
                String modified = new String(by, 0, len);
                fl.close();
    
                FileCache.Value value = new FileCache.Value();
                value.setBitmap(bm);
                value.setLastModified(modified);
                value.setFromCache(true);
                return value;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public void removeFromCache() {
        // Expired files are collected under the lock and deleted outside it, so file I/O does not
        // hold the map.
        List<File> beremoved = new ArrayList<File>();
        synchronized (lastUsage) {
            for (Map.Entry<File, Long> entry : lastUsage.entrySet()) {
                // Example: an entry last used 25 hours ago gives 90,000,000 > 86,400,000 and is
                // removed.
                if (System.currentTimeMillis() - entry.getValue() > expireTime) {
                    beremoved.add(entry.getKey());
                }
            }
        }
        for (File f : beremoved) {
            f.delete();
            // Companion name is derived from the file's path; 1x1 entries have none, so the exists
            // check skips them.
            File fm = new File(Uri.fromFile(f).getPath() + "lastModified");
            if (fm.exists()) {
                fm.delete();
            }
            lastUsage.remove(f);
        }

    }

    public static File copy_to_external(Context act, String url, int width,
            int height) {
        String filename = getFileNameByUrl(url, width, height);
        // Copies the cached file into the external cache directory under the same name, unless a
        // file of that name is already there. IO errors are swallowed and the File is returned
        // whether or not it was written.
        File file = new File(act.getExternalCacheDir(), filename);
        boolean exists = file.exists();
        if (!exists) {
            try {
                FileInputStream in = act.openFileInput(filename);
                FileOutputStream out = new FileOutputStream(file);

                int len;
                byte[] buf = new byte[1024];
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            } catch (IOException e) {
            }
        }
        return file;
    }

    public static String outFileByResource2(Context act, int resourceId,
            String filename) {
        // Writes the resource as PNG to the internal cache directory once; an existing file with
        // that name is reused without decoding.
        File file = new File(act.getCacheDir(), filename);

        if (!file.exists()) {
            Bitmap icon = BitmapFactory.decodeResource(act.getResources(),
                    resourceId);
            try {
                FileOutputStream out = new FileOutputStream(file);
                icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                icon.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Uri.fromFile(file).getPath();
    }

    public static String outFileByResource(Context act, int resourceId,
            String filename) {
        // Same as outFileByResource2 but in the external cache directory, and the decoded bitmap
        // is left for the garbage collector.
        File file = new File(act.getExternalCacheDir(), filename);

        if (!file.exists()) {
            Bitmap icon = BitmapFactory.decodeResource(act.getResources(),
                    resourceId);
            try {
                FileOutputStream out = new FileOutputStream(file);
                icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return Uri.fromFile(file).getPath();
    }

    public static String outFileByBitmap(Context context, Bitmap bm, String filename) {
        // Always overwrites any existing file of that name.
        File file = new File(context.getExternalCacheDir(), filename);
        try {
            FileOutputStream out = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Uri.fromFile(file).getPath();
    }

    public static String outFileByBitmap2(Context context, Bitmap bm,
            String filename) {
        File file = new File(context.getExternalCacheDir(), filename);
        // Skips the write if the name exists, so a different bitmap under an existing name is not
        // saved and the old file's path is returned.
        if (!file.exists()) {
            try {
                FileOutputStream out = new FileOutputStream(file);
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Uri.fromFile(file).getPath();
    }

    /**
     * Result of a sized cache hit: the bitmap, its stored last-modified string, and a flag that
     * getFromCache sets to true.
     */
    public static class Value {
        private String _lastModified;
        private Bitmap _bitmap;
        private boolean _fromCache;

        public String getLastModified() {
            return _lastModified;
        }

        public void setLastModified(String val) {
            this._lastModified = val;
        }

        public Bitmap getBitmap() {
            return _bitmap;
        }

        public void setBitmap(Bitmap val) {
            this._bitmap = val;
        }

        public boolean isFromCache() {
            return _fromCache;
        }

        public void setFromCache(boolean _fromCache) {
            this._fromCache = _fromCache;
        }

    }

}
