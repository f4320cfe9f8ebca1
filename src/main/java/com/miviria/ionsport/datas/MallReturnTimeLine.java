package com.miviria.ionsport.datas;

import java.util.ArrayList;

/**
 * The steps of an order's return, in order; done ones are behind.
 */
public class MallReturnTimeLine {
    private ArrayList<TimeLine> timeLines;

    public ArrayList<TimeLine> getTimeLines() {
        return timeLines;
    }

    public static class TimeLine {
        private String title;
        private boolean done;

        public String getTitle() {
            return title;
        }

        public boolean isDone() {
            return done;
        }
    }
}
