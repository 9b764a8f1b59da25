/*
 * Stand-in for the yunzhisheng speech SDK, which no registry serves: the callbacks of a
 * recognition session, delivered on the main thread.
 */
package cn.yunzhisheng.pro;

import cn.yunzhisheng.common.USCError;

import java.util.List;

public interface USCRecognizerListener {
    void onRecognizerStart();

    void onResult(String result, boolean isLast);

    void onUpdateVolume(int volume);

    void onVADTimeout();

    void onEnd(USCError error);

    void onRecordingStop(List<byte[]> data);

    void onUploadUserData(USCError error);
}
