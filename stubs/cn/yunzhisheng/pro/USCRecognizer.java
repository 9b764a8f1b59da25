/*
 * Stand-in for the yunzhisheng speech SDK, which no registry serves. The real recognizer records
 * the microphone and asks the vendor's cloud for the text. This one runs the same session steps
 * (start, end of speech after a short pause, recording stopped, result, end) and takes the
 * recognised text from the System property "yunzhisheng.result". With no text set, the last
 * result is empty and the session ends with a USCError. Engine, recording data and user words have no use here.
 */
package cn.yunzhisheng.pro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.yunzhisheng.common.USCError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class USCRecognizer {

    /** Property a run sets to the text the "cloud" should return. */
    public static final String RESULT_PROPERTY = "yunzhisheng.result";
    /** Time after start at which the end of speech is reported (onVADTimeout). */
    static final long SPEECH_MILLIS = 1500;
    static final int ERROR_NO_RESULT = -30002;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private USCRecognizerListener listener;
    private boolean recording;

    private final Runnable vadTimeout = new Runnable() {
        @Override
        public void run() {
            if (recording && listener != null) {
                listener.onVADTimeout();
            }
        }
    };

    public USCRecognizer(Context context, String appKey) {
    }

    public void setEngine(String engine) {
    }

    public void setListener(USCRecognizerListener listener) {
        this.listener = listener;
    }

    public void setRecordingDataEnable(boolean enable) {
    }

    public void setUserData(Map<Integer, List<String>> userData) {
    }

    /**
     * Starts a session: onRecognizerStart now, and the end of speech after SPEECH_MILLIS. A start
     * while recording is ignored.
     */
    public void start() {
        if (recording) {
            return;
        }
        recording = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRecognizerStart();
                }
            }
        });
        handler.postDelayed(vadTimeout, SPEECH_MILLIS);
    }

    /**
     * Stops recording and delivers the outcome: onRecordingStop, then onResult(text, true) and
     * onEnd(null), or onResult("", true) and onEnd(error) when no text is set. Does nothing when not recording.
     */
    public void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        handler.removeCallbacks(vadTimeout);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onRecordingStop(new ArrayList<byte[]>());
                String text = System.getProperty(RESULT_PROPERTY);
                // nothing recognised still ends with an empty last result, as the cloud answers
                listener.onResult(text == null ? "" : text, true);
                if (text != null && text.length() > 0) {
                    listener.onEnd(null);
                } else {
                    listener.onEnd(new USCError(ERROR_NO_RESULT, "no speech recognised"));
                }
            }
        });
    }

    /** Drops the session without any further callback. */
    public void cancel() {
        recording = false;
        handler.removeCallbacksAndMessages(null);
    }
}
