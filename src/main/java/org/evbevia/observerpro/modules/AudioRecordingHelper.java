/*
 * Launches the system sound recorder under a caller-chosen request code and turns the returned
 * content URI into an in-memory byte array for the listener registered under that code. Callers
 * get a code from allocRequestCode, register a listener for it, and then call recordAudio. The
 * hosting activity must forward its onActivityResult here. That method reads the recording through
 * the content resolver, caps it by the optional byte limit, deletes it from its provider and
 * reports to the listener. One instance shares its listener map and byte limit across all of its
 * requests.
 */
package org.evbevia.observerpro.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.evbevia.observerpro.interfaces.IOnActivityResultListener;

public class AudioRecordingHelper implements IOnActivityResultListener {

    public interface AudioCaptureListener {
        void onAudioCapture(byte[] audioData, String mimeType);
        void onAudioCaptureError(String message);
    }

    public static final class ERROR_MESSAGES {
        public static final String NO_AUDIO_CAPTURE_ACTIVITY = "no audio capture activity";
        public static final String MISSING_AUDIO_FILE        = "missing audio file";
        public static final String EXCEEDS_MAX_BYTES         = "audio file too big";
        public static final String LOAD_AUDIO_FAILED         = "load audio failed";
    };

    private static final String TAG = AudioRecordingHelper.class.getSimpleName();

    private final Context                          mContext;
    /**
     * Maps each request code to its listener. A code can be registered only once, and this class
     * never removes an entry, so a code keeps its listener for the helper's lifetime.
     */
    private final Map<Integer, AudioCaptureListener> mListeners = new TreeMap<>();
    /**
     * Handed-out codes start at 2200 and rise by one with each allocRequestCode call.
     */
    private int mNextRequestCode = 2200;
    /**
     * A value of zero or below, such as the default -1, turns off the size cap in
     * onActivityResult.
     */
    private int mMaxBytes = -1;

    public AudioRecordingHelper(Context context) {
        mContext = context;
    }

    public int allocRequestCode() {
        return mNextRequestCode++;
    }

    public void setAudioCaptureListener(int requestCode, AudioCaptureListener listener) {
        if (mListeners.containsKey(requestCode)) {
            throw new IllegalStateException("Listener already registered for request code '" + requestCode + "'");
        }
        if (listener == null) {
            throw new IllegalArgumentException("null listener");
        }
        mListeners.put(requestCode, listener);
    }

    public void setMaxBytes(int maxBytes) {
        mMaxBytes = maxBytes;
    }

    public void recordAudio(int requestCode, Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("bad activity");
        }
        // The listener must be registered before launching, because the result handler finds it
        // only by request code. A missing listener is thrown as a caller error, not reported to
        // anyone.
        AudioCaptureListener listener = mListeners.get(requestCode);
        if (listener == null) {
            throw new IllegalStateException("No listener for request code '" + requestCode + "'");
        }
        Intent recordIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

        // make sure audio activity exists
        if (recordIntent.resolveActivity(activity.getPackageManager()) == null) {
            // When no app handles the record action, the error goes to the listener and no
            // activity is started.
            Log.e(TAG, "recordAudio: " + ERROR_MESSAGES.NO_AUDIO_CAPTURE_ACTIVITY);
            listener.onAudioCaptureError(ERROR_MESSAGES.NO_AUDIO_CAPTURE_ACTIVITY);
            return;
        }

        Log.d(TAG, "recordAudio");
        activity.startActivityForResult(recordIntent, requestCode);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false tells the caller that this request code belongs to some other handler.
        AudioCaptureListener listener = mListeners.get(requestCode);
        if (listener == null) {
            return false;
        }
        // A null intent consumes the result without calling the listener. resultCode itself is
        // never checked.
        if (data == null) {
            return true;
        }

        // get the consumer-provided uri of the captured audio
        Uri captureUri = data.getData();
        if (captureUri == null) {
            listener.onAudioCaptureError(ERROR_MESSAGES.MISSING_AUDIO_FILE);
            return true;
        }

        // get the content mime type
        String mimeType = mContext.getContentResolver().getType(captureUri);
        String errorMessage = null;
        byte[] audioData = null;

        // load the file from the consumer-provided uri
        try (InputStream in = mContext.getContentResolver().openInputStream(captureUri)) {
            if (in == null) {
                throw new IOException("openInputStream failed");
            }
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (; ; ) {
                int len = in.read(buf);
                if (len == -1) {
                    break;
                }
                outStream.write(buf, 0, len);

                // read at most until the max length, then abort
                if (mMaxBytes > 0 && outStream.size() > mMaxBytes) {
                    errorMessage = ERROR_MESSAGES.EXCEEDS_MAX_BYTES;
                    break;
                }
            }
            audioData = outStream.toByteArray();
            outStream.close();

        } catch (FileNotFoundException e) {
            errorMessage = ERROR_MESSAGES.MISSING_AUDIO_FILE;
        } catch (IOException e) {
            errorMessage = ERROR_MESSAGES.LOAD_AUDIO_FAILED;
        }

        // delete the captured recording from the provider
        mContext.getContentResolver().delete(captureUri, null, null);

        if (errorMessage == null) {
            Log.d(TAG, "onActivityResult: got " + audioData.length + " bytes, type '" + mimeType + "'");
            listener.onAudioCapture(audioData, mimeType);
        }
        else {
            Log.d(TAG, "onActivityResult: error " + errorMessage);
            listener.onAudioCaptureError(errorMessage);
        }

        return true;
    }
}
