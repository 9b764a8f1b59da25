/*
 * Records speech through CloundVolHelper and hands the recognized text back through the callback
 * held by AccessInstance. A tap on the record view starts a take and loops a frame animation. The
 * helper then calls onRecordingStop, which switches to a spinning "recognizing" indicator, and
 * onResult, which restores the idle look. With type 0 the first non-empty result is sent to the
 * callback and the screen closes. With any other type, results pile up in the list until one is
 * tapped and sent. The last state pushed by the helper through stateChanged decides whether a tap
 * may start a new take.
 */
package com.selvono.access.activity;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.access.AccessInstance;
import com.selvono.access.util.CloundVolHelper;
import com.selvono.app.other.BaseActivity;
import com.selvono.widget.HeaderView;
import com.selvono.xsimple.crm.formal.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Function:云语音
 */
public class AccessCloundVolActivity extends BaseActivity implements View.OnClickListener, CloundVolHelper.OnStateChangedListener {

    private Context mContext;
    //返回结果集集合
    private List<String> mList = new ArrayList<String>();
    //listview对象
    private ListView mListView;
    private TextView recordingImage;//录音动画
    private TextView identificateImage;//自动旋转识别中
    private TextView textPrompt;
    //听写类型(0:不循环,1循环)默认0
    private int mType;
    //适配器
    private VioceCloundVolAdapter mAdapter;
    private CloundVolHelper volHelper;
    /**
     * Last value pushed by the helper. onClick ignores taps while it is 1, and while it is 2 stops
     * the running take before starting again. It starts at 0, so the first tap always records.
     */
    private int state = 0;
    /**
     * Rotation played on identificateImage from onRecordingStop until onResult cancels it.
     */
    private Animation mAnimation;
    /**
     * Taken from recordingImage's background on each start in onClick, so onRecordingStop relies
     * on a take having been started from there.
     */
    private AnimationDrawable mAnimationDrawable;
    //结果回调接口
    private AccessInstance.AccessCallBack mCallBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.as_activity_cloundvol);//加载视图
        mContext = AccessCloundVolActivity.this;
        mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_tip);
        // initView must run first: initData sets the adapter on mListView, which only initView
        // looks up.
        initView();
        initData();
    }

    private void initData() {
        // Read once here, so the callback in place when the screen opens is the one every later
        // success or error goes to.
        mCallBack = AccessInstance.getInstance(mContext).getAccessCallBack();
        mAdapter = new VioceCloundVolAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes mList directly, because the adapter's getItem reads the
                // same list.
                String txt = mList.get(position);
                if (mCallBack != null) {
                    mCallBack.success(txt);
                }
                finish();
            }
        });
    }

    private void initView() {
        mType = getIntent().getIntExtra("type", 0);
        initTopBarLeftAndTitle(R.id.cloundvol_actionbar, getString(R.string.voice_discern), new HeaderView.OnLeftClickListenner() {
            @Override
            public void onClick() {
                if (mCallBack != null) {
                    // Leaving through the header reports an error with an empty message before
                    // closing.
                    mCallBack.error("");
                }
                finish();
            }
        });
        recordingImage = (TextView) findViewById(R.id.record);
        recordingImage.setOnClickListener(this);
        identificateImage = (TextView) findViewById(R.id.identificate);
        textPrompt = (TextView) findViewById(R.id.text_prompt);
        mListView = (ListView) findViewById(R.id.cloundvol_listview);
        // The listener is registered here so the helper's stateChanged, onRecordingStop and
        // onResult calls all arrive on this activity.
        volHelper = new CloundVolHelper(AccessCloundVolActivity.this);
        volHelper.setOnStateChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A take still running is dropped, so it hands nothing on after the screen is gone.
        volHelper.cancle();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record:
                if (state != 1) {
                    // A take the helper reports as state 2 is stopped and its rotation cleared, so
                    // the new start below begins from a quiet state.
                    if (state == 2) {
                        volHelper.stop();
                        mAnimation.cancel();
                        identificateImage.clearAnimation();
                    }
                    textPrompt.setText(R.string.voice_please_speak);
                    recordingImage.setBackgroundResource(R.anim.voice_speak);
                    mAnimationDrawable = (AnimationDrawable) recordingImage.getBackground();
                    // Not one-shot, so the frames loop until onRecordingStop stops them.
                    mAnimationDrawable.setOneShot(false);
                    mAnimationDrawable.start();
                    volHelper.start();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void stateChanged(int state) {
        this.state = state;
    }

    @Override
    public void onResult(String text) {
        mAnimation.cancel();
        identificateImage.clearAnimation();
        // onResult puts the screen back to idle before the text is checked, whatever the outcome.
        identificateImage.setVisibility(View.GONE);
        recordingImage.setBackgroundResource(R.drawable.image_start_speak);
        if (text != null && !text.equals("")) {
            // Only the trailing "。" is cut. For example, "你好。再见。" becomes "你好。再见".
            if (text.endsWith("。")) {//去掉语句最后面的“。”
                text = text.substring(0, text.length() - 1);
            }
            // Type 0 is the single-shot mode: the result goes out and the screen closes at once,
            // skipping the list and the "finished" prompt.
            if (mType == 0) {
                if (mCallBack != null) {
                    mCallBack.success(text);
                }
                finish();
                return;
            }
            mList.add(text);
            mAdapter.notifyDataSetChanged();
            // Scrolls to the newest entry, which is always last because results are only appended.
            mListView.setSelection(mList.size() - 1);

        } else {
            // A null or empty result adds nothing and leaves the screen open for another try.
            Toast.makeText(mContext, R.string.voice_no_recongnice, Toast.LENGTH_SHORT).show();
        }
        textPrompt.setText(R.string.voice_finished);
    }

    @Override
    public void onRecordingStop() {
        mAnimationDrawable.stop();
        recordingImage.setBackgroundResource(R.drawable.image_start_speak);
        identificateImage.setVisibility(View.VISIBLE);
        // A linear interpolator keeps the spin at a steady speed instead of easing in and out.
        mAnimation.setInterpolator(new LinearInterpolator());
        identificateImage.startAnimation(mAnimation);
        textPrompt.setText(R.string.voice_doing);
        // The record view keeps the recognition image until onResult sets the start image again.
        recordingImage.setBackgroundResource(R.drawable.image_recognition_doing);
    }

    /**
     * Shows mList one string per row, reusing recycled rows instead of inflating a new one each
     * time.
     */
    class VioceCloundVolAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public String getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.as_item_voice_detalis, null);
            }
            TextView msg = (TextView) convertView.findViewById(R.id.item_voice_details_id);
            msg.setText(getItem(position));
            return convertView;
        }

    }
}
