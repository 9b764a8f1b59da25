/*
 * Shows a dialog that records a voice clip, plays it back and reports the file path and a time
 * figure to the callback held by AccessInstance. Taps on the record image move a state field
 * through PREPARE, RECORDING, READY and PLAYING. Recording goes through the shared MediaRecordUtil
 * instance, and each playback uses a new MediaPlayer. A Timer (while recording) and a plain thread
 * (while playing) post TIME messages to mHandler, which updates the clock on the handler's thread,
 * and the end of playback posts PLAYOK to return to READY. The three-argument constructor opens an
 * existing file in a play-only mode with the bottom area hidden.
 */
package com.selvono.access.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvono.access.AccessInstance;
import com.selvono.access.util.MediaRecordUtil;
import com.selvono.net.FilePathUtils;
import com.selvono.xsimple.crm.formal.R;

import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class AccessRecordDialog extends Dialog implements View.OnClickListener{
    protected String TAG =  this.getClass().getName();
	private MediaRecordUtil mExtAudioRecorder;
	public Context mContext;
	private String mFileSavePath;
	/**
	 * Message codes handled by mHandler: TIME carries the clock text in msg.obj, and PLAYOK
	 * reports that playback finished.
	 */
	private static final int TIME=1;
	private static final int PLAYOK=5;

	private LinearLayout loTime;
	private TextView tvTime;
	private TextView tvNote;
	private ImageView ivRecord;
	private Button btnSave;
	private Timer mTimer;
	private MediaPlayer mMediaPlayer;
	private Handler mHandler;
    private boolean playOnly = false;
    
    /**
     * The numeric order of these states matters, because the save branch of onClick accepts only
     * states at or above READY.
     */
    public final static int PREPARE = 0;
    public final static int RECORDING = 1;
    public final static int READY = 2;
    public final static int PLAYING = 3;

    private String mRecordTime;
    
    private int state = PREPARE;
    /**
     * Length of the current clip, split into seconds (0 to 59) and whole minutes. The record timer
     * sets it, or in play-only mode the file's duration does, and it is read to restore the clock
     * and to start the playback countdown.
     */
    private int mSecond = 0;
	private int mMinute;
    
	public AccessRecordDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		// Both constructors install the same handler; PLAYOK comes from the completion listener
		// set in mediaPlay and puts the full length back on the clock.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch(msg.what) {
				case TIME:
					
					tvTime.setText(String.valueOf(msg.obj));
					break;
				case PLAYOK:
				    state = READY;
				    stopMediaPlay();
				    tvNote.setText(mContext.getString(R.string.play));
	                ivRecord.setImageResource(R.drawable.record_play_seletor);
	                tvTime.setText(String.format("%02d'%02d''", mMinute, mSecond));
					break;
				}
			};
		};
		init();
	}
	public AccessRecordDialog(Context context, int theme, String playFileName) {
        super(context, theme);
        mFileSavePath = playFileName;
        mContext = context;
        mHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                case TIME:

                    tvTime.setText(String.valueOf(msg.obj));
                    break;
                case PLAYOK:
                    state = READY;
                    stopMediaPlay();
                    tvNote.setText(mContext.getString(R.string.play));
                    ivRecord.setImageResource(R.drawable.record_play_seletor);
                    tvTime.setText(String.format("%02d'%02d''", mMinute, mSecond));
                    break;
                }
            };
        };
        // playOnly and state must be set before init, because initView branches on playOnly and
        // reads mFileSavePath to measure the file.
        playOnly = true;
        state = READY;
        init();
    }
	
    
	private void init() {
		// The content view must be set before initView looks up its views; the window width is
		// then set to fill its parent.
		setContentView(R.layout.as_dialog_voice);
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
		initView();
		mExtAudioRecorder = MediaRecordUtil.getIntance();
	}
	
	private void initView() {
		loTime = (LinearLayout)findViewById(R.id.layout_time);
		tvTime = (TextView)findViewById(R.id.tv_record);
		ivRecord = (ImageView)findViewById(R.id.image_record);
		ivRecord.setOnClickListener(this);
		ivRecord.setImageResource(R.drawable.record_start_seletor);
		tvNote = (TextView)findViewById(R.id.tv_note);
		btnSave = (Button) findViewById(R.id.btn_save);
		btnSave.setOnClickListener(this);
		findViewById(R.id.layout_btn_close).setOnClickListener(this);
		findViewById(com.sobot.chat.R.id.btn_cancel).setOnClickListener(this);
		loTime.findViewById(R.id.iv_del).setVisibility(View.GONE);
		if(playOnly){
		    tvNote.setText(mContext.getString(R.string.play));
		    ivRecord.setImageResource(R.drawable.record_play_seletor);
		    findViewById(R.id.layout_bottom).setVisibility(View.GONE);
		    try {
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(mFileSavePath);
                mp.prepare();
                // Seconds are rounded half-up but minutes are truncated: a 65400 ms file gives
                // 65.4, rounded to 65, so mSecond is 5, and 65400/1000/60 gives mMinute 1, shown
                // as 01'05''.
                double double_second = mp.getDuration()*0.001;
                BigDecimal bd = new BigDecimal(""+double_second).setScale(0,BigDecimal.ROUND_HALF_UP);
                mSecond = bd.intValue()%60;
                mMinute = (mp.getDuration() / 1000) / 60;
                loTime.setVisibility(View.VISIBLE);
                mRecordTime = String.format("%02d'%02d''", mMinute, mSecond);
                Log.e("yanzheng", "录音时长     "+mp.getDuration()+" mMinute:"+mMinute+" mSecond:"+mSecond);
                tvTime.setText(mRecordTime);
                // This player only measures the file; if opening it fails, the play control and
                // the clock are hidden and the no-file note is shown instead.
                mp.release();
            } catch (Exception e) {
                e.printStackTrace();
                ivRecord.setVisibility(View.GONE);
                loTime.setVisibility(View.GONE);
                tvNote.setText(mContext.getString(R.string.record_no_file));
            }
		}else{
		    // In record mode the clock keeps its space but stays hidden until recording starts,
		    // and tapping it resets the dialog.
		    loTime.setVisibility(View.INVISIBLE);
		    loTime.setOnClickListener(this);
		}
	}
	
    /**
     * Computes mSecond*60 plus mMinute*3600; for 01'05'' that is 300 + 3600 = 3900, the number
     * appended after '@' when saving.
     */
    public int getRecodeTime(){
        return mSecond*60 + mMinute*60*60; 
    }
	
	@Override
	public void onClick(View v) {
	    if(v.getId() == com.sobot.chat.R.id.btn_cancel || v.getId() == R.id.layout_btn_close){
            AccessInstance.AccessCallBack callBack = AccessInstance.getInstance(mContext).getAccessCallBack();
            // Play-only mode has no caller of its own: the stored callback belongs to another.
            if (callBack != null && !playOnly) {
                callBack.error("");
            }
            dismiss();
        } else if (v.getId() == R.id.btn_save) {
	        // Saving does nothing before a take exists; if playback is running it is stopped
	        // before the callback receives the path, '@' and getRecodeTime().
	        if(state >= READY){
	            if(state == RECORDING){
	                stopRecord();
	            }
	            if(state == PLAYING){
	                stopMediaPlay();
	            }
	            AccessInstance.AccessCallBack callBack = AccessInstance.getInstance(mContext).getAccessCallBack();
	            if (callBack != null) {
	                callBack.success(mFileSavePath+"@"+getRecodeTime());
	            }
	            dismiss();
	        }
        } else if(v.getId() == R.id.layout_time){
            // Tapping the clock returns to PREPARE, so the next tap on the image starts a new
            // recording; this is ignored while recording and in play-only mode.
            if(!playOnly){
            if(state == RECORDING) return;
            if(state == PLAYING){
                stopMediaPlay();
            }
            state = PREPARE;
            tvNote.setText(mContext.getString(R.string.record_start));
            ivRecord.setImageResource(R.drawable.record_start_seletor);
            loTime.setVisibility(View.INVISIBLE);
            btnSave.setTextColor(Color.parseColor("#aaaaaa"));
            loTime.findViewById(R.id.iv_del).setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.image_record) {
            // Each tap advances one step. PREPARE starts recording and the timer, and RECORDING
            // stops both and enables save and delete. READY starts playback and the countdown, and
            // PLAYING stops playback and puts the full length back on the clock.
            switch (state) {
            case PREPARE:
                state = RECORDING;
                // Releases any player still held before the recorder starts; it does nothing when
                // there is none.
                stopMediaPlay();
                startRecord();
                startTimer();
                tvNote.setText(mContext.getString(R.string.record_stop));
                ivRecord.setImageResource(R.drawable.record_stop_seletor);
                loTime.setVisibility(View.VISIBLE);
                break;
            case RECORDING:
                state = READY;
                stopTimer();
                stopRecord();
                tvNote.setText(mContext.getString(R.string.play));
                ivRecord.setImageResource(R.drawable.record_play_seletor);
                btnSave.setTextColor(Color.parseColor("#3c8dda"));
                loTime.findViewById(R.id.iv_del).setVisibility(View.VISIBLE);
                break;
            case READY:
                state = PLAYING;
                mediaPlay();
                startCountDown();
                tvNote.setText(mContext.getString(R.string.stop));
                ivRecord.setImageResource(R.drawable.record_stop_seletor);
                break;
            case PLAYING:
                state = READY;
                stopMediaPlay();
                tvNote.setText(mContext.getString(R.string.play));
                ivRecord.setImageResource(R.drawable.record_play_seletor);
                tvTime.setText(String.format("%02d'%02d''", mMinute, mSecond));
                break;
            default:

                break;
            }
        }
	}
	
	
   private void startRecord(){
        // Each recording gets a new file named by the current time in milliseconds, so
        // mFileSavePath points at the latest take.
        mFileSavePath = FilePathUtils.getInstance()
                            .getDefaultRecordPath()
                            + "/"+System.currentTimeMillis() + ".amr";
        mExtAudioRecorder.start(mFileSavePath);
    }
    
    private void stopRecord(){
        mExtAudioRecorder.stop();
    }
    
    private void mediaPlay() {
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(mFileSavePath);
            // The end of playback is routed through mHandler as PLAYOK, which returns the dialog
            // to READY and releases this player.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                public void onCompletion(MediaPlayer player) { 
                    mHandler.sendEmptyMessage(PLAYOK);
                }
            });
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
    
    private void stopMediaPlay() {
        if (mMediaPlayer != null) {
            try {
                // Clearing the field after release makes later calls do nothing, so this can be
                // called in any state.
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The task runs first after one second, when the clock shows 00'01''. mSecond carries into
     * mMinute at 60. Both fields are written from the timer thread.
     */
    private void startTimer() {
        mSecond =0;
        mMinute =0; 
        mTimer =  new Timer();
 
        tvTime.setText("00'00''");
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mSecond++;
                if (mSecond == 60) {
                    mSecond = 0;
                    mMinute++;
                }
                Message msg = new Message();
                msg.what = TIME;
                msg.obj = String.format("%02d'%02d''", mMinute,mSecond);
                mHandler.sendMessage(msg);
            }
        }, 1000, 1000);
    }

    private void stopTimer() {
        // Must follow startTimer; it runs only when leaving RECORDING, and that state is always
        // entered together with startTimer.
        mTimer.cancel();
        mTimer = null;
    }
    
    private void startCountDown() {
        // Counts down from the recorded length once per second on its own thread, using local
        // copies so mMinute and mSecond still hold the full length afterwards.
        tvTime.setText(String.format("%02d'%02d''", mMinute,mSecond));
        new Thread() {
            public void run() {
                int minute = mMinute; 
                int second = mSecond; 
                // The loop ends as soon as state leaves PLAYING (checked before each sleep) or the
                // count passes zero.
                while (second > -1  && state == PLAYING) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // When the seconds run out a minute is borrowed, so 01'00'' becomes 00'59'' on
                    // the first tick; at 00'00'' the count goes negative and the loop ends without
                    // posting.
                    if (--second == -1) {
                        if (minute > 0) {
                            second = 59;
                            --minute;
                        }
                    }
                    if(second < 0) break;
    
                    Message message = new Message();
                    message.what = TIME;
                    message.obj = String.format("%02d'%02d''", minute,second);
                    mHandler.sendMessage(message);
                }
            }
        }.start();
    }
	
	@Override
	public void dismiss() {
	    // Stops an active recording or playback before closing, so neither keeps running after the
	    // dialog is gone. Exceptions are only logged, so super.dismiss still runs.
	    try {
	        if(state == RECORDING){
                stopTimer();
                stopRecord();
            }
            if(state == PLAYING){
                stopMediaPlay();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
		super.dismiss();
	}

}
