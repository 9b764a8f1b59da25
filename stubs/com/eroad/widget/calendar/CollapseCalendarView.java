// Stand-in for the calendar widget library (com.eroad.widget.calendar), which no registry serves:
// a month calendar that collapses to one week on an upward drag (and opens again on a downward one),
// with a header (prev, month title, next), the weekday names and the day cells of calendar_layout.
package com.eroad.widget.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eroad.widget.calendar.manager.CalendarManager;
import com.example.calendarnew.R;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

import java.util.List;

/**
 * Draws the calendar from a CalendarManager. init stores the manager and calls populate, which
 * rebuilds every week row and day cell from the manager's weeks, selected day, today and range.
 * Each prev, next or day click asks the manager to change and repopulates only when it reports a
 * change. Day cells carry their LocalDate as a tag, which is how onClick tells them apart from the
 * prev and next buttons. A drag that is more vertical than horizontal and longer than twice the
 * touch slop is taken from the children, and on finger up it switches between month and week at
 * once, with no animation following the finger. Day labels show only the fixed dates listed in
 * FESTIVALS; other days get empty text.
 */
public class CollapseCalendarView extends LinearLayout implements View.OnClickListener {

    public interface OnDateSelect {
        void onDateSelected(LocalDate date);
    }

    private static final String[] FESTIVALS = {
            "0101元旦", "0214情人节", "0308妇女节", "0312植树节", "0401愚人节", "0501劳动节", "0504青年节",
            "0601儿童节", "0701建党节", "0801建军节", "0910教师节", "1001国庆节", "1225圣诞节"};

    private CalendarManager mManager;
    private OnDateSelect mListener;
    private final LayoutInflater mInflater;
    private final View mHeader;
    private final TextView mTitle;
    private final View mPrev;
    private final View mNext;
    private final LinearLayout mWeeks;
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private boolean mDragging;

    public CollapseCalendarView(Context context) {
        this(context, null);
    }

    public CollapseCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.calendarViewStyle);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.calendar_layout, this, true);
        mHeader = findViewById(R.id.header);
        mTitle = (TextView) findViewById(R.id.title);
        mPrev = findViewById(R.id.prev);
        mNext = findViewById(R.id.next);
        mWeeks = (LinearLayout) findViewById(R.id.weeks);
        mPrev.setOnClickListener(this);
        mNext.setOnClickListener(this);

        LinearLayout days = (LinearLayout) findViewById(R.id.days);
        String[] names = getResources().getStringArray(R.array.weeks);
        for (int i = 0; i < names.length; i++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setText(names[i]);
            name.setTextColor(getResources().getColor(i == 0 || i == 6 ? R.color.zhoumo_text_corlor : R.color.cal_days_title));
            days.addView(name, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    /** Shows the manager's month (or week) and reports its selected day to the listener. */
    public void init(CalendarManager manager) {
        mManager = manager;
        populate();
        if (mListener != null) {
            mListener.onDateSelected(manager.getSelectedDate());
        }
    }

    public void setDateSelectListener(OnDateSelect listener) {
        mListener = listener;
    }

    public void hideHeader() {
        mHeader.setVisibility(View.GONE);
    }

    /** Whether a day may be picked; subclasses narrow this. */
    protected boolean isDayEnabled(LocalDate date) {
        return mManager.isInRange(date);
    }

    private void populate() {
        if (mManager == null) {
            return;
        }
        mTitle.setText(mManager.getHeaderText());
        mPrev.setEnabled(mManager.hasPrev());
        mNext.setEnabled(mManager.hasNext());
        boolean weekMode = mManager.getState() == CalendarManager.State.WEEK;
        LocalDate selected = mManager.getSelectedDate();
        LocalDate today = mManager.getToday();

        mWeeks.removeAllViews();
        for (List<LocalDate> week : mManager.getWeeks()) {
            LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.week_layout, mWeeks, false);
            for (LocalDate date : week) {
                DayView cell = (DayView) mInflater.inflate(R.layout.day_layout, row, false);
                TextView dayText = (TextView) cell.findViewById(R.id.tvDayView);
                TextView chinaText = (TextView) cell.findViewById(R.id.tvChina);
                boolean isSelected = date.equals(selected);
                boolean enabled = isDayEnabled(date);
                boolean weekend = date.getDayOfWeek() >= DateTimeConstants.SATURDAY;

                dayText.setText(String.valueOf(date.getDayOfMonth()));
                chinaText.setText(festival(date));
                cell.setCurrent(mManager.isCurrent(date));
                cell.setActivated(isSelected);
                cell.setEnabled(enabled);
                if (date.equals(today)) {
                    cell.setBackgroundResource(isSelected ? R.drawable.bg_btn_calendar_today_selected : R.drawable.bg_btn_calendar_today);
                }
                if (!enabled) {
                    dayText.setTextColor(getResources().getColor(R.color.cal_text_super_light));
                } else if (isSelected) {
                    dayText.setTextColor(getResources().getColorStateList(weekMode ? R.color.text_calendar_select_week : R.color.text_calendar));
                } else if (date.equals(today)) {
                    dayText.setTextColor(getResources().getColor(R.color.today_text_color));
                } else if (weekend && cell.isCurrent()) {
                    dayText.setTextColor(getResources().getColor(R.color.zhoumo_text_corlor));
                } else if (weekMode) {
                    dayText.setTextColor(getResources().getColorStateList(cell.isCurrent() ? R.color.text_calendar_week : R.color.text_calendar_week_out_month));
                }
                cell.setTag(date);
                cell.setOnClickListener(this);
                row.addView(cell);
            }
            mWeeks.addView(row);
        }
    }

    @Override
    public void onClick(View v) {
        if (mManager == null) {
            return;
        }
        if (v == mPrev) {
            if (mManager.prev()) {
                populate();
            }
        } else if (v == mNext) {
            if (mManager.next()) {
                populate();
            }
        } else if (v.getTag() instanceof LocalDate) {
            LocalDate date = (LocalDate) v.getTag();
            if (isDayEnabled(date) && mManager.selectDay(date)) {
                populate();
                if (mListener != null) {
                    mListener.onDateSelected(date);
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = Math.abs(ev.getY() - mDownY);
                if (!mDragging && dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX)) {
                    mDragging = true;
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - mDownY;
                if (mManager != null && Math.abs(dy) > mTouchSlop) {
                    boolean monthShown = mManager.getState() == CalendarManager.State.MONTH;
                    // up collapses the month to its week, down opens the week to its month
                    if ((dy < 0) == monthShown) {
                        mManager.toggleView();
                        populate();
                    }
                }
                mDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    private static String festival(LocalDate date) {
        String key = String.format("%02d%02d", date.getMonthOfYear(), date.getDayOfMonth());
        for (String f : FESTIVALS) {
            if (f.startsWith(key)) {
                return f.substring(4);
            }
        }
        return "";
    }
}
