/*
 * Model of one participant in a challenge, with the parser that flattens a server response into
 * header rows and user rows. getInstances adds the ranking, finished and unfinished sections in
 * that order. Each section gets a header row and only appears when its array is present and
 * non-empty. parseUsers stamps each user with its section status and its 1-based position in the
 * JSON array.
 */
package com.miviria.ionsport.datas;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeUser {
    /**
     * Section codes set by parseUsers: unfinished, finished and ranking.
     */
    public static final int STATUS_NOT_FINISH = 0;
    public static final int STATUS_FINISH = 1;
    public static final int STATUS_RANK = 2;

    long userId;
    String userName;
    String userIcon;
    double currentValue;
    double remainValue;
    String header;
    double finishedDays;
    int challengeStatus;
    /**
     * 1-based position within the user's JSON array, and 0 on header rows.
     */
    int index;

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setFinishedDays(double finishedDays) {
        this.finishedDays = finishedDays;
    }

    public double getFinishedDays() {
        return finishedDays;
    }

    public void setChallengeStatus(int status) {
        challengeStatus = status;
    }

    public int getChallengeStatus() {
        return challengeStatus;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setCurrentValue(double currentValue) {
        this.currentValue = currentValue;
    }

    public double getCurrentValue() {
        return currentValue;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }

    public void setRemainValue(double remainValue) {
        this.remainValue = remainValue;
    }

    public double getRemainValue() {
        return remainValue;
    }

    /**
     * Example: {"group_rank":[u1,u2],"challenge_not_finish":[u3]} gives [rank header, u1 (index
     * 1), u2 (index 2), not-finish header, u3 (index 1)]. Empty or non-JSON text gives an empty
     * list.
     */
    public static ArrayList<ChallengeUser> getInstances(String ret) {
        ArrayList<ChallengeUser> list = new ArrayList<ChallengeUser>();
        if (!TextUtils.isEmpty(ret)) {
            try {
                JSONObject jsonObject = new JSONObject(ret);
                if (!jsonObject.isNull("group_rank") && checkArrayEmpty(jsonObject, "group_rank")) {
                    list.add(makeHeader("group_rank"));
                    list.addAll(parseUsers(jsonObject, "group_rank", ChallengeUser.STATUS_RANK));
                }

                if (!jsonObject.isNull("challenge_finished") && checkArrayEmpty(jsonObject, "challenge_finished")) {
                    list.add(makeHeader("challenge_finished"));
                    list.addAll(parseUsers(jsonObject, "challenge_finished", ChallengeUser.STATUS_FINISH));
                }

                if (!jsonObject.isNull("challenge_not_finish") && checkArrayEmpty(jsonObject, "challenge_not_finish")) {
                    list.add(makeHeader("challenge_not_finish"));
                    list.addAll(parseUsers(jsonObject, "challenge_not_finish", ChallengeUser.STATUS_NOT_FINISH));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Returns true only for an array with at least one element. An absent key or a non-array value
     * gives false, because the exception is caught.
     */
    private static boolean checkArrayEmpty(JSONObject jsonObject, String itemName) {
        boolean ret = false;
        try {
            JSONArray array = jsonObject.getJSONArray(itemName);
            if(array != null && array.length() > 0) {
                ret = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;

    }

    /**
     * The index comes from the array position, so a skipped entry leaves a gap: if the second
     * element has no user_id, the kept users get indexes 1 and 3. A non-object element ends the
     * loop, and earlier users are kept.
     */
    private static Collection<? extends ChallengeUser> parseUsers(JSONObject jsonObject, String itemName, int status) {
        ArrayList<ChallengeUser> list = new ArrayList<ChallengeUser>();
        try {
            JSONArray array = jsonObject.getJSONArray(itemName);
            for (int index = 0; index < array.length(); index ++) {
                ChallengeUser user = newInstance(array.getJSONObject(index));
                if (user != null) {
                    user.setIndex(index + 1);
                    user.setChallengeStatus(status);
                    list.add(user);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * user_id is required, and without it the result is null. Other fields stay 0 or null when
     * absent. A value that cannot be converted returns the partly filled user instead of null.
     */
    private static ChallengeUser newInstance(JSONObject jsonObject) {
        ChallengeUser user = null;
        try {
            if (!jsonObject.isNull("user_id")) {
                user = new ChallengeUser();
                user.setUserId(jsonObject.getLong("user_id"));
                if (!jsonObject.isNull("user_name"))
                    user.setUserName(jsonObject.getString("user_name"));
                if (!jsonObject.isNull("user_icon"))
                    user.setUserIcon(jsonObject.getString("user_icon"));
                if (!jsonObject.isNull("remain_value"))
                    user.setRemainValue(jsonObject.getDouble("remain_value"));
                if (!jsonObject.isNull("finished_days"))
                    user.setFinishedDays(jsonObject.getDouble("finished_days"));
                if (!jsonObject.isNull("current_value"))
                    user.setCurrentValue(jsonObject.getDouble("current_value"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Header rows keep status 0, which equals STATUS_NOT_FINISH. Code reading these rows has to
     * check for a non-null header rather than rely on the status.
     */
    private static ChallengeUser makeHeader(String key) {
        ChallengeUser user = new ChallengeUser();
        user.setHeader(key);
        return user;
    }
}
