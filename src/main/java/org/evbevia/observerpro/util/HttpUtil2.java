/*
 * Fetches URLs over HTTP GET and posts multipart forms, with optional Basic authentication on
 * every request. request wraps requestOnce with retries, and requestBytes and requestFile drain
 * the stream it returns into memory or into a file; a null stream means the server answered 304
 * Not Modified. The flags choose whether requestOnce sends If-Modified-Since from times stored by
 * HttpModifyTime, copies the body into the on-disk HttpCache, or records the content length that
 * contentLength() then reports. Both stores use key(), so a URI maps to the same preference key
 * and cache file name.
 */
package org.evbevia.observerpro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.elravik.util.LogT;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HttpUtil2 {
    private static final String TAG = HttpUtil2.class.getSimpleName();
    /**
     * request() rethrows at once any IOException whose message contains this prefix, so server
     * status errors are not retried.
     */
    private static final String SERVER_ERROR_EXCEPTION_PREFIX = "Server error";
    /**
     * Because this is true, the finally block in requestOnce never disconnects; disconnecting
     * there would close the connection whose input stream is handed back to the caller.
     */
    private static final boolean KEEP_CONNECTION_OPEN = true;
    /**
     * Upper bound on requestOnce attempts per request call.
     */
    private static final int MAX_REQUEST_RETRIES = 3;
    private static final int CONNECT_TIMEOUT_MILLISECONDS = 10000;
    private static final int READ_TIMEOUT_MILLISECONDS = 20000;

    /**
     * Bit flags meant to be OR-ed together; for example CACHE | MODIFY_TIME, which is 3, turns on
     * both caching and conditional requests.
     */
    public static class FLAGS {
        @SuppressWarnings("unused")
        public static final int NONE = 0;

        // if this is set the internal cache is used for the target url,
        // otherwise no caching is performed
        public static final int CACHE = 1;

        // if set this turns on last modify optimization: a sharedpreferences
        // with key=url value=modifyTime is maintained acting as a cache. if
        // set and the url is requested and its last modify time had been
        // maintained, then set ifModifiedSince(lastModifyTime) in the
        // HttpURLConnection object. if the server returns statusCode=304 then
        // don't fetch any input stream.
        public static final int MODIFY_TIME = 2;

        // if set then the Accept-Encoding header is set to an empty value to
        // prevent the client from accepting/requesting compressed content,
        // and the content length of the response is recorded
        public static final int WANT_CONTENT_LENGTH = 4;
    }

    private final Context mContext;
    private final String mAuth;
    /**
     * -1 means unknown. It is reset at the start of every requestOnce and set only when
     * WANT_CONTENT_LENGTH is given, so it describes the latest request made through this instance.
     */
    private int mContentLength = -1;

    // ////////////////////////////////////////////////////////////////////////////////////

    public HttpUtil2(Context context) {
        mContext = context;
        mAuth = null;
    }

    /**
     * Precomputes the Basic Authorization header value from "username:password"; NO_WRAP keeps
     * Base64 from inserting line breaks, which would corrupt the header.
     */
    public HttpUtil2(Context context, String username, String password) {
        mContext = context;
        String auth = username + ":" + password;
        mAuth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
    }

    // ////////////////////////////////////////////////////////////////////////////////////

    private static String key(Uri uri) {
        try {
            // URLEncoder is used here to escape the uri, but the output is not a URL
            // string, rather it is a key string for prefs/cache files.
            return URLEncoder.encode(uri.toString(), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 not supported??", e);
        }
    }

    public static Uri getUrl(String url, Map<String,Object> params) {
        StringBuilder s = new StringBuilder(url);
        boolean hasQuery = url.contains("?");
        if (params != null) {
            for (Map.Entry<String,Object> entry : params.entrySet()) {
                s.append(hasQuery ? '&' : '?');
                hasQuery = true;

                String k = entry.getKey();
                String v = String.valueOf(entry.getValue());

                try {
                    s.append(URLEncoder.encode(k, "UTF-8")).append("=").append(URLEncoder.encode(v, "UTF-8"));
                }
                catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return Uri.parse(s.toString());
    }

    /**
     * Dropping the stored time makes the next MODIFY_TIME request unconditional, so the server
     * sends the full body instead of 304.
     */
    public static void invalidateLastModifyTime(Context context, Uri uri) {
        new HttpModifyTime(context).remove(uri);
    }

    // ////////////////////////////////////////////////////////////////////////////////////

    private InputStream requestOnce(Uri uri, int flags) throws IOException {
        // Performs one GET and returns the body stream, or null on 304. Failures map to exceptions
        // that request() inspects to decide on retrying: 404 throws FileNotFoundException with no
        // message, and other non-200 codes throw an IOException tagged with the server error
        // prefix; neither is retried.
        HttpURLConnection connection = null;
        mContentLength = -1;

        try {
            URL url = new URL(uri.toString());

            String message = url.toString();
            int queryStart = message.indexOf("?");
            if (queryStart >= 0) {
                message = message.substring(0, queryStart + 1) + "...";
            }

            LogT.d(TAG, "request '" + message + '\'');

            boolean wantLastModifyTime = (flags & FLAGS.MODIFY_TIME) != 0;
            HttpModifyTime lastModifyTime = null;
            if (wantLastModifyTime) {
                lastModifyTime = new HttpModifyTime(mContext);
            }

            boolean wantCaching = (flags & FLAGS.CACHE) != 0;
            HttpCache cache = null;
            if (wantCaching) {
                cache = new HttpCache(mContext);
            }

            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(READ_TIMEOUT_MILLISECONDS);

            if (mAuth != null) {
                connection.setRequestProperty("Authorization", mAuth);
            }

            if (wantLastModifyTime) {
                // has() is checked first because get() returns 0 for a missing entry, which would
                // otherwise be sent as a real If-Modified-Since time.
                if (lastModifyTime != null && lastModifyTime.has(uri)) {
                    long modifyTime = lastModifyTime.get(uri);
                    Log.d(TAG, "request: modify time " + modifyTime);
                    connection.setIfModifiedSince(modifyTime);
                }
                else {
                    Log.d(TAG, "request: no modify time");
                }
            }

            if ((flags & FLAGS.WANT_CONTENT_LENGTH) != 0) {
                // An empty Accept-Encoding keeps the body uncompressed, so the reported
                // Content-Length matches the bytes the caller actually reads.
                connection.setRequestProperty("Accept-Encoding", "");
            }

            connection.connect();

            int statusCode = connection.getResponseCode();
            // 301 and 302 are followed by hand. Location may be relative, so it is resolved
            // against the current URL, and the new URI is requested again with the same flags.
            // HttpURLConnection does not follow redirects that change protocol on its own.
            if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                statusCode == HttpURLConnection.HTTP_MOVED_PERM) {
                String location = connection.getHeaderField("Location");
                URL base = new URL(uri.toString());
                Uri next = Uri.parse(new URL(base, location).toString());
                Log.d(TAG, "request: redirecting");
                return requestOnce(next, flags);
            }

            if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.d(TAG, "request: not modified");
                return null;
            }
            else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                Log.d(TAG, "request: not found '" + message + "', aborting");
                throw new FileNotFoundException();
            }

            if (statusCode != HttpURLConnection.HTTP_OK) {
                LogT.w(TAG, "request: response code " + statusCode + " for " + message +
                        ", aborting");
                for (Map.Entry<String,List<String>> entry : connection.getHeaderFields().entrySet()) {
                    for (String v : entry.getValue()) {
                        Log.w(TAG, "response header: " + entry.getKey() + " = " + v);
                    }
                }
                throw new IOException(SERVER_ERROR_EXCEPTION_PREFIX + ' ' + statusCode);
            }

            InputStream istream = connection.getInputStream();

            if ((flags & FLAGS.WANT_CONTENT_LENGTH) != 0) {
                // getContentLength() gives -1 when the length is missing or too large for an int.
                // The raw header is then parsed as a second try, and the result stays -1 if the
                // header is absent.
                mContentLength = connection.getContentLength();
                if (mContentLength == -1) {
                    mContentLength = connection.getHeaderFieldInt("Content-Length", -1);
                }
            }

            if (wantLastModifyTime) {
                long modifyTime = connection.getLastModified();
                Log.d(TAG, "request: result last modified " + modifyTime);
                // getLastModified() returns 0 when the response has no Last-Modified header, so
                // only a positive time is stored.
                if (lastModifyTime != null && modifyTime > 0) {
                    lastModifyTime.set(uri, modifyTime);
                }
            }

            if (wantCaching) {
                // The whole body is copied to the cache file first and the caller then reads that
                // file, so the network stream is fully consumed before this method returns.
                cache.put(uri, istream);
                istream = new FileInputStream(cache.get(uri));
            }

            return istream;
        }
        finally {
            if (!KEEP_CONNECTION_OPEN && connection != null) {
                connection.disconnect();
            }
        }
    }

    public InputStream request(Uri uri, int flags) throws IOException, InterruptedException {
        // wrap requestOnce() with backoff since this is the main network request
        // called by neighbors like requestBytes() and requestFile()
        
        int numTries = 0;
        IOException exception = null;

        // Only IOExceptions that have a message without the server error prefix are retried, such
        // as timeouts. With three tries, the waits after each failure are 100 ms, 200 ms and 300
        // ms, after which the last exception is rethrown.
        while (numTries < MAX_REQUEST_RETRIES) {
            try {
                return requestOnce(uri, flags);
            }
            catch (IOException e) {
                exception = e;
                LogT.e(TAG, "request " + e);
                String message = e.getMessage();
                if (message == null || message.contains(SERVER_ERROR_EXCEPTION_PREFIX)) {
                    throw e;
                }
            }

            numTries++;
            Thread.sleep(numTries * 100);
        }

        throw exception != null ? exception : new IOException("too many retries");
    }

    public byte[] requestBytes(Uri uri, int flags) throws IOException, InterruptedException {
        // Reads the whole body into memory; returns null when the server answered 304.
        InputStream is = request(uri, flags);
        if (is == null) {
            return null;
        }
        is = new BufferedInputStream(is);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        byte[] result = bytes.toByteArray();
        bytes.close();

        is.close();

        return result;
    }

    // downloads into a .tmp file which then replaces saveTo; returns false
    // if nothing was fetched (not modified)
    public boolean requestFile(Uri uri, int flags, File saveTo) throws IOException, InterruptedException {
        InputStream istream = request(uri, flags);
        if (istream == null) {
            return false;
        }

        // Writing to a sibling .tmp file and then renaming it over saveTo means saveTo is only
        // replaced once the full download is on disk. A stale .tmp left by an earlier run is
        // deleted first.
        File tmp = new File(saveTo.getAbsolutePath() + ".tmp");

        if (tmp.exists()) {
            if (!tmp.delete()) {
                throw new IOException("delete");
            }
        }

        istream = new BufferedInputStream(istream);
        OutputStream ostream =
                new BufferedOutputStream(new FileOutputStream(tmp));

        byte[] buffer = new byte[4096];
        int n;
        while ((n = istream.read(buffer)) != -1) {
            ostream.write(buffer, 0, n);
        }

        ostream.flush();
        ostream.close();

        istream.close();

        if (!tmp.renameTo(saveTo)) {
            throw new IOException("rename");
        }

        return true;
    }

    /**
     * Length recorded by the latest requestOnce on this instance, or -1; it is only meaningful
     * after a request made with WANT_CONTENT_LENGTH.
     */
    public int contentLength() {
        return mContentLength;
    }

    // ////////////////////////////////////////////////////////////////////////////////////

    private static String getContentType(String path) {
        // Looks up the MIME type from the text after the last dot, so photo.jpg gives image/jpeg.
        // A path with no dot, or only a leading dot, falls back to application/octet-stream, as
        // does a.b/file, whose "extension" b/file is not known.
        int dot = path.lastIndexOf('.');
        if (dot > 0) {
            String extension = path.substring(dot + 1);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            if (mimeTypeMap.hasExtension(extension)) {
                return mimeTypeMap.getMimeTypeFromExtension(extension);
            }
        }

        return "application/octet-stream";
    }

    /**
     * Sends every entry of parameters as one multipart part. A value becomes a file part when its
     * absolute path equals that of one of binaryFiles; the file's bytes are streamed with a MIME
     * type taken from its extension, and the key doubles as the filename. All other values go out
     * as UTF-8 text parts. Returns the response body on 200; otherwise it logs the error body and
     * throws IOException.
     */
    public byte[] postMultipart(Uri url, Map<String,String> parameters, List<File> binaryFiles) throws IOException {
        LogT.d(TAG, "postMultipart: '" + url + '\'');

        // make a new set to put the unique file paths, so that these
        // can be checked later. if there are any files in the parameters
        // not in this set then they will be posted as ordinary parameters.
        Set<String> binaryFilePaths = new TreeSet<>();
        for (File file : binaryFiles) {
            binaryFilePaths.add(file.getAbsolutePath());
        }

        HttpURLConnection connection = (HttpURLConnection)new URL(url.toString()).openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISECONDS);
        connection.setReadTimeout(READ_TIMEOUT_MILLISECONDS);
        connection.setRequestProperty("Content-Type","multipart/form-data;boundary=xxxxxxxxxx");
        if (mAuth != null) {
            connection.setRequestProperty("Authorization", mAuth);
        }

        DataOutputStream out =
                new DataOutputStream(connection.getOutputStream());

        LogT.d(TAG, "postMultipart: " + parameters.keySet().size() + " parts");

        for (String key : parameters.keySet()) {
            String value = parameters.get(key);
            File path = new File(value);

            // Each part opens with the boundary line, which matches the boundary named in the
            // Content-Type header.
            out.writeBytes("--xxxxxxxxxx" + "\r\n");

            long len;

            if (binaryFilePaths.contains(path.getAbsolutePath())) {
                out.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; " +
                                "filename=\"" + key + "\"\r\n");

                len = path.length();
                String contentType = getContentType(value);
                out.writeBytes("Content-Type: " + contentType + "\r\n");
                out.writeBytes("Content-Length: " + len + "\r\n");
                out.writeBytes("\r\n");

                FileInputStream fileIn = new FileInputStream(path);
                int bytesRead, bytesWritten = 0;
                byte[] buffer = new byte[1024];
                while ((bytesRead = fileIn.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    bytesWritten += bytesRead;
                }
                fileIn.close();

                if (bytesWritten != len)
                {
                    LogT.w(TAG, "size mismatch! reported=" + len + ", actual=" + bytesWritten);
                }

                out.writeBytes("\r\n");
            } else {
                out.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n");

                // This is a character count used only in the log line below, so it can differ from
                // the number of UTF-8 bytes written.
                len = value.length();
                out.writeBytes("\r\n");
                out.write(value.getBytes("UTF-8"));
                out.writeBytes("\r\n");
            }

            LogT.d(TAG, "postMultipart: wrote part '" + key + "' (" + len + " bytes)");
        }

        out.writeBytes("--xxxxxxxxxx--"); // post body end with two trailing hyphens (--)
        out.flush();
        out.close();

        int responseCode = connection.getResponseCode();

        InputStream is = null;
        // For non-200 codes the body is read from getErrorStream(), so the server's error text can
        // be logged before throwing.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            is = connection.getInputStream();
        } else {
            is = connection.getErrorStream();
        }

        is = new BufferedInputStream(is);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        byte[] result = bytes.toByteArray();
        bytes.close();

        is.close();

        if (responseCode != HttpURLConnection.HTTP_OK) {
            LogT.d(TAG, "error stream: " + new String(result));
            throw new IOException("Response code " + responseCode + " for '" + url + '\'');
        }

        LogT.d(TAG, "postMultipart result (" + result.length + " bytes): '" + new String(result) + '\'');

        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    public static class HttpCache {
        /**
         * Cache files live in a directory named after this class under the app's files directory,
         * one file per key(uri). get() returns the File whether or not it exists; has() reports
         * whether it does.
         */
        private final File mCacheDir;

        public HttpCache(Context context) {
            mCacheDir = new File(context.getFilesDir(), TAG + ".Cache");
        }

        public boolean has(Uri uri) {
            return new File(mCacheDir, key(uri)).exists();
        }

        public File get(Uri uri) {
            return new File(mCacheDir, key(uri));
        }

        public void put(Uri uri, InputStream in) throws IOException {
            if (!mCacheDir.exists()) {
                // Subtasks fetch in parallel, so another thread may have made it meanwhile.
                if (!mCacheDir.mkdirs() && !mCacheDir.isDirectory()) {
                    throw new IOException("mkdirs");
                }
            }

            // Writing to a .tmp file and renaming it into place means a cache entry only ever
            // holds a complete body; put also closes the stream it was given.
            File tmp = new File(mCacheDir, key(uri) + ".tmp");
            if (tmp.exists()) {
                if (!tmp.delete()) {
                    throw new IOException("delete");
                }
            }

            in = new BufferedInputStream(in);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp));
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            out.close();
            in.close();

            if (!tmp.renameTo(new File(mCacheDir, key(uri)))) {
                throw new IOException("rename");
            }
        }

        /**
         * A missing entry is not an error; only a failed delete throws.
         */
        public void remove(Uri uri) throws IOException {
            File file = new File(mCacheDir, key(uri));
            if (file.exists()) {
                if (!file.delete()) {
                    throw new IOException("delete");
                }
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////

    // keeps the last modify time of each uri in shared preferences, used to send
    // If-Modified-Since with later requests.
    public static class HttpModifyTime {
        /**
         * A private SharedPreferences file named after this class. apply() writes to disk
         * asynchronously, but later reads through the same preferences see the new values at once.
         */
        private final SharedPreferences mPrefs;

        public HttpModifyTime(Context context) {
            // Entries are keyed by key(uri).
            mPrefs = context.getSharedPreferences(TAG + ".ModifyTime", Context.MODE_PRIVATE);
        }

        @SuppressWarnings("unused")
        public void clear() {
            mPrefs.edit().clear().apply();
        }

        public boolean has(Uri uri) {
            String k = key(uri);
            return mPrefs.contains(k);
        }

        // returns 0 if no time is set
        public long get(Uri uri) {
            String k = key(uri);
            return mPrefs.getLong(k, 0);
        }

        public void set(Uri uri, long lastModified) {
            String k = key(uri);
            mPrefs.edit().putLong(k, lastModified).apply();
        }

        public void remove(Uri uri) {
            String k = key(uri);
            mPrefs.edit().remove(k).apply();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
}
