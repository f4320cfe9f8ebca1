/*
 * Model of one challenge, filled from server JSON, plus the parser that turns a response into one
 * flat list for a sectioned list view. getInstances adds current challenges first with no header,
 * then a header row and the future challenges, then a header row and the past challenges. Each
 * section appears only when its array is present and non-empty. Header rows are ChallengeInfo
 * objects with only challengeHeader and challengeStatus set, while parsed rows leave
 * challengeHeader null. newInstance(String) parses a single challenge object and assigns it no
 * status.
 */
package com.miviria.ionsport.datas;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeInfo {
    /**
     * ChallengeAdapter picks its view by these values: 0 and 2 get their own views, and everything
     * else is shown as current.
     */
    public static final int STATUS_PAST = 0;
    public static final int STATUS_NOW = 1;
    public static final int STATUS_FUTURE = 2;

    /**
     * Named values for challengeType. This class only stores the parsed number and never compares
     * it with these.
     */
    public static final int TYPE_SPORT_COUNT = 1;
    public static final int TYPE_SPORT_DAYS = 2;
    public static final int TYPE_RUN_DIST = 3;
    public static final int TYPE_BIKE_DIST = 4;
    public static final int TYPE_SWIM_DIST = 5;
    public static final int TYPE_WEIGHT_LOSS = 6;
    

    long challengeId;
    String challengeHeader;
    String challengeName;
    long startTime;
    long endTime;
    int challengeType;
    String description;
    double challengeGoal;
    double currentValue;
    double currentValuePercent;
    /**
     * Stays -1 until parsing or infoHeader assigns a section. newInstance(String) never sets it.
     */
    int challengeStatus = -1;
    String medalUrl;
    double remainValue;
    long achieveTime;
    int isAchieve;
    int totalPeople;
    String groupId;
    int hasGoal;
    String clickAction;
    String descriptionNew;

    public void setDescriptionNew(String descriptionNew) {
        this.descriptionNew = descriptionNew;
    }

    public String getDescriptionNew() {
        return descriptionNew;
    }

    public void setClickAction(String clickAction) {
        this.clickAction = clickAction;
    }

    public String getClickAction() {
        return clickAction;
    }

    public void setCurrentValuePercent(double currentValuePercent) {
        this.currentValuePercent = currentValuePercent;
    }

    public double getCurrentValuePercent() {
        return currentValuePercent;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setCurrentValue(double currentValue) {
        this.currentValue = currentValue;
    }

    public double getCurrentValue() {
        return currentValue;
    }

    public void setHasGoal(int hasGoal) {
        this.hasGoal = hasGoal;
    }

    public int getHasGoal() {
        return hasGoal;
    }

    public void setChallengeStatus(int status) {
        challengeStatus = status;
    }

    public int getChallengeStatus() {
        return challengeStatus;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setTotalPeople(int totalPeople) {
        this.totalPeople = totalPeople;
    }

    public int getTotalPeople() {
        return totalPeople;
    }

    public void setIsAchieve(int isAchieve) {
        this.isAchieve = isAchieve;
    }

    public int getIsAchieve() {
        return isAchieve;
    }

    public void setRemainValue(double remainValue) {
        this.remainValue = remainValue;
    }

    public double getRemainValue() {
        return remainValue;
    }

    public void setAchieveTime(long achieveTime) {
        this.achieveTime = achieveTime;
    }

    public long getAchieveTime() {
        return achieveTime;
    }

    public void setMedalUrl(String medalUrl) {
        this.medalUrl = medalUrl;
    }

    public String getMedalUrl() {
        return medalUrl;
    }

    public void setChallengeHeader(String challengeHeader) {
        this.challengeHeader = challengeHeader;
    }

    public String getChallengeHeader() {
        return challengeHeader;
    }

    public void setChallengeId(long challengeId) {
        this.challengeId = challengeId;
    }

    public long getChallengeId() {
        return challengeId;
    }

    public void setChallengeName(String challengeName) {
        this.challengeName = challengeName;
    }

    public String getChallengeName() {
        return challengeName;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setChallengeType(int challengeType) {
        this.challengeType = challengeType;
    }

    public int getChallengeType() {
        return challengeType;
    }

    public void setChallengeGoal(double challengeGoal) {
        this.challengeGoal = challengeGoal;
    }

    public double getChallengeGoal() {
        return challengeGoal;
    }


    /**
     * Returns an empty list for null or empty text, and also for text that is not a JSON object.
     * Example: {"challenge_now":[a],"challenge_past":[b,c]} gives [a, past header, b, c]. The
     * future section is skipped because its key is absent.
     */
    public static ArrayList<ChallengeInfo> getInstances(String ret) {
        ArrayList<ChallengeInfo> challengeInfos = new ArrayList<ChallengeInfo>();
        if (!TextUtils.isEmpty(ret)) {
            try {
                JSONObject jsonObject = new JSONObject(ret);
                // The current section gets no header row, unlike the future and past sections.
                if (!jsonObject.isNull("challenge_now") && checkArrayEmpty(jsonObject, "challenge_now")) {
                    challengeInfos.addAll(parseChallenges(jsonObject, "challenge_now", ChallengeInfo.STATUS_NOW));
                }

                if (!jsonObject.isNull("challenge_future") && checkArrayEmpty(jsonObject, "challenge_future")) {
                    challengeInfos.add(infoHeader("challenge_future", ChallengeInfo.STATUS_FUTURE));
                    challengeInfos.addAll(parseChallenges(jsonObject,"challenge_future",  ChallengeInfo.STATUS_FUTURE));
                }
                if (!jsonObject.isNull("challenge_past") && checkArrayEmpty(jsonObject, "challenge_past")) {
                    challengeInfos.add(infoHeader("challenge_past", ChallengeInfo.STATUS_PAST));
                    challengeInfos.addAll(parseChallenges(jsonObject,"challenge_past",  ChallengeInfo.STATUS_PAST));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return challengeInfos;
    }

    /**
     * Despite the name, returns true when the array has at least one element. It returns false
     * when the value is empty or is not an array, because the JSONException is caught here.
     */
    private static boolean checkArrayEmpty(JSONObject jsonObject, String itemName) {
        try {
            JSONArray array = jsonObject.getJSONArray(itemName);
            if(array != null && array.length() > 0) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Elements without challenge_id come back null from newInstance and are skipped. If an element
     * is not an object, the exception ends the loop, and the entries already parsed are kept.
     */
    private static Collection<? extends ChallengeInfo> parseChallenges(JSONObject jsonObject, String itemName, int status) {
        ArrayList<ChallengeInfo> list = new ArrayList<ChallengeInfo>();
        try {
            JSONArray array = jsonObject.getJSONArray(itemName);
            for (int index = 0; index < array.length(); index ++) {
                ChallengeInfo info = newInstance(array.getJSONObject(index));
                if (info != null) {
                    info.setChallengeStatus(status);
                    list.add(info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * challenge_id is the only required key: without it the result is null. Every other field is
     * optional and keeps 0 or null when absent. If a field cannot be converted to its type, the
     * catch returns the partly filled object rather than null, because challengeInfo is already
     * assigned.
     */
    private static ChallengeInfo newInstance(JSONObject jsonObject) {
        ChallengeInfo challengeInfo = null;
        try {
            if (!jsonObject.isNull("challenge_id")) {
                challengeInfo = new ChallengeInfo();
                challengeInfo.setChallengeId(jsonObject.getLong("challenge_id"));
                if (!jsonObject.isNull("challenge_name"))
                    challengeInfo.setChallengeName(jsonObject.getString("challenge_name"));
                if (!jsonObject.isNull("group_id"))
                    challengeInfo.setGroupId(jsonObject.getString("group_id"));
                if (!jsonObject.isNull("start_time"))
                    challengeInfo.setStartTime(jsonObject.getLong("start_time"));
                if (!jsonObject.isNull("end_time"))
                    challengeInfo.setEndTime(jsonObject.getLong("end_time"));
                if (!jsonObject.isNull("challenge_type"))
                    challengeInfo.setChallengeType(jsonObject.getInt("challenge_type"));
                if (!jsonObject.isNull("challenge_goal"))
                    challengeInfo.setChallengeGoal(jsonObject.getDouble("challenge_goal"));
                if (!jsonObject.isNull("medal_url"))
                    challengeInfo.setMedalUrl(jsonObject.getString("medal_url"));
                if (!jsonObject.isNull("current_value"))
                    challengeInfo.setCurrentValue(jsonObject.getDouble("current_value"));
                if (!jsonObject.isNull("current_value_percent"))
                    challengeInfo.setCurrentValuePercent(jsonObject.getDouble("current_value_percent"));

                if (!jsonObject.isNull("achieve_time"))
                    challengeInfo.setAchieveTime(jsonObject.getLong("achieve_time"));
                if (!jsonObject.isNull("remain_value"))
                    challengeInfo.setRemainValue(jsonObject.getDouble("remain_value"));
                if (!jsonObject.isNull("total_people"))
                    challengeInfo.setTotalPeople(jsonObject.getInt("total_people"));
                // The key is read exactly as spelled here. It is separate from description_new,
                // which fills descriptionNew.
                if (!jsonObject.isNull("descrtption"))
                    challengeInfo.setDescription(jsonObject.getString("descrtption"));

                // The bHasGoal key is stored as a plain int, with no conversion to boolean.
                if (!jsonObject.isNull("bHasGoal"))
                    challengeInfo.setHasGoal(jsonObject.getInt("bHasGoal"));

                if (!jsonObject.isNull("click_action"))
                    challengeInfo.setClickAction(jsonObject.getString("click_action"));

                if (!jsonObject.isNull("description_new"))
                    challengeInfo.setDescriptionNew(jsonObject.getString("description_new"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return challengeInfo;
    }

    /**
     * Builds a section header row: the JSON key becomes the header text, and the status places it
     * in the same section as the rows that follow.
     */
    private static ChallengeInfo infoHeader(String name, int status) {
        ChallengeInfo info = new ChallengeInfo();
        info.setChallengeHeader(name);
        info.setChallengeStatus(status);
        return info;
    }

    /**
     * Parses one challenge object. Returns null for empty text, invalid JSON or a missing
     * challenge_id. The status on the result stays at -1.
     */
    public static ChallengeInfo newInstance(String ret) {
        ChallengeInfo info = null;
        if (!TextUtils.isEmpty(ret)) {
            try {
                info = newInstance(new JSONObject(ret));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return info;
    }
}
