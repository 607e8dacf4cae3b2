package org.evbevia.observerpro.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds static helpers only.
 */
public abstract class FileUtil {
    private static final String TAG = FileUtil.class.getSimpleName();

    /**
     * Get the app's storage directory for the given subdirectory, creating it if needed
     *
     * @param context Context
     * @param subdir  Subdirectory name
     * @return Storage directory
     */
    public static File getStorageDir(Context context, String subdir) throws IOException {
        File root;

        // The result depends on mount state at call time, so the same subdir can resolve to
        // external storage on one call and internal storage on another.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // App-specific external storage
            root = context.getExternalFilesDir(null);
        } else {
            // App-specific internal storage
            root = context.getFilesDir();
        }

        File dir = new File(root, subdir);

        // A plain file in the way is reported, because mkdirs() could not replace it.
        if (dir.isFile()) {
            Log.e(TAG, "getExternalDir: want dir, found file");
            throw new IOException("want dir, found file");
        }

        // mkdirs() also returns false when the directory is already there, or when another
        // thread (the refresh's workers) made it just now, so only a missing directory fails.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("mkdirs failed '" + dir.toString() + "'");
        }

        // Keep media scanners from indexing this directory
        File nomediaFile = new File(dir, ".nomedia");

        // Same pattern: createNewFile() returns false when the file already exists.
        if (!nomediaFile.createNewFile() && !nomediaFile.exists()) {
            throw new IOException("create '.nomedia' failed");
        }

        return dir;
    }

    /**
     * Check if resource (asset or file) exists
     * @param context Context
     * @param assetName Asset name, nullable
     * @param file File, nullable
     * @return Whether asset or file exists
     * @throws IOException Close error
     */
    static public boolean exists(Context context, String assetName, File file)
            throws IOException {
        // The asset is probed before the file, so an asset with this name wins.
        if (context == null) {
            throw new IllegalArgumentException("bad context");
        }

        if (assetName != null) {
            InputStream inputStream = null;

            try {
                inputStream = context.getAssets().open(assetName);
            } catch (FileNotFoundException fnfe) {
                // No such asset, fall through to file
            }

            // Only FileNotFoundException means "no asset"; any other IOException from open()
            // propagates.
            if (inputStream != null) {
                inputStream.close();

                return true;
            }
        }

        return file != null && file.exists();
    }

    /**
     * Read a resource (asset or file) and return as bytes
     *
     * @param context   Context
     * @param assetName Asset name
     * @param file      File, nullable
     * @return Bytes, nullable
     * @throws IOException Read error
     */
    static public byte[] readBytes(Context context, String assetName, File file)
            throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("bad context");
        }

        InputStream inputStream = null;
        int fileSize = 0;

        // Unlike exists(), the file takes precedence over the asset here.
        if (file != null && file.exists()) {
            inputStream = new FileInputStream(file);
            // Only presizes the output buffer. It stays 0 for assets, and the buffer grows as
            // needed.
            fileSize = (int) file.length();
        }

        if (inputStream == null && assetName != null) {
            try {
                inputStream = context.getAssets().open(assetName);
            } catch (FileNotFoundException fnfe) {
                // No such asset, return null below
            }
        }

        if (inputStream != null) {
            inputStream = new BufferedInputStream(inputStream, 4096);

            ByteArrayOutputStream outputStreamBuilder = new ByteArrayOutputStream(fileSize);
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStreamBuilder.write(buffer, 0, bytesRead);
            }

            inputStream.close();

            outputStreamBuilder.close();

            return outputStreamBuilder.toByteArray();
        }

        // Null when there is no file and no asset, or no asset name.
        return null;
    }

    /**
     * Lazily walks a file tree. A nonexistent root yields an iterator that is empty from the
     * start.
     */
    static public Iterator<File> recurse(final File file) {
        /*
         * Depth-first, children before their parent directory.
         * A directory is put back on the pending list and marked visited
         * so it is returned once its children have been returned.
         */
        final LinkedList<File> pending = new LinkedList<>();
        final Set<File> visited = new TreeSet<>();

        if (file.exists()) {
            pending.add(file);
        }

        return new Iterator<File>() {
            @Override
            public boolean hasNext() {
                // A visited directory always still sits in pending.
                return !pending.isEmpty() || !visited.isEmpty();
            }

            @Override
            public File next() {
                for (; ; ) {
                    File f = pending.pollFirst();

                    if (visited.contains(f)) {
                        // Don't recurse
                        // Can only happen 0-1 times per file
                        visited.remove(f);

                        return f;
                    }

                    File[] files = null;

                    if (f.isDirectory()) {
                        files = f.listFiles();
                    }

                    // Plain files, empty directories and unreadable directories are all returned
                    // directly as leaves.
                    if (files == null || files.length == 0) {
                        return f;
                    }

                    // Example: D holding a and b gives pending [b, a, D] and visited {D}, so
                    // next() returns b, then a, then D.
                    visited.add(f);
                    pending.addFirst(f);

                    // Want to depth-first recurse
                    for (File child : files) {
                        // Children are pushed to the front one by one, so they come out in reverse
                        // listFiles() order.
                        pending.addFirst(child);
                    }
                }
            }
        };
    }
}
