// Stand-in for the calendar widget library (com.eroad.widget.calendar), which no registry serves:
// one day cell (day_layout) carrying the custom drawable state "current" (the day lies in the shown month).
package com.eroad.widget.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.example.calendarnew.R;

public class DayView extends RelativeLayout {

    private static final int[] STATE_CURRENT = {R.attr.state_current};

    private boolean mCurrent;

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrent(boolean current) {
        if (mCurrent != current) {
            mCurrent = current;
            refreshDrawableState();
        }
    }

    public boolean isCurrent() {
        return mCurrent;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mCurrent) {
            mergeDrawableStates(state, STATE_CURRENT);
        }
        return state;
    }
}
