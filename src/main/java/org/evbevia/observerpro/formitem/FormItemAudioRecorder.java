/*
 * Records audio through the recording helper of the hosting BaseActivity, plays back the current
 * recording, and shows its length and size as the summary. The value is a file path. Each new
 * capture is written to that path plus ".tmp", so the permanent file still holds the last
 * committed audio. onCommit moves the ".tmp" file onto the permanent path and onCancel deletes it,
 * while playback and getDisplayValue read the ".tmp" file first when it exists.
 */
package org.evbevia.observerpro.formitem;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.evbevia.observerpro.BaseActivity;
import org.evbevia.observerpro.R;
import org.evbevia.observerpro.modules.AudioRecordingHelper;
import org.evbevia.observerpro.util.FileUtil;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Form item that records and plays back audio.
 */
public class FormItemAudioRecorder extends FormItem
        implements AudioRecordingHelper.AudioCaptureListener {
    private static final String TAG = FormItemAudioRecorder.class.getSimpleName();
    /**
     * 1048576 is 1024 * 1024 bytes, passed to the helper when the form XML gives no maxBytes
     * attribute.
     */
    private static final int DEFAULT_MAX_BYTES = 1048576;
    private final AudioRecordingHelper mAudioRecordingHelper;
    /**
     * Kept here because the base class holds its context privately; playback, dialogs, toasts and
     * storage lookup all need it.
     */
    private final Context mContext;
    /**
     * The player for the current playback, or null when nothing is playing; stopPlayback releases
     * it and sets it back to null.
     */
    private MediaPlayer mMediaPlayer = null;

    public FormItemAudioRecorder(Context context) {
        super(context, R.layout.form_audiorecorder);

        mContext = context;

        // Only a BaseActivity supplies the recording helper; with any other context the helper
        // stays null and a click throws IllegalStateException.
        BaseActivity baseActivity = context instanceof BaseActivity ? (BaseActivity) context : null;

        final int requestCode;
        if (baseActivity != null) {
            mAudioRecordingHelper = baseActivity.getAudioRecordingHelper();
            // The allocated request code ties captures to this item, so the helper delivers
            // results for this code to onAudioCapture or onAudioCaptureError here.
            requestCode = mAudioRecordingHelper.allocRequestCode();
            mAudioRecordingHelper.setAudioCaptureListener(requestCode, this);
        } else {
            mAudioRecordingHelper = null;
            requestCode = 0;
        }

        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAudioRecordingHelper == null) {
                    throw new IllegalStateException("missing camera helper");
                }
                // Without a value a click starts recording at once; with a value it plays the
                // existing audio while the dialog asks whether to replace it, and every way out of
                // the dialog stops playback.
                if (getValue() == null) {
                    mAudioRecordingHelper.recordAudio(requestCode, baseActivity);
                } else {
                    startPlayback();
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.dialog_title_replaceAudio)
                            .setMessage(R.string.dialog_message_replaceAudio)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    stopPlayback();
                                    mAudioRecordingHelper.recordAudio(requestCode, baseActivity);
                                }
                            })
                            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    stopPlayback();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Back or an outside tap cancels without pressing either
                                    // button, so playback has to be stopped here as well.
                                    stopPlayback();
                                }
                            })
                            .show();
                }
            }
        });
    }

    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException {
        // parse calls the helper, so the item must have been built with a BaseActivity context; a
        // maxBytes value that is not an integer makes Integer.parseInt throw
        // NumberFormatException.
        int maxBytes = DEFAULT_MAX_BYTES;

        String maxBytesParam = parser.getAttributeValue(null, "maxBytes");
        if (maxBytesParam != null) {
            maxBytes = Integer.parseInt(maxBytesParam);
        }
        // The limit is set before super.parse, which may call setValue with the XML value.
        mAudioRecordingHelper.setMaxBytes(maxBytes);

        super.parse(parser);
    }

    private void startPlayback() {
        // Releases any earlier player first, so at most one player is held and no released one is
        // left behind.
        stopPlayback();

        String path = getValue();
        if (path == null)
            return;

        // Try the temporary file first before falling back to permanent storage.
        File file = new File(path + ".tmp");
        if (!file.exists()) {
            file = new File(path);
            if (!file.exists())
                return;
        }

        // The player is kept in the field so stopPlayback can stop and release it once the dialog
        // closes.
        mMediaPlayer = MediaPlayer.create(mContext, Uri.fromFile(file));

        try {
            mMediaPlayer.start();
        } catch (Exception e) {
            Log.w(TAG, "startPlayback: " + e.toString());
        }
    }

    private void stopPlayback() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (Exception e) {
                Log.w(TAG, "stopPlayback: " + e.toString());
            }
            try {
                mMediaPlayer.release();
            } catch (Exception e) {
                Log.w(TAG, "stopPlayback: " + e.toString());
            }
            mMediaPlayer = null;
        }
    }

    @Override
    public String getDisplayValue() {
        String path = getValue();
        if (path == null)
            return null;

        // Try the temporary file first before falling back to permanent storage.
        File file = new File(path + ".tmp");
        if (!file.exists()) {
            file = new File(path);
            if (!file.exists())
                return null;
        }

        // This player is used only to read the duration and is released right away.
        MediaPlayer mediaPlayer = MediaPlayer.create(mContext, Uri.fromFile(file));
        // Milliseconds to seconds and bytes to KB: 12345 ms and 2048 bytes give "12.3 seconds (2.0
        // KB)". setValue shows this in the summary. A file no player can open counts 0 seconds.
        float duration = mediaPlayer != null ? mediaPlayer.getDuration() / 1000.0f : 0.0f;
        if (mediaPlayer != null)
            mediaPlayer.release();
        float size = file.length() / 1024.0f;

        return String.format("%.1f seconds (%.1f KB)", duration, size);
    }

    /**
     * Called when audio is captured; writes it to a temporary file next to the value path.
     *
     * @param data  The audio data
     * @param mimeType MIME type for the audio data (e.g., "audio/mp4")
     */
    @Override
    public void onAudioCapture(byte[] data, String mimeType) {
        // The first capture creates an empty, uniquely named file in the storage directory, with
        // TAG as prefix and the extension mapped from the MIME type, and uses its path as the
        // value. Later captures keep that path and overwrite its ".tmp" file.
        String path = getValue();

        // Allocate a file path if none has been assigned yet.
        if (path == null) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            try {
                File storageDir = FileUtil.getStorageDir(mContext, TAG);
                File file = File.createTempFile(TAG, "." + extension, storageDir);
                path = file.getAbsolutePath();
            } catch (IOException e) {
                // A storage failure is rethrown unchecked, and the value stays null.
                throw new RuntimeException(e);
            }
        }

        File file = new File(path + ".tmp");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, e.toString(), e);
            // A partial .tmp file is removed after a write error, the user is told, and the value
            // stays as it was.
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "onAudioCapture: delete failed");
                throw new RuntimeException("delete failed for " + file.toString());
            }
            onAudioCaptureError(e.toString());
            return;
        }

        // setValue runs only after a full write, so the summary shows the new duration and size,
        // dependents are updated and on-set listeners run.
        setValue(path);
    }

    @Override
    public void onAudioCaptureError(String message) {
        Log.w(TAG, "onAudioCaptureError: error '" + message + "', aborting");
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCommit() {
        super.onCommit();

        // With no ".tmp" file nothing was captured since the last commit and the permanent file is
        // left alone. Otherwise the old file is deleted before the rename, and a failed delete or
        // rename throws RuntimeException.
        String path = getValue();
        if (path != null) {
            File file = new File(path);
            File tmpFile = new File(path + ".tmp");
            if (tmpFile.exists()) {
                if (file.exists() && !file.delete()) {
                    Log.w(TAG, "onCommit: delete failed");
                    throw new RuntimeException("delete failed for " + file.toString());
                }
                if (!tmpFile.renameTo(file)) {
                    Log.w(TAG, "onCommit: rename failed");
                    throw new RuntimeException("rename failed for " + tmpFile.toString());
                }
            }
        }
    }

    @Override
    public void onCancel() {
        super.onCancel();

        // Deleting the ".tmp" file brings back the last committed audio at the same path. The
        // value is not changed, so after a first capture it points to the empty file made by
        // createTempFile.
        String path = getValue();
        if (path != null) {
            File tmpFile = new File(path + ".tmp");
            if (tmpFile.exists() && !tmpFile.delete()) {
                Log.w(TAG, "onCommit: delete failed");
                throw new RuntimeException("delete failed for " + tmpFile.toString());
            }
        }
    }
}
