/*
 * Shows stored log entries in a list, filtered by a minimum level and a tag substring, and appends
 * new entries live as they arrive by broadcast. The level and filter are read from preferences in
 * onCreate, changed through two dialogs, saved back, and each change calls refresh to reload the
 * list from LogDao. The datas list is shared with the adapter, so refresh, clear and the receiver
 * all change it in place and then notify the adapter. Tapping an entry shows its message in a text
 * overlay. Back hides that overlay before it closes the screen. The log database can be copied
 * under a device-specific name and uploaded, or cleared.
 */
package com.selvono.app.other;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.adapter.LogAdapter;
import com.selvono.app.main.model.MainModel;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.LogDao;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.JsonFormatUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.Upload;
import com.selvono.utils.Util;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.crm.formal.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogActivity extends BaseActivity {
	private ActionBar bar;
	private ListView lv;
	private List<LogDao.LogItem> datas;
	private LogAdapter adapter;
	private TextView tv;
	private int level;
	private String filter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);

		// Both values must be loaded before initActionbar, because the title shows the filter, and
		// before initView, whose refresh queries with them. The level defaults to VERBOSE and the
		// filter to empty, so everything is shown by default.
		level = PreferenceUtils.getInstance().getInt("log_level", Log.VERBOSE);
		filter = PreferenceUtils.getInstance().getString("log_filter", "");

		initActionbar();
		initView();

		// This local shadows the filter field. It is registered only after initView, so the
		// receiver never sees a null datas or adapter.
		IntentFilter filter = new IntentFilter();
		filter.addAction(PubConstant.ACTION_NEW_LOG);
		registerReceiver(receiver, filter);
	}

	@SuppressLint("NewApi")
	private void initActionbar() {
		bar = (ActionBar) findViewById(R.id.actionbar);
		bar.setLeftListenner(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		if (!filter.isEmpty()) {
			bar.setTitle("日志" + "(" + filter + ")");
		} else {
			bar.setTitle("日志");
		}
		bar.setRightImage(R.drawable.ic_navbar_side);
		bar.setRightListenner(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLevelDlg();
			}
		});
		findViewById(R.id.actionbar_title).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final EditText edt=new EditText(ct);
				edt.setText(filter);
				new AlertDialog.Builder(ct).setTitle("过滤器").setView(edt).setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
						// A trimmed empty entry clears the filter. Because contains("") is true,
						// every tag then matches.
						filter=edt.getText().toString().trim();
						if (!filter.isEmpty()) {
							bar.setTitle("日志" + "(" + filter + ")");
						} else {
							bar.setTitle("日志");
						}
						PreferenceUtils.getInstance().putString("log_filter", filter);
						refresh();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
					}
				}).show();
			}
		});
	}

	private void showLevelDlg() {
		int i = 0;
		// Maps the stored level to a position in the choice list. Any value outside the five cases
		// keeps i at 0, so "v" is preselected.
		switch (level) {
		case Log.VERBOSE:
			i = 0;
			break;
		case Log.DEBUG:
			i = 1;
			break;
		case Log.INFO:
			i = 2;
			break;
		case Log.WARN:
			i = 3;
			break;
		case Log.ERROR:
			i = 4;
			break;

		default:
			break;
		}
		new AlertDialog.Builder(ct).setTitle("选择日志级别").setSingleChoiceItems(new String[] { "v", "d", "i", "w", "e" }, i, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reverses the mapping above, then saves the level and reloads, as the filter
				// dialog does.
				switch (which) {
				case 0:
					level = Log.VERBOSE;
					break;
				case 1:
					level = Log.DEBUG;
					break;
				case 2:
					level = Log.INFO;
					break;
				case 3:
					level = Log.WARN;
					break;
				case 4:
					level = Log.ERROR;
					break;

				default:
					break;
				}
				PreferenceUtils.getInstance().putInt("log_level", level);
				refresh();
			}
		}).show();
	}

	private void initView() {
		lv = (ListView) findViewById(R.id.lv_log);
		// The adapter keeps this same list instance. Later code clears and refills it rather than
		// replacing it.
		datas = new ArrayList<LogDao.LogItem>();
		adapter = new LogAdapter(ct, datas);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// tv is assigned just below, but clicks only arrive after initView has finished.
				// scrollTo resets any scroll position left from the previously shown message.
				tv.setVisibility(View.VISIBLE);
				tv.setText(JsonFormatUtil.formatJson(datas.get(position).msg));
				tv.scrollTo(0, 0);
			}
		});
		tv = (TextView) findViewById(R.id.tv_log);
		tv.setMovementMethod(new ScrollingMovementMethod());

		findViewById(R.id.tv_upload).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ct).setTitle("提示").setMessage("日志将上传到服务器").setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						uploadLog();
					}
				}).setNegativeButton("取消", null).show();
			}
		});
		findViewById(R.id.tv_clear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ct).setTitle("提示").setMessage("日志将清空").setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						clear();
					}
				}).setNegativeButton("取消", null).show();
			}
		});

		// This initial load runs before the receiver is registered, so entries broadcast during
		// creation are not shown.
		refresh();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PubConstant.ACTION_NEW_LOG.equals(action)) {
				int lv = intent.getIntExtra("level", Log.VERBOSE);
				String tag = intent.getStringExtra("tag");
				// Log priorities rise from VERBOSE (2) to ERROR (6). With level WARN (5), a DEBUG
				// (3) entry fails this check and is dropped. The filter is a substring match on
				// the tag, not on the message.
				if (lv < level)
					return;
				if (!tag.contains(filter))
					return;

				// A broadcast without a time is stamped with the receive time. The entry is
				// appended at the end of the list.
				long time = intent.getLongExtra("time", new Date().getTime());
				String msg = intent.getStringExtra("msg");
				datas.add(new LogDao.LogItem(lv, time, tag, msg));
				adapter.notifyDataSetChanged();
			}
		}
	};

	private void refresh() {
		datas.clear();
		datas.addAll(new LogDao(ct).load(level, filter));
		adapter.notifyDataSetChanged();
		// The scroll is delayed by 100 ms so that the ListView has taken in the new count before
		// it jumps to the last row.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				lv.setSelection(lv.getCount() - 1);
			}
		}, 100);
	}

	/** Sends the named copy of the saved log (log.db) to the log upload, off the main thread. */
	private void uploadLog() {
		// The file copy and the upload run on a worker thread so that the UI thread is not
		// blocked. Nothing reports the result back to the screen.
		new Thread() {
			@Override
			public void run() {
				Upload.uploadFile(copy(getDatabasePath("log.db").getPath()), MainModel.LOG_UPLOAD_URL);
			}
		}.start();
	}

	private void clear() {
		// Clears the stored entries as well as the visible list, so a later refresh stays empty.
		new LogDao(ct).clear();
		datas.clear();
		adapter.notifyDataSetChanged();
	}

	private String copy(String sourcePath) {

		File file = new File(sourcePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// The target name combines the package name, the saved "save_name" preference and the
		// device id, so uploads from different devices or accounts do not share a name.
		String name = ct.getPackageName() + "-" + PreferenceUtils.getInstance().getString("save_name", "") + "-" + Util.getDevId(ct) + ".log.db";
		String targetPath = FilePathUtils.getDefaultFilePath() + "/" + name;

		File targetFile = new File(targetPath);
		// Deleting any old copy first means the append-mode stream below writes into an empty
		// file, not after previous contents.
		if (targetFile.exists()) {
			targetFile.delete();
		}

		InputStream inStream = null;

		FileOutputStream fs = null;
		try {
			targetFile.createNewFile();

			inStream = new FileInputStream(new File(sourcePath));
			fs = new FileOutputStream(targetFile, true);
			byte[] buffer = new byte[400000];
			int byteCount = 0;
			// Copies the file in chunks of up to 400000 bytes until read reports end of stream.
			while ((byteCount = inStream.read(buffer)) > 0) {// 循环执行
				fs.write(buffer, 0, byteCount);
			}
			fs.close();// 流的关闭
			inStream.close();
		} catch (Exception e) {
			Log.w("Exception", "", e);
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
				}
			}
		}
		// The target path is returned whether or not the copy succeeded. Failures are only logged.
		return targetPath;
	}

	@Override
	protected void onDestroy() {
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void goBack() {
		// The first back press closes an open message overlay, and only a second press leaves the
		// screen.
		if (tv.getVisibility() == View.VISIBLE) {
			tv.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		// Back is always consumed here so that goBack decides between hiding the overlay and
		// finishing. Other keys get the default handling.
		case KeyEvent.KEYCODE_BACK:
			goBack();
			flag = true;
			break;

		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}

		return flag;
	}

}
