/*
 * Shows an AlertDialog whose content is a row of NumberPicker wheels, one for each date or time
 * field the format names. The constructor parses the format into an ordered list of field indices.
 * It reads the maximum, minimum and start strings against that list, clamps the start time and
 * builds the wheels. Pickers for fields that are not shown stay null, and current() and
 * updateDayRange() test for that. Year and month wheels re-cap the day wheel when they change.
 * Pressing OK reads the wheels through current(), clamps the result to the bounds and reports it
 * to the listener.
 */
package com.selvono.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date/time picker dialog built from number wheels. The format (e.g. "yyyy-MM-dd HH-mm",
 * "yyyy-MM", "MM-dd", "HH-mm", "yyyy") picks which wheels are shown. The start, maximum and minimum
 * times are given in the same format; a maximum or minimum that is empty or null sets no bound.
 * minInterval greater than 1 makes the minute wheel step by that many minutes.
 * The listener gets the month 1-based.
 */
public class DateTimePickerDialog extends AlertDialog {

    /**
     * Indices shared by mShown, mPickers and the ranges and values arrays in buildWheels. The
     * wheel loop runs in this order, so the wheels always appear year to minute, whatever order
     * the format uses.
     */
    private static final int YEAR = 0, MONTH = 1, DAY = 2, HOUR = 3, MINUTE = 4;

    private final OnDateTimeSetListener mListener;
    private final boolean[] mShown = new boolean[5];
    /**
     * A slot stays null when its field has no wheel; current() and updateDayRange() rely on that
     * null to know which wheels exist.
     */
    private final NumberPicker[] mPickers = new NumberPicker[5];
    private final int mMinInterval;
    private final Calendar mMax;
    private final Calendar mMin;

    public DateTimePickerDialog(Context context, String format, String initDTime, String maxTime,
                                String minTime, int minInterval, OnDateTimeSetListener listener) {
        super(context);
        mListener = listener;
        // Any value outside 2..59 gives a step of 1, so 0, negatives and 60 or more all show every
        // minute.
        mMinInterval = minInterval > 1 && minInterval < 60 ? minInterval : 1;

        // Fields come in format order and may repeat, e.g. "yyyy-MM" gives [YEAR, MONTH]. This
        // list, not mShown, decides how parseTime reads the time strings.
        List<Integer> fields = parseFormat(format);
        for (Integer f : fields) {
            mShown[f] = true;
        }
        if (fields.isEmpty()) {
            // An unknown format shows the full date and time.
            for (int i = 0; i < mShown.length; i++) {
                mShown[i] = true;
            }
            fields = parseFormat("yyyy-MM-dd HH-mm");
        }
        mMax = parseTime(fields, maxTime, null);
        mMin = parseTime(fields, minTime, null);
        Calendar init = clamp(parseTime(fields, initDTime, Calendar.getInstance()));

        setView(buildWheels(context, init));
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onOk();
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    /** The field of each letter group of the format, in order. */
    private static List<Integer> parseFormat(String format) {
        List<Integer> fields = new ArrayList<Integer>();
        if (format == null) {
            return fields;
        }
        // Each run of one letter is one field; other characters only separate runs, and "h" counts
        // as hour like "H".
        Matcher m = Pattern.compile("y+|M+|d+|[Hh]+|m+").matcher(format);
        while (m.find()) {
            char c = m.group().charAt(0);
            if (c == 'y') {
                fields.add(YEAR);
            } else if (c == 'M') {
                fields.add(MONTH);
            } else if (c == 'd') {
                fields.add(DAY);
            } else if (c == 'H' || c == 'h') {
                fields.add(HOUR);
            } else {
                fields.add(MINUTE);
            }
        }
        return fields;
    }

    /**
     * Reads the numbers of a time written in the format, in the format's order, over a copy of
     * the fallback (or of now). Returns the fallback when the text has no number.
     */
    private static Calendar parseTime(List<Integer> fields, String text, Calendar fallback) {
        if (TextUtils.isEmpty(text)) {
            return fallback;
        }
        // Digit groups are matched one to one with the fields in order. Groups beyond the field
        // count are ignored, and fields after the last group keep the base time's values.
        Matcher m = Pattern.compile("\\d+").matcher(text);
        // The base is Calendar.getInstance(), the current time, not fallback, with seconds and
        // milliseconds zeroed.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int i = 0;
        boolean any = false;
        while (m.find() && i < fields.size()) {
            int v;
            try {
                v = Integer.parseInt(m.group());
            } catch (NumberFormatException e) {
                // A digit group too long for an int abandons the parse and returns fallback.
                return fallback;
            }
            any = true;
            switch (fields.get(i)) {
                case YEAR:
                    cal.set(Calendar.YEAR, v);
                    break;
                case MONTH:
                    // Day 1 is set before the month so that a lenient Calendar does not roll a day
                    // such as 31 into the next month when the new month is shorter.
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.set(Calendar.MONTH, Math.max(0, Math.min(11, v - 1)));
                    break;
                case DAY:
                    // The day is capped to the length of the month already set: month 4 followed
                    // by day 31 gives day 30.
                    cal.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(cal.getActualMaximum(Calendar.DAY_OF_MONTH), v)));
                    break;
                case HOUR:
                    // Out-of-range hours and minutes are capped, so 25 gives 23 and 70 gives 59.
                    cal.set(Calendar.HOUR_OF_DAY, Math.max(0, Math.min(23, v)));
                    break;
                default:
                    cal.set(Calendar.MINUTE, Math.max(0, Math.min(59, v)));
                    break;
            }
            i++;
        }
        return any ? cal : fallback;
    }

    private Calendar clamp(Calendar cal) {
        // The maximum is tested first. A copy of the bound is returned so that later changes to
        // the result leave mMax and mMin untouched.
        if (mMax != null && cal.after(mMax)) {
            return (Calendar) mMax.clone();
        }
        if (mMin != null && cal.before(mMin)) {
            return (Calendar) mMin.clone();
        }
        return cal;
    }

    private LinearLayout buildWheels(Context context, Calendar init) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        int year = init.get(Calendar.YEAR);
        int[][] ranges = {
                {Math.min(year, 1900), Math.max(year, 2100)}, {1, 12}, {1, 31}, {0, 23}, {0, 59 / mMinInterval}};
        int[] values = {year, init.get(Calendar.MONTH) + 1, init.get(Calendar.DAY_OF_MONTH),
                init.get(Calendar.HOUR_OF_DAY), init.get(Calendar.MINUTE) / mMinInterval};
        for (int f = YEAR; f <= MINUTE; f++) {
            if (!mShown[f]) {
                continue;
            }
            NumberPicker picker = new NumberPicker(context);
            picker.setMinValue(ranges[f][0]);
            picker.setMaxValue(ranges[f][1]);
            if (f == MINUTE) {
                // One label per index, the index times the step, e.g. 00, 15, 30, 45. The range is
                // set before this so that the label count covers it.
                String[] shown = new String[ranges[f][1] + 1];
                for (int i = 0; i < shown.length; i++) {
                    shown[i] = String.format("%02d", i * mMinInterval);
                }
                picker.setDisplayedValues(shown);
            }
            picker.setValue(values[f]);
            // Keeps the wheel's text field from taking focus, so values change only through the
            // wheel itself.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            if (f == YEAR || f == MONTH) {
                picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        updateDayRange();
                    }
                });
            }
            mPickers[f] = picker;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            layout.addView(picker, lp);
        }
        updateDayRange();
        return layout;
    }

    /** Keeps the day wheel within the days of the chosen month. */
    private void updateDayRange() {
        if (mPickers[DAY] == null) {
            return;
        }
        Calendar cal = current();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // NumberPicker.setMaxValue also lowers the current value when it is above the new maximum,
        // so day 31 becomes 30 when the month changes to one of 30 days.
        mPickers[DAY].setMaxValue(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /** The wheels' time; fields without a wheel keep the current time's values. */
    private Calendar current() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Day 1 comes before year and month for the same reason as in parseTime: no roll-over into
        // the following month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        if (mPickers[YEAR] != null) {
            cal.set(Calendar.YEAR, mPickers[YEAR].getValue());
        }
        if (mPickers[MONTH] != null) {
            cal.set(Calendar.MONTH, mPickers[MONTH].getValue() - 1);
        }
        if (mPickers[DAY] != null) {
            cal.set(Calendar.DAY_OF_MONTH, Math.min(mPickers[DAY].getValue(), cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        } else {
            // With no day wheel, today's day of month is used, capped to the chosen month's
            // length.
            cal.set(Calendar.DAY_OF_MONTH, Math.min(Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                    cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        if (mPickers[HOUR] != null) {
            cal.set(Calendar.HOUR_OF_DAY, mPickers[HOUR].getValue());
        }
        if (mPickers[MINUTE] != null) {
            cal.set(Calendar.MINUTE, mPickers[MINUTE].getValue() * mMinInterval);
        }
        return cal;
    }

    private void onOk() {
        if (mListener == null) {
            return;
        }
        // A choice outside the bounds is moved to the nearest bound.
        Calendar cal = clamp(current());
        mListener.onDateTimeSet(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    public interface OnDateTimeSetListener {
        void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hour, int minute);
    }
}
