/*
 * Keeps a local cache of plant photo JPEGs, each addressed by a photo id that may arrive as a path
 * or a file name. Callers get a PlantPhoto handle from get(), which normalizes the id, maps it to
 * a file under a two-level directory fanout taken from its SHA-1 digest, and can build a remote
 * thumbnail URL from the id's shape. Zip archives fed to unzipStream are written entry by entry
 * through the same PlantPhoto path, so imported and cached photos share one layout. One
 * MessageDigest, which is not thread-safe, is shared by every handle created from an instance.
 */
package org.evbevia.observerpro.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.evbevia.observerpro.util.FileUtil;

public class PlantPhotos {
    private static final String TAG = PlantPhotos.class.getSimpleName();

    public static final String BUNDLED_PHOTOS_ZIP_ASSET = "px0jpegs.zip";

    /**
     * Both patterns are compiled lazily on the first URL lookup and reused afterwards.
     */
    private Pattern mCalphotoPattern = null;
    private Pattern mEvbeviaPattern = null;
    private final File mDir;
    private final MessageDigest mMessageDigest;

    /**
     * Receives progress as a fraction, computed in unzipStream as compressed bytes of finished
     * entries over the source length.
     */
    public static interface Progress01Listener {
        public void onProgress01(float progress01);
    }

    public PlantPhotos(Context context) {
        try {
            // A storage failure is rethrown unchecked, so construction either yields a directory
            // or fails.
            mDir = FileUtil.getStorageDir(context, TAG);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        try {
            // The digest only spreads files across subdirectories in photoIdToFile; a missing
            // SHA-1 provider aborts construction.
            mMessageDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reduces an id to its bare name: null or the literal "null" in any case gives null,
     * everything up to the last slash is dropped, and a trailing .jpg or .jpeg in any case is
     * stripped. Example: "imgs/1234_5678.JPEG" becomes "1234_5678", while "a/b.png" becomes
     * "b.png" because only JPEG extensions are removed.
     */
    private static String extractActualPhotoId(String id) {
        if ((id == null) || "null".equalsIgnoreCase(id)) {
            return null;
        }

        int n = id.lastIndexOf("/");
        if (n >= 0) {
            id = id.substring(n + 1);
        }

        n = id.lastIndexOf(".");
        if (n >= 0) {
            String ext = id.substring(n);
            if (ext.equalsIgnoreCase(".jpg") ||
                    ext.equalsIgnoreCase(".jpeg")) {
                id = id.substring(0, n);
            }
        }

        return id;
    }

    /**
     * Places a photo at mDir/xx/yy/<id>.jpg, where xx and yy are the first two digest bytes in
     * lowercase hex, which keeps each directory level to at most 256 entries; the file name itself
     * is the full id.
     */
    private File photoIdToFile(String photoId) {
        byte[] digest;
        try {
            digest = mMessageDigest.digest(photoId.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }

        // %x on a Byte uses its 8-bit width, so a byte of -1 formats as ff and every name is
        // exactly two characters.
        String dirName1 = String.format("%02x", digest[0]);
        String dirName2 = String.format("%02x", digest[1]);

        File dir1 = new File(mDir, dirName1);
        File dir2 = new File(dir1, dirName2);

        return new File(dir2, photoId + ".jpg");
    }

    /**
     * Derives a thumbnail URL from the id's shape, or returns null when neither pattern matches;
     * the first pattern is tried first and wins when both would match. It needs exactly four
     * groups of four digits, like 1234_5678-9012-3456, and joins the first two with an underscore
     * in the path. The second splits ids of the form a_b_th_c into three path segments; its groups
     * are greedy, so x_y_z_th_w gives x_y, z and w.
     */
    private Uri photoIdToUrl(String photoId) {
        if (mCalphotoPattern == null) {
            mCalphotoPattern = Pattern.compile("([0-9][0-9][0-9][0-9])_([0-9][0-9][0-9][0-9])-([0-9][0-9][0-9][0-9])-([0-9][0-9][0-9][0-9])");
        }

        Matcher m = mCalphotoPattern.matcher(photoId);
        if (m.matches()) {
            String template = "https://calphotos.berkeley.edu/imgs/128x192/%s_%s/%s/%s.jpeg";
            String url = String.format(template, m.group(1), m.group(2), m.group(3), m.group(4));
            return Uri.parse(url);
        }

        if (mEvbeviaPattern == null) {
            mEvbeviaPattern = Pattern.compile("(.*)_(.*)_th_(.*)");
        }

        m = mEvbeviaPattern.matcher(photoId);
        if (m.matches()) {
            String template = "https://www.evbevia.org/app/up/%s/%s/th/%s.jpg";
            String url = String.format(template, m.group(1), m.group(2), m.group(3));
            return Uri.parse(url);
        }

        return null;
    }

    /**
     * Each call builds a fresh handle; handles are not cached, and two handles for the same id
     * point at the same file.
     */
    public PlantPhoto get(String photoId) {
        return new PlantPhoto(photoId);
    }

    public File dir() {
        return mDir;
    }

    /**
     * Returns false when the thread is interrupted, leaving already extracted photos in place, and
     * true once the archive is exhausted. Progress is reported only when a listener is given and
     * sourceLength is positive.
     */
    public boolean unzipStream(InputStream source, long sourceLength, Progress01Listener progress01Listener) throws IOException {
        Log.d(TAG, "unzipStream: |stream|=" + sourceLength + " listener=" + (progress01Listener != null));

        BufferedInputStream bufferedStream = new BufferedInputStream(source);
        ZipInputStream zipStream = new ZipInputStream(bufferedStream);

        int doneRaw = 0;

        while (true) {
            ZipEntry entry = zipStream.getNextEntry();
            if (entry == null) {
                break;
            }

            // Checked once per entry, before it is extracted, so cancellation takes effect only at
            // entry boundaries.
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            unzipEntry(zipStream, entry);
            // Read after unzipEntry has consumed the entry's data, so sizes stored after the data
            // are also available.
            doneRaw += entry.getCompressedSize();

            if ((progress01Listener != null) && (sourceLength > 0)) {
                progress01Listener.onProgress01((float) doneRaw / sourceLength);
            }

            zipStream.closeEntry();
        }

        return true;
    }

    /**
     * Buffers the whole entry in memory and stores it under the entry name, which PlantPhoto
     * reduces to its base name, so folders inside the archive do not change where a photo lands.
     * Directory entries are skipped.
     */
    private void unzipEntry(ZipInputStream zipStream, ZipEntry entry) throws IOException {
        if (entry.isDirectory()) {
            return;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = zipStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        outputStream.close();

        byte[] data = outputStream.toByteArray();
        String photoId = entry.getName();

        get(photoId).putBytes(data);
    }

    /**
     * A handle on one photo id holding the normalized id and its cache file; both are null when
     * the id was null or "null".
     */
    public final class PlantPhoto implements Comparable<PlantPhoto> {
        private final String mPhotoId;
        private final File mFile;

        private PlantPhoto(String photoId) {
            mPhotoId = extractActualPhotoId(photoId);
            mFile = (mPhotoId != null) ? photoIdToFile(mPhotoId) : null;
        }

        public String photoId() {
            return mPhotoId;
        }

        public Uri photoUrl() {
            return (mPhotoId != null) ? photoIdToUrl(mPhotoId) : null;
        }

        public File file() {
            return mFile;
        }

        public Uri url() {
            return (mPhotoId != null) ? photoIdToUrl(mPhotoId) : null;
        }

        public boolean has() {
            return ((mFile != null) && mFile.exists());
        }

        /**
         * Reads the whole file into an array sized from its length at call time; returns null for
         * a null id, a missing file (opening throws), a read error, or a file that ends early.
         */
        public byte[] getBytes() {
            if (mFile == null) {
                return null;
            }

            int fileSize = (int) mFile.length();
            byte[] data = new byte[fileSize];

            int readRem = fileSize;
            int readTot = 0;
            int readNow;

            try {
                InputStream in = new BufferedInputStream(new FileInputStream(mFile));
                try {
                    // read may return fewer bytes than requested, so this loops until the array is
                    // full.
                    while (readTot < fileSize) {
                        readNow = in.read(data, readTot, readRem);
                        if (readNow < 0) {
                            Log.w(TAG, "get: early EOF for '" + mPhotoId + "'");
                            return null;
                        }

                        readTot += readNow;
                        readRem -= readNow;
                    }

                    return data;
                } finally {
                    in.close();
                }
            } catch (IOException ex) {
                Log.w(TAG, "get: " + ex, ex);
                return null;
            }
        }

        /**
         * Returns null when the bytes are missing, when BitmapFactory cannot decode them, or when
         * decoding runs out of memory.
         */
        public Bitmap getBitmap() {
            byte[] data = getBytes();
            if (data == null) {
                return null;
            }

            try {
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (OutOfMemoryError ex) {
                Log.w(TAG, "getBitmap: " + ex, ex);
                return null;
            }
        }

        /**
         * Writes a sibling .tmp file and renames it over the target, so the final path never holds
         * a half-written photo. A null id or an empty array returns false; I/O failures are logged
         * and also return false.
         */
        public boolean putBytes(byte[] bytes) {
            if (mFile == null) {
                return false;
            }
            if (bytes.length == 0) {
                return false;
            }

            try {
                File dir = mFile.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("mkdirs '" + dir.toString() + "'");
                }

                File file = new File(mFile.getAbsolutePath() + ".tmp");
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                    out.write(bytes);
                }

                if (!file.renameTo(mFile)) {
                    throw new IOException("rename");
                }

                return true;
            } catch (IOException ex) {
                Log.w(TAG, "put: " + ex, ex);
                return false;
            }
        }

        /**
         * Succeeds when the file is already absent or was deleted; a handle with a null id throws
         * instead.
         */
        public boolean remove() {
            if (mFile == null) {
                throw new IllegalStateException(); // not called from class PlantPhotos
            }

            return (!mFile.exists() || mFile.delete());
        }

        @Override
        public int compareTo(PlantPhoto another) {
            if ((mPhotoId != null) && (another.mPhotoId != null)) {
                return mPhotoId.compareTo(another.mPhotoId);
            }

            // A null id sorts before any non-null id, and two null ids compare equal.
            return ((mPhotoId == null) ? ((another.mPhotoId == null) ? 0 : -1) : +1);
        }
    }
}
