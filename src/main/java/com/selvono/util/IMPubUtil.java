/*
 * Stateless Android helpers for the chat screens. They size a ListView to fit all of its rows,
 * read an audio file's length, and start the SMS, dialer and email apps through intents. Each
 * method is static and uses only the Context or view passed to it.
 */
package com.selvono.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selvono.utils.LogUtil;
import com.selvono.xsimple.crm.formal.R;

public class IMPubUtil {


    /**
     * 设置listview根据子项目的多少调节listview的高度 本方法 适用于配在scrollview中使用的listview 其他适配器调用
     * 适配器的 getCount方法能返回显示条目 并且 适配器的每条都显示 的情况均可 主要用于在scrollview中完全显示数据的情况
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {

        // 获取listview的adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // Each row is built through the adapter and measured with an unspecified spec on both
        // axes, so every row reports its natural height. For example, three rows of 50 px each add
        // up to 150 px.
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        // Dividers sit only between rows, hence count minus one. With the example above and a 2 px
        // divider, the height becomes 150 + 2 × 2 = 154.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度

        listView.setLayoutParams(params);
    }

    /**
     * 获取语音播放时间
     *
     * @return 语音播放时间（毫秒）
     */
    public static int getVoiceTime(String filePath) {
        try {
            int duration = 0;
            // A null or empty path skips MediaPlayer and returns 0.
            if (filePath != null && !"".equals(filePath)) {
                MediaPlayer mediaPlayer = new MediaPlayer();
                // The finally block releases the native player even when setDataSource or prepare
                // throws. The outer catch then logs the error and returns 0.
                try {
                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.prepare();
                    duration = mediaPlayer.getDuration();
                } finally {
                    mediaPlayer.release();
                }
            }
            return duration;
        } catch (Exception e) {
            LogUtil.exception(e);
        }
        return 0;
    }

    public static void opneMsg(Context ct, String phone) {
        //调用打开短信功能
        Uri uri = Uri.parse("smsto:" + phone);
        // ACTION_SENDTO with an smsto: URI opens a messaging app with the recipient filled in. The
        // sms_body extra starts the draft empty.
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", "");
        ct.startActivity(it);

    }

    /**
     * 调用打电话功能
     *
     * @param phone 手机号码（多个用，分割）
     */
    public static void callPhone(final Context ct, String phone) {
        String[] telNum = null;
        // Only the full-width comma splits the input, so "123，456" gives two choices while an
        // ASCII comma leaves a single entry.
        if (phone.contains("，")) {
            telNum = phone.split("，");
        } else {
            telNum = new String[]{phone};
        }
        // telNum is assigned twice and so cannot be captured by the listener; this final copy is
        // what the click handler indexes.
        final String[] telNumber = telNum;

        AlertDialog.Builder builder = new AlertDialog.Builder(ct);
        builder.setTitle(ct.getResources().getString(R.string.txt_please_select_phone))
                .setItems(telNum, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped row, matching telNumber. ACTION_CALL
                        // dials straight away rather than opening the dialer, and it needs the
                        // CALL_PHONE permission.
                        Intent phoneIntent = new Intent("android.intent.action.CALL",
                                Uri.parse("tel:" + telNumber[which]));
                        ct.startActivity(phoneIntent);
                    }
                });
        Dialog dialogs = builder.create();
        dialogs.setCancelable(true);
        dialogs.setCanceledOnTouchOutside(true);
        dialogs.show();
    }

    /**
     * 打开Email
     *
     * @param recemail     收件人
     * @param emailtitle   邮件标题
     * @param emailcontent 邮件内容
     */
    public static void openEmail(Context ct, String recemail, String emailtitle, String emailcontent) {
        Uri uri = Uri.parse("mailto:" + recemail);
        final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, emailtitle);
        intent.putExtra(Intent.EXTRA_TEXT, emailcontent);
        // Wrapping the intent in a chooser always shows an app picker titled with the
        // select_mail_app string, instead of using a default app.
        ct.startActivity(Intent.createChooser(intent, ct.getString(R.string.select_mail_app)));
    }
}
