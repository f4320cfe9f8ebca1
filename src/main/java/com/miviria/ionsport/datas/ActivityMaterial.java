package com.miviria.ionsport.datas;

/**
 * The looks of the workout setup screen for a campaign: backgrounds, texts and a light or dark
 * style (1 dark, with white text), until its end date.
 */
public class ActivityMaterial {
    private long dateEnd;
    private int style;
    private String backgroundPath;
    private String backgroundPathBottom;
    private String message;
    private String bottomText;

    /**
     * Seconds since the epoch.
     */
    public long getDateEnd() {
        return dateEnd;
    }

    public int getStyle() {
        return style;
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public String getBackgroundPathBottom() {
        return backgroundPathBottom;
    }

    public String getMessage() {
        return message;
    }

    public String getBottomText() {
        return bottomText;
    }
}
