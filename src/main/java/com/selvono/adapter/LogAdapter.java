/*
 * Renders stored log entries as rows that show level letter, time, tag and message. The whole row
 * is colored by level. Entries come straight from the list handed to the constructor, so the
 * list's order is the display order. Views are recycled through a tag holder.
 */
package com.selvono.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvono.data.db.LogDao;
import com.selvono.xsimple.crm.formal.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogAdapter extends BaseAdapter {
    private Context ct;
    /**
     * The empty default is replaced by the constructor argument, which may be null; getCount and
     * getItem guard that case.
     */
    private List<LogDao.LogItem> datas = new ArrayList<>();

    public LogAdapter(Context ct, List<LogDao.LogItem> datas) {
        this.ct = ct;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas != null ? datas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return datas != null ? datas.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(ct, R.layout.item_log, null);
            holder.tvLevel = view.findViewById(R.id.tv_level);
            holder.tvDate = view.findViewById(R.id.tv_date);
            holder.tvTag = view.findViewById(R.id.tv_tag);
            holder.tvMsg = view.findViewById(R.id.tv_msg);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Unlike getItem, this reads the list without a null check; it is reached only when
        // getCount is positive.
        LogDao.LogItem item = datas.get(i);
        // Levels outside VERBOSE..ERROR, such as ASSERT, keep these defaults: black text and the
        // letter "V".
        int color = Color.parseColor("#000000");
        String level = "V";
        switch (item.level) {
            case Log.VERBOSE:
                color = Color.parseColor("#000000");
                level = "V";
                break;
            case Log.DEBUG:
                color = Color.parseColor("#00007f");
                level = "D";
                break;
            case Log.INFO:
                color = Color.parseColor("#007f00");
                level = "I";
                break;
            case Log.WARN:
                color = Color.parseColor("#ff7f00");
                level = "W";
                break;
            case Log.ERROR:
                color = Color.parseColor("#ff0000");
                level = "E";
                break;
            default:
                break;
        }
        // All four fields share the level color, so a row reads as one colored line.
        holder.tvLevel.setTextColor(color);
        holder.tvDate.setTextColor(color);
        holder.tvTag.setTextColor(color);
        holder.tvMsg.setTextColor(color);
        holder.tvLevel.setText(level);
        // item.dt is treated as epoch milliseconds and shown as time of day only, in the device's
        // default time zone; entries from different days look alike.
        holder.tvDate.setText(new SimpleDateFormat("HH:mm:ss").format(new Date(item.dt)));
        holder.tvTag.setText(item.tag);
        String msg = item.msg;
        // Messages are cut to 500 characters; for example, a 1200-character stack trace shows only
        // its first 500 characters.
        if (msg.length() > 500) {
            msg = msg.substring(0, 500);
        }
        holder.tvMsg.setText(msg);
        return view;
    }

    class ViewHolder {
        TextView tvLevel;
        TextView tvDate;
        TextView tvTag;
        TextView tvMsg;
    }
}
