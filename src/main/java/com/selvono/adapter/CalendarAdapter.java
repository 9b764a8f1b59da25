/*
 * Shows a list of schedule entries held as JSONObjects, each with a title, a time, a type label
 * and a type icon. getView reuses row views through a ViewHodler kept in the view tag. An entry
 * with an audio URL shows a button in place of the title. Tapping the button plays the audio file
 * from the default file directory, downloading it first when it is absent. During playback the
 * button's left drawable is a running animation, and when playback ends it switches to a stop
 * icon.
 */
package com.selvono.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.net.FileCallbackListenner;
import com.selvono.net.FilePathUtils;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.Util;
import com.selvono.xsimple.crm.formal.R;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarAdapter extends BaseAdapter {
	private List<JSONObject> data = null;
	private Context mContext;
	/**
	 * One field shared by all rows and overwritten in each getView, so it holds only the duration
	 * of the row being bound.
	 */
	private String audioSubjectFileLength = null;

	public CalendarAdapter(List<JSONObject> data, Context mContext) {
		super();
		this.data = data;
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list asks getItem, which has no null check, for no
		// rows.
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHodler {
		TextView title_item;// 标题

		TextView zhuangtai_item;// 状态
		TextView time_item;// 时间
		TextView ic_item;
		TextView deleteTag;
		RelativeLayout moveLayout;
		Button title_item_button;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHodler viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHodler();
			convertView = View.inflate(mContext, R.layout.calendar_item, null);
			viewHolder.moveLayout = (RelativeLayout) convertView
					.findViewById(R.id.mov_all);
			viewHolder.title_item = (TextView) convertView
					.findViewById(R.id.title_item);
			viewHolder.title_item_button = (Button) convertView
					.findViewById(R.id.title_item_button);
			viewHolder.zhuangtai_item = (TextView) convertView
					.findViewById(R.id.zhuangtai_item);
			viewHolder.time_item = (TextView) convertView
					.findViewById(R.id.date_item);
			viewHolder.ic_item = (TextView) convertView
					.findViewById(R.id.ic_item);

			convertView.setTag(viewHolder);
		} else {
			// A recycled row carries its holder in the tag, so the findViewById lookups above run
			// once per inflated view.
			viewHolder = (ViewHodler) convertView.getTag();
		}
		final JSONObject json_data = (JSONObject) getItem(position);

		String eventTitle = null;
		String time = null;
		String type = null;
		// optString returns an empty string when the key is missing, and the check further down
		// treats that as no audio.
		final String audioSubjectFileUrl = json_data
				.optString("audioSubjectFileUrl");// 语音文件地址

		try {
			// getString throws when a key is missing. The remaining reads are then skipped: later
			// values stay null, and audioSubjectFileLength keeps the previous row's value.
			eventTitle = json_data.getString("subject");
			time = json_data.getString("taskTime");
			type = json_data.getString("scheduleTypeName");
			audioSubjectFileLength = json_data
					.optString("audioSubjectFileLength");// 语音时长
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		viewHolder.title_item.setText(eventTitle);// 标题
		viewHolder.time_item.setText(time);// 时间
		viewHolder.zhuangtai_item.setText(type);// 类型
		// Three type labels each get their own icon, and the first of them also appends its label
		// to the title. Any other type, including null, gets the default icon.
		if ("生日".equals(type)) {
			viewHolder.title_item.setText(eventTitle + "生日");// 标题

			viewHolder.ic_item
					.setBackgroundResource(R.drawable.btn_home_birthday);
		} else if ("日程".equals(type)) {
			viewHolder.ic_item
					.setBackgroundResource(R.drawable.btn_home_schedulek);
		} else if ("活动".equals(type)) {
			viewHolder.ic_item.setBackgroundResource(R.drawable.btn_home_gift);
		} else {
			viewHolder.ic_item.setBackgroundResource(R.drawable.btn_home_test);
		}

		// Rows without audio show the plain title. Rows with audio hide the title and show a
		// button labelled with the duration.
		if (audioSubjectFileUrl.equals("")) {
			viewHolder.title_item.setVisibility(View.VISIBLE);
			viewHolder.title_item_button.setVisibility(View.GONE);
		} else {
			viewHolder.title_item.setVisibility(View.GONE);
			viewHolder.title_item_button.setVisibility(View.VISIBLE);
			viewHolder.title_item_button.setText(audioSubjectFileLength);

			viewHolder.title_item_button
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The local copy is named by Util.getFileName from the URL and looked
							// up in the default file directory, so an earlier download is reused.
							String fileName = Util
									.getFileName(audioSubjectFileUrl);

							final File file = new File(FilePathUtils
									.getInstance().getDefaultFilePath(),
									fileName);

							// 本地已有语音文件则直接播放，否则先下载
							if (file != null && file.exists()) {
								// Each tap creates a new MediaPlayer, and prepare runs
								// synchronously. On any setup failure the player is released and
								// nothing plays.
								final MediaPlayer player = new MediaPlayer();
								Drawable animation = mContext.getResources()
										.getDrawable(R.drawable.animation2);
								animation.setBounds(0, 0,
										animation.getMinimumWidth(),
										animation.getMinimumHeight());
								final AnimationDrawable animationDrawable = (AnimationDrawable) animation;
								try {
									player.setDataSource(file
											.getAbsolutePath());
									player.prepare();
									// When playback finishes, the animation stops and the button's
									// left drawable becomes the stop icon. setBounds is needed
									// because setCompoundDrawables draws using the drawable's
									// bounds.
									player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

										@Override
										public void onCompletion(
												MediaPlayer mp) {
											animationDrawable.stop();
											Drawable animation = mContext
													.getResources()
													.getDrawable(
															R.drawable.ic_home_voice_stop);
											animation.setBounds(0, 0,
													animation
															.getMinimumWidth(),
													animation
															.getMinimumHeight());
											viewHolder.title_item_button
													.setCompoundDrawables(
															animation,
															null, null, null);
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
									player.release();
									return;
								}
								// Playback and the animation start only after prepare has
								// succeeded.
								player.start();
								viewHolder.title_item_button
										.setCompoundDrawables(animation, null,
												null, null);
								animationDrawable.start();

							} else {

								// Without a local copy, the file is downloaded first. onResponse
								// then repeats the local playback steps with the downloaded file.
								OkHttpManager.download(mContext)
										.setUrl(audioSubjectFileUrl)
										.execute(new FileCallbackListenner() {
											@Override
											public void onResponse(File file) {

												final MediaPlayer player = new MediaPlayer();
												Drawable animation = mContext
														.getResources()
														.getDrawable(
																R.drawable.animation2);
												animation.setBounds(0, 0,
														animation
																.getMinimumWidth(),
														animation
																.getMinimumHeight());
												final AnimationDrawable animationDrawable = (AnimationDrawable) animation;
												try {
													player.setDataSource(file
															.getAbsolutePath());
													player.prepare();
													player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
														@Override
														public void onCompletion(
																MediaPlayer mp) {
															animationDrawable
																	.stop();
															Drawable animation = mContext
																	.getResources()
																	.getDrawable(
																			R.drawable.ic_home_voice_stop);
															animation.setBounds(
																	0,
																	0,
																	animation
																			.getMinimumWidth(),
																	animation
																			.getMinimumHeight());
															viewHolder.title_item_button
																	.setCompoundDrawables(
																			animation,
																			null,
																			null,
																			null);
														}
													});
												} catch (Exception e) {
													e.printStackTrace();
													player.release();
													return;
												}
												player.start();
												viewHolder.title_item_button
														.setCompoundDrawables(
																animation,
																null, null,
																null);
												animationDrawable.start();
											}

											// A failed download is ignored, so the tap has no
											// visible effect.
											@Override
											public void onError(Exception e) {
											}

											@Override
											public void onBefore() {

											}

											@Override
											public void inProgress(long progress,
													long total) {

											}
										});

							}

						}
					});

		}

		return convertView;
	}
}
