// Stand-in for the calendar widget library (com.eroad.widget.calendar), which no registry serves:
// the state behind the calendar view (selected day, shown month or week, allowed range).
package com.eroad.widget.calendar.manager;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.List;

public class CalendarManager {

    /** MONTH shows the whole month of the active date, WEEK only the week holding it. */
    public enum State {MONTH, WEEK}

    public interface OnMonthChangeListener {
        void monthChange(String dateShowFormat, LocalDate mSelected);
    }

    private final LocalDate mToday;
    private final LocalDate mMinDate;
    private final LocalDate mMaxDate;
    private LocalDate mSelected;
    /** First day of the shown month (MONTH) or of the shown week (WEEK). */
    private LocalDate mActive;
    private State mState;
    private OnMonthChangeListener mMonthChangeListener;

    public CalendarManager(LocalDate selected, State state, LocalDate minDate, LocalDate maxDate) {
        mToday = LocalDate.now();
        mMinDate = minDate;
        mMaxDate = maxDate;
        mSelected = selected == null ? mToday : selected;
        mState = state == null ? State.MONTH : state;
        mActive = periodStart(mSelected);
    }

    public void setMonthChangeListener(OnMonthChangeListener listener) {
        mMonthChangeListener = listener;
    }

    public LocalDate getToday() {
        return mToday;
    }

    public LocalDate getSelectedDate() {
        return mSelected;
    }

    public State getState() {
        return mState;
    }

    public boolean isInRange(LocalDate date) {
        return (mMinDate == null || !date.isBefore(mMinDate)) && (mMaxDate == null || !date.isAfter(mMaxDate));
    }

    /** True when the day belongs to the month being shown (in WEEK state: the selected day's month). */
    public boolean isCurrent(LocalDate date) {
        LocalDate month = mState == State.MONTH ? mActive : mSelected;
        return date.getYear() == month.getYear() && date.getMonthOfYear() == month.getMonthOfYear();
    }

    /** Selects a day in range and shows its month or week. Returns false when nothing changed. */
    public boolean selectDay(LocalDate date) {
        if (date == null || !isInRange(date) || date.equals(mSelected)) {
            return false;
        }
        mSelected = date;
        setActive(periodStart(date));
        return true;
    }

    /** Switches between month and week view around the selected day. */
    public void toggleView() {
        mState = mState == State.MONTH ? State.WEEK : State.MONTH;
        setActive(periodStart(mSelected));
    }

    public boolean hasPrev() {
        return mMinDate == null || mActive.isAfter(mMinDate);
    }

    public boolean hasNext() {
        return mMaxDate == null || periodEnd().isBefore(mMaxDate);
    }

    public boolean prev() {
        if (!hasPrev()) {
            return false;
        }
        setActive(mState == State.MONTH ? mActive.minusMonths(1) : mActive.minusWeeks(1));
        return true;
    }

    public boolean next() {
        if (!hasNext()) {
            return false;
        }
        setActive(mState == State.MONTH ? mActive.plusMonths(1) : mActive.plusWeeks(1));
        return true;
    }

    /** Header text, e.g. "2024年5月". */
    public String getHeaderText() {
        LocalDate month = mState == State.MONTH ? mActive : mActive.plusDays(3);
        return month.getYear() + "年" + month.getMonthOfYear() + "月";
    }

    /** Rows of seven days, Sunday first, covering the shown month or week. */
    public List<List<LocalDate>> getWeeks() {
        List<List<LocalDate>> weeks = new ArrayList<>();
        LocalDate day = weekStart(mActive);
        LocalDate end = periodEnd();
        while (!day.isAfter(end)) {
            List<LocalDate> week = new ArrayList<>(7);
            for (int i = 0; i < 7; i++) {
                week.add(day);
                day = day.plusDays(1);
            }
            weeks.add(week);
        }
        return weeks;
    }

    private void setActive(LocalDate active) {
        String oldHeader = getHeaderText();
        mActive = active;
        if (!oldHeader.equals(getHeaderText()) && mMonthChangeListener != null) {
            mMonthChangeListener.monthChange(getHeaderText(), mSelected);
        }
    }

    private LocalDate periodStart(LocalDate date) {
        return mState == State.MONTH ? date.withDayOfMonth(1) : weekStart(date);
    }

    private LocalDate periodEnd() {
        return mState == State.MONTH ? mActive.plusMonths(1).minusDays(1) : mActive.plusDays(6);
    }

    private static LocalDate weekStart(LocalDate date) {
        int dow = date.getDayOfWeek(); // Monday 1 .. Sunday 7
        return dow == DateTimeConstants.SUNDAY ? date : date.minusDays(dow);
    }
}
