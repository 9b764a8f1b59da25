/*
 * Gives page script access to the app's SQLite database through DbOpenHelper. executeQuery runs a
 * query and returns its rows as a JSON array. execute runs a single statement. executeSqls runs a
 * list of statements inside one transaction. Each method reads sql, params and two callback names
 * from a JSON request, binds arguments as strings, and replies through callBackHtml, which loads a
 * javascript: call into the WebView via mHandler. Parse errors and SQL errors go to the failure
 * callback with the exception message.
 */
package com.selvono.access.js;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvono.data.db.DbOpenHelper;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite_相关方法
 */
public class SQLiteFunc {

	private Context mContext;
	private Handler mHandler = null;
	private WebView mWebView = null;
	private DbOpenHelper mDbOpenHelper;

	public SQLiteFunc(Context context, Handler handler, WebView webView) {
		mWebView = webView;
		mHandler = handler;
		mContext = context;
		// The helper is fetched once here and reused by every call on this object.
		mDbOpenHelper = DbOpenHelper.getInstance(context);
	}
	
	@JavascriptInterface
	public void executeQuery(String _params){
		// The name is set only after the request parses, so an exception thrown earlier reports to
		// an empty callback name.
		String errorCallBack = "";
		try {
			JSONObject jsonObject = new JSONObject(_params);
			String sql = jsonObject.optString("sql");
			String params = jsonObject.optString("params");
			String sCallback = jsonObject.optString("sCallback");
			String fCallback = jsonObject.optString("fCallback");
			errorCallBack = fCallback;
			
			SQLiteDatabase sqLiteDatabase = mDbOpenHelper.getReadableDatabase();
			if(sqLiteDatabase.isOpen()){
				String[] sqlParams = null;
				// When Util.isNull accepts params, a JSON array is converted item by item, and a
				// plain string has its brackets removed and is split on commas, so the string
				// "[1,2]" gives {"1","2"}; otherwise sqlParams stays null and the query runs
				// without arguments.
				if(!Util.isNull(params)){
					JSONArray array = jsonObject.optJSONArray("params");
					sqlParams = array != null ? strings(array) : params.replace("[", "").replace("]", "").split(",");
				}
				Cursor cursor = sqLiteDatabase.rawQuery(sql, sqlParams);
				JSONArray valuesArray = new JSONArray();
				try {
				while(cursor.moveToNext()){
					// Every value is read with getString, so a count of 3 comes back as "3". A
					// NULL column makes getString return null, and putting null into a JSONObject
					// leaves that key out of the row object.
					String[] cItems = cursor.getColumnNames();
					JSONObject vObject = new JSONObject();
					for(int i = 0; i < cItems.length; i++){
						vObject.put(cItems[i], cursor.getString(i));
					}
					valuesArray.put(vObject);
				}
				} finally {
					// Closing in finally keeps the cursor from staying open when a JSONException
					// interrupts row building.
					cursor.close();
				}
				// A query that matches no rows still calls sCallback, with [].
				callBackHtml(sCallback, valuesArray.toString());
			}else{
				// If the database is not open, fCallback receives an empty string.
				callBackHtml(fCallback, "");
			}
		} catch (JSONException e) {
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
			e.printStackTrace();
			callBackHtml(errorCallBack, e.getMessage());
		} catch (SQLException e) {
			callBackHtml(errorCallBack, e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void execute(String _params){
		String errorCallBack = "";
		try {
			JSONObject jsonObject = new JSONObject(_params);
			String sql = jsonObject.optString("sql");
			String params = jsonObject.optString("params");
			String sCallback = jsonObject.optString("sCallback");
			String fCallback = jsonObject.optString("fCallback");
			errorCallBack = fCallback;
			
			SQLiteDatabase sqLiteDatabase = mDbOpenHelper.getWritableDatabase();
			if(sqLiteDatabase.isOpen()){
				String[] sqlParams = {}; // execSQL refuses null arguments
				if(!Util.isNull(params)){
					JSONArray array = jsonObject.optJSONArray("params");
					sqlParams = array != null ? strings(array) : params.replace("[", "").replace("]", "").split(",");
				}
				sqLiteDatabase.execSQL(sql, sqlParams);
				// Success sends the text true; execSQL returns nothing about affected rows.
				callBackHtml(sCallback, "true");
			}else{
				callBackHtml(fCallback, "false");
			}
		} catch (JSONException e) {
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
			e.printStackTrace();
			callBackHtml(errorCallBack, e.getMessage());
		} catch (SQLException e) {
			callBackHtml(errorCallBack, e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void executeSqls(String _params) {
		String errorCallBack = "";
		try {
			JSONObject keyvalues = new JSONObject(_params);
			JSONArray sqls = keyvalues.optJSONArray("sql");
			JSONArray values = keyvalues.optJSONArray("params");
			String sCallback = keyvalues.optString("sCallback");
			String fCallback = keyvalues.optString("fCallback");
			errorCallBack = fCallback;
			
			SQLiteDatabase sqLiteDatabase = mDbOpenHelper.getWritableDatabase();
			if(sqLiteDatabase.isOpen()){
				// setTransactionSuccessful is reached only after every execSQL has returned, so
				// any exception leaves endTransaction to roll back all of the statements.
				sqLiteDatabase.beginTransaction();
				try {
				// A missing sql array commits an empty transaction and still reports true.
				if (sqls != null) {
					for (int i = 0; i < sqls.length(); i++) {
						String sql = sqls.getString(i);
						// With params present, the array at index i binds statement i, for example
						// sql ["INSERT ... (?)","DELETE ..."] with params [["a"],[]]; if an entry
						// is missing, getJSONArray throws and the whole batch rolls back.
						if (values == null) {
							sqLiteDatabase.execSQL(sql);
						} else {
							sqLiteDatabase.execSQL(sql, strings(values.getJSONArray(i)));
						}
					}
				}
				sqLiteDatabase.setTransactionSuccessful();
				} finally {
					sqLiteDatabase.endTransaction();
				}
				callBackHtml(sCallback, "true");
			}else{
				callBackHtml(fCallback, "false");
			}
		} catch (JSONException | SQLException e) {
			e.printStackTrace();
			// The exception message goes to fCallback as plain text.
			callBackHtml(errorCallBack, e.getMessage());
		}
	}

	/** The items of a JSON array of statement arguments, as the strings they hold. */
	private static String[] strings(JSONArray array) throws JSONException {
		// getString also converts non-string items, so 5 binds as "5" and true binds as "true".
		String[] items = new String[array.length()];
		for (int i = 0; i < items.length; i++) {
			items[i] = array.getString(i);
		}
		return items;
	}

	private void callBackHtml(final String callback, final String result) {
		// The call is posted to mHandler so the WebView is used on that handler's thread; the
		// escaping doubles backslashes, so an error message containing C:\x reaches the page as
		// C:\x.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					// backslashes and single quotes are escaped so the value reaches the page as it is
					mWebView.loadUrl("javascript:" + callback + "('"
							+ result.replaceAll("\\\\/", "/").replace("\\", "\\\\").replace("'", "\\'") + "')");
				}
			}
		});
	}

}
