package com.selvono.access.util;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

/**
 * Records the microphone into an AMR (narrow band) file. One recording at a time: start() ends a
 * recording still running.
 */
public class MediaRecordUtil {

    private static final String TAG = "MediaRecordUtil";
    private static MediaRecordUtil instance;
    private MediaRecorder mRecorder;

    private MediaRecordUtil() {
    }

    public static synchronized MediaRecordUtil getIntance() {
        if (instance == null) {
            instance = new MediaRecordUtil();
        }
        return instance;
    }

    /**
     * Starts recording into path (its folder is created). A failure, such as a missing microphone
     * permission, is logged and leaves nothing running.
     */
    public synchronized void start(String path) {
        stop();
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            mRecorder = recorder;
        } catch (Exception e) {
            Log.w(TAG, "cannot record to " + path, e);
            recorder.release();
        }
    }

    /**
     * Ends the recording and closes the file. A take too short to hold any audio makes the
     * recorder fail; that is logged and the recorder is still released.
     */
    public synchronized void stop() {
        if (mRecorder == null) {
            return;
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "stop failed", e);
        } finally {
            mRecorder.release();
            mRecorder = null;
        }
    }
}
