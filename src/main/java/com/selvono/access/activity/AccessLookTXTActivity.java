/*
 * Shows the text file named by the "path" extra under the "title" extra. The file is read on an
 * AsyncTask and decoded as GBK, and onPostExecute puts the result into the message view on the UI
 * thread. A missing file or a read failure shows a fixed message in place of the content.
 */
package com.selvono.access.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.selvono.app.other.BaseActivity;
import com.selvono.xsimple.crm.formal.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class AccessLookTXTActivity extends BaseActivity {

    private TextView mMsgTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.as_activity_look_txt);
        initView();
        initTxt();
    }

    private void initView() {
        mMsgTxt = (TextView) findViewById(R.id.as_looktxt_message);
        initTopBarOnlyTitle(R.id.look_actionbar, getIntent().getStringExtra("title"));
    }

    private void initTxt() {
        final String filePath = getIntent().getStringExtra("path");
        // Reading happens in doInBackground, off the UI thread. onPostExecute then runs on the UI
        // thread, where the view may be changed.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return readTxtFile(filePath);
            }

            @Override
            protected void onPostExecute(String result) {
                mMsgTxt.setText(result);
            }
        }.execute();
    }

    // 读取txt文件的内容
    public String readTxtFile(String filePath) {
        // Returns the whole file with each line ended by '\n'. For example, a file "a\r\nb" gives
        // "a\nb\n". A path that is missing or names a directory gives the not-found message, and
        // any exception gives the read-error message.
        StringBuffer sb = new StringBuffer();
        try {
            // The bytes are always decoded as GBK, whatever encoding the file was written in.
            String encoding = "GBK";
            File file = new File(filePath);
            if (file.isFile() && file.exists()) { // 判断文件是否存在
                InputStreamReader read = new InputStreamReader(new FileInputStream(file), encoding);// 考虑到编码格式
                BufferedReader bufferedReader = new BufferedReader(read);
                String lineTxt = null;
                while ((lineTxt = bufferedReader.readLine()) != null) {
                    // readLine drops line terminators, so each line gets its break back.
                    sb.append(lineTxt).append('\n');
                }
                read.close();
                return sb.toString();
            } else {
                return "找不到指定的文件";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "读取文件内容出错";
        }
    }
}
