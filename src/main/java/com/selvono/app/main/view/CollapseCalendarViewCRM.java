package com.selvono.app.main.view;

import android.content.Context;
import android.util.AttributeSet;

import com.eroad.widget.calendar.CollapseCalendarView;

import org.joda.time.LocalDate;

/**
 * Calendar of the work tab's "delay" pop-up. Before it is shown, the caller sets the month the
 * schedule starts in (fromYear, fromMonth) and which days of that month may be picked
 * (from_data_for_day_of_month[day - 1]); days of earlier months can't be picked either.
 */
public class CollapseCalendarViewCRM extends CollapseCalendarView {

    public static int fromYear;
    public static int fromMonth;
    public static boolean[] from_data_for_day_of_month = new boolean[31];

    static {
        java.util.Arrays.fill(from_data_for_day_of_month, true);
    }

    public CollapseCalendarViewCRM(Context context) {
        super(context);
    }

    public CollapseCalendarViewCRM(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean isDayEnabled(LocalDate date) {
        if (!super.isDayEnabled(date)) {
            return false;
        }
        int month = date.getYear() * 12 + date.getMonthOfYear();
        int from = fromYear * 12 + fromMonth;
        if (month != from) {
            return month > from;
        }
        return from_data_for_day_of_month[date.getDayOfMonth() - 1];
    }
}
