package com.miviria.ionsport.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.miviria.ionsport.R;
import com.miviria.ionsport.utils.prefs.MwPref;
import com.miviria.ionsport.views.WorkoutTypeBarView.EventType;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The goal of the chosen workout type (time in minutes, distance in km, calories) as labels, and
 * its editor for the settings dialog.
 */
public class WorkoutSetupViewNew {
    private static final String TAG = "WorkoutSetupViewNew";

    private final MwPref mPref;
    private final FragmentActivity mActivity;
    private EventType mType;
    private final View mView;
    private final EditText mValue;

    public WorkoutSetupViewNew(MwPref pref, FragmentActivity activity, EventType type) {
        mPref = pref;
        mActivity = activity;
        mType = type;
        mView = LayoutInflater.from(activity).inflate(R.layout.view_workout_setup, null);
        mValue = mView.findViewById(R.id.workoutSetupView_value);
    }

    public void changeType(EventType type) {
        mType = type;
    }

    private String value() {
        switch (mType) {
            case CLICK_TIME_RUN:
                return String.valueOf(mPref.getWorkoutTimeRunVal());
            case CLICK_DIST_RUN:
                return String.format(Locale.US, "%.1f", mPref.getWorkoutDistRunVal() / 10.0);
            case CLICK_CALORIES_RUN:
                return String.valueOf(mPref.getWorkoutCalorieRunVal());
        }
        return "";
    }

    private int label() {
        switch (mType) {
            case CLICK_TIME_RUN:
                return R.string.goal_time;
            case CLICK_DIST_RUN:
                return R.string.goal_distance;
            case CLICK_CALORIES_RUN:
                return R.string.goal_calorie;
        }
        return 0;
    }

    private String unit() {
        switch (mType) {
            case CLICK_TIME_RUN:
                return mActivity.getString(R.string.unit_min);
            case CLICK_DIST_RUN:
                return mActivity.getString(R.string.km);
            case CLICK_CALORIES_RUN:
                return mActivity.getString(R.string.unit_kcal);
        }
        return "";
    }

    /**
     * The goal's label, its value with the unit, and the unit; empty without a goal.
     */
    public ArrayList<String> infoStringList() {
        ArrayList<String> info = new ArrayList<>();
        info.add(label() != 0 ? mActivity.getString(label()) : "");
        info.add(label() != 0 ? value() + " " + unit() : "");
        info.add(unit());
        return info;
    }

    /**
     * Mode 1 edits the goal of the chosen type: the editor starts from the stored value.
     */
    public void setSettingMode(int mode) {
        ((TextView) mView.findViewById(R.id.workoutSetupView_label)).setText(label() != 0 ? mActivity.getString(label()) : "");
        ((TextView) mView.findViewById(R.id.workoutSetupView_unit)).setText(unit());
        mValue.setText(value());
    }

    /**
     * The editor, out of any dialog it was in before.
     */
    public View getView() {
        if (mView.getParent() != null)
            ((ViewGroup) mView.getParent()).removeView(mView);
        return mView;
    }

    /**
     * Stores the edited goal; a value that is not a number leaves it.
     */
    public void updateCondVal() {
        try {
            double value = Double.parseDouble(mValue.getText().toString().trim());
            switch (mType) {
                case CLICK_TIME_RUN:
                    mPref.setWorkoutTimeRunVal((int) value);
                    break;
                case CLICK_DIST_RUN:
                    mPref.setWorkoutDistRunVal((int) Math.round(value * 10));
                    break;
                case CLICK_CALORIES_RUN:
                    mPref.setWorkoutCalorieRunVal((int) value);
                    break;
            }
        } catch (NumberFormatException e) {
            // nothing stored
        }
    }
}
