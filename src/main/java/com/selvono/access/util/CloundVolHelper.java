/*
 * Wraps a USCRecognizer speech recognizer and reports to one OnStateChangedListener. The
 * constructor builds and configures the recognizer, and start, stop and cancle drive it. The
 * recognizer calls back into this object, which forwards results and a state code: 0 after
 * construction or cancle, 1 after start, 2 after stop. Recognition end and VAD timeout both go
 * through stop. The listener must be set before any of these run, since they call it without a
 * null check.
 */
package com.selvono.access.util;

import android.annotation.SuppressLint;
import android.content.Context;

import cn.yunzhisheng.common.USCError;
import cn.yunzhisheng.pro.USCRecognizer;
import cn.yunzhisheng.pro.USCRecognizerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 云知声语音识别帮助类
 */
@SuppressLint("UseSparseArrays")
public class CloundVolHelper implements USCRecognizerListener {
    /**
     * 语音识别的key
     */
    private String key = "YOUR_APP_KEY";

    /**
     * Last state pushed to the listener: 0 idle or cancelled, 1 recognizing, 2 stopped; getState
     * reads it back.
     */
    int state = 0;

    private USCRecognizer recognizer;

    OnStateChangedListener mStateChangedListener;

    private Context context;

    public CloundVolHelper(Context context) {
        super();
        this.context = context;
        initVol();
    }

    /**
     * @Description 初始化语音对象
     * @return void
     */
    private void initVol() {
        // Setup must finish before start is called. The listener registered here is this object,
        // so every recognizer event lands in the overrides below.
        this.recognizer = new USCRecognizer(context, key);
        // 设置识别引擎
        this.recognizer.setEngine("general");
        // 设置录音回调
        recognizer.setListener(this);
        recognizer.setRecordingDataEnable(true);

        // Gives the recognizer one user data entry: a list holding a single word, stored under key
        // 1.
        Map<Integer, List<String>> userData = new HashMap<Integer, List<String>>();
        List<String> list = new ArrayList<String>();
        list.add("Marlo");
        userData.put(1, list);
        recognizer.setUserData(userData);
    }

    /**
     * 识别开始回调
     */
    @Override
    public void onRecognizerStart() {
    }

    /**
     * 识别结果回调
     */
    @Override
    public void onResult(String result, boolean isLast) {
        // Each non-null result is forwarded whether or not isLast is set, so the listener may
        // receive several partial results in one session.
        if (result != null) {
            mStateChangedListener.onResult(result);
        }
    }

    /**
     * 音量变化回调
     */
    @Override
    public void onUpdateVolume(int volume) {
    }

    /**
     * 超时回调
     */
    @Override
    public void onVADTimeout() {
        stop();
    }

    /**
     * 识别结束回调
     */
    @Override
    public void onEnd(USCError error) {
        // Ending goes through stop, with or without an error, so the state becomes 2; the error
        // itself is not passed on.
        stop();
    }

    @Override
    public void onRecordingStop(List<byte[]> data) {
        // The recorded audio buffers are dropped; only the fact that recording stopped is
        // forwarded.
        mStateChangedListener.onRecordingStop();
    }

    @Override
    public void onUploadUserData(USCError res) {
    }

    /**
     * @Description 开始识别
     * @return void
     */
    public void start() {
        if (recognizer != null) {
            recognizer.start();

            state = 1;
            mStateChangedListener.stateChanged(state);
            }
    }
    
    /**
     * @Description 结束识别
     * @return void
     */
    public void stop() {

        if (recognizer != null) {
            recognizer.stop();
            state = 2;
            mStateChangedListener.stateChanged(state);
        }
    }

    /**
     * @Description 取消识别
     * @return void
     */
    public void cancle() {
        if (recognizer != null) {
            recognizer.cancel();
            state = 0;
            mStateChangedListener.stateChanged(state);
        }
    }

    /**
     * @Description 设置语音状态监听
     * @return void
     */
    public void setOnStateChangedListener(OnStateChangedListener mChangedListener) {
        mStateChangedListener = mChangedListener;
    }

    /**
     * @Description 获取状态
     * @return int
     */
    public int getState() {
        return state;
    }

    public interface OnStateChangedListener {
        void stateChanged(int state);

        void onResult(String result);

        void onRecordingStop();
    }

}
