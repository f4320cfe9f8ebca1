package com.miviria.ionsport.datas;

/**
 * A split layout of the glasses' page: its icon, description and whether it is chosen.
 */
public class PageSplit {
    private String description;
    private boolean selectStatus;
    private int resId;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSelectStatus() {
        return selectStatus;
    }

    public void setSelectStatus(boolean selectStatus) {
        this.selectStatus = selectStatus;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }
}
