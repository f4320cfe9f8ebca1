/*
 * Maps the children of a LinearLayout to EventType by position: child i stands for
 * EventType.values()[i]. A tap marks that child selected and reports its type to the Event
 * callback, and the constructor preselects the current type. The child order in the layout must
 * match the enum order.
 */
package com.miviria.ionsport.views;

import android.view.View;
import android.widget.LinearLayout;

/**
 * The workout types as a bar: its children, in the order of EventType, each choose their type.
 */
public class WorkoutTypeBarView {
    private static final String TAG = "WorkoutTypeBarView";

    public enum EventType {
        CLICK_BASIC_RUN,
        CLICK_DIST_RUN,
        CLICK_TIME_RUN,
        CLICK_CALORIES_RUN,
        CLICK_BIKE,
        CLICK_MANUAL_ADD,
        NONE
    }

    public interface Event {
        void doAction(EventType type);
    }

    private final LinearLayout mBar;

    public WorkoutTypeBarView(LinearLayout bar, final Event event, EventType current) {
        mBar = bar;
        // The loop stops at the shorter of the child count and the seven constants, so extra
        // children get no listener.
        for (int i = 0; i < bar.getChildCount() && i < EventType.values().length; i++) {
            final EventType type = EventType.values()[i];
            bar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // select runs before the callback, so the bar already shows the new choice
                    // when doAction runs.
                    select(type);
                    event.doAction(type);
                }
            });
        }
        select(current);
    }

    private void select(EventType type) {
        for (int i = 0; i < mBar.getChildCount(); i++) {
            // Selection goes by ordinal, so NONE, at ordinal 6, selects nothing unless the bar has
            // a seventh child.
            mBar.getChildAt(i).setSelected(i == type.ordinal());
        }
    }
}
