/*
 * Holds the data for one popup event, built from server JSON by one of two factory methods and
 * passed between Android components as a Parcelable. newInstanceForNotification reads a flat
 * object keyed by event_type or display_msg. newInstance reads a type key plus a nested content
 * object that also carries rank, category and challenge fields. Both factories copy only keys that
 * are present and non-null, so absent keys keep the field defaults. writeToParcel and CREATOR must
 * handle the seventeen fields in the same order, because a Parcel is read back by position.
 */
package com.miviria.ionsport.datas;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupEvent implements Parcelable{
	/**
	 * Values stored in ageCategory when newInstance reads content.age_category; the codes run 1 to
	 * 12, males first, and the field default 0 matches none of them.
	 */
	public final static int AGE_CATEGORY_MALE_UNDER_20 = 1;//男生 20歲以下
	public final static int AGE_CATEGORY_MALE_20_TO_29 = 2;//男生 20-29歲
	public final static int AGE_CATEGORY_MALE_30_TO_39 = 3;//男生 30-39歲
	public final static int AGE_CATEGORY_MALE_40_TO_49 = 4;//男生 40-49歲
	public final static int AGE_CATEGORY_MALE_50_TO_59 = 5;//男生 50-59歲
	public final static int AGE_CATEGORY_MALE_OVER_60 = 6;//男生 60以上
	public final static int AGE_CATEGORY_FEMALE_UNDER_20 = 7;//女生 20歲以下
	public final static int AGE_CATEGORY_FEMALE_20_TO_29 = 8;//女生 20-29歲
	public final static int AGE_CATEGORY_FEMALE_30_TO_39 = 9;//女生 30-39歲
	public final static int AGE_CATEGORY_FEMALE_40_TO_49 = 10;//女生 40-49歲
	public final static int AGE_CATEGORY_FEMALE_50_TO_59 = 11;//女生 50-59歲
	public final static int AGE_CATEGORY_FEMALE_OVER_60 = 12;//女生 60以上
	
	/**
	 * Values for completeType. COMPLETE_GOAL_RUN is also the field default, so an event without
	 * complete_type reports a run, and that includes every event built by
	 * newInstanceForNotification.
	 */
	public final static int COMPLETE_GOAL_RUN = 1;//跑步
	public final static int COMPLETE_GOAL_BIKE = 2;//騎車
	public final static int COMPLETE_GOAL_SWIM= 3;//游泳
	
	private String rid;
	private int distance = 0;
	private int duration = 0;
	/**
	 * Holds the event type as a string, taken from event_type or from type depending on which
	 * factory built the event.
	 */
	private String eventNum;
	private int year = 0;
	private int month = 0;
	private int distanceAchieve = 0;
	private int completeType = COMPLETE_GOAL_RUN;
	private int ageCategory = 0;
	private int categoryRank = 0;
	private int myCategoryRank = 0;
	private int consecutiveDays = 0;
	
	//challenge
	private int challengeId;
	/**
	 * The challenge fields have no initializer, so they start at 0 or null, and only newInstance
	 * fills them.
	 */
	private int finishedDays;
	private String challengeName;
	
	/**
	 * Only newInstanceForNotification sets this, from display_msg; newInstance never fills it.
	 */
	private String displayMessage;
	public void setChallengeId(int challengeId){
		this.challengeId = challengeId;
	}
	public int getChallengeId(){
		return challengeId;
	}
	public void setFinishedDays(int finishedDays){
		this.finishedDays = finishedDays;
	}
	public int getFinishedDays(){
		return finishedDays;
	}
	public void setChallengeName(String challengeName){
		this.challengeName = challengeName;
	}
	public String getChallengeName(){
		return challengeName;
	}
	public void setDisplayMessage(String displayMessage){
		this.displayMessage = displayMessage;
	}
	public String getDisplayMessage(){
		return displayMessage;
	}
	
	/**
	 * Only newInstanceForNotification sets this, from cmd_app.
	 */
	private String cmdApp;
	public void setCmdApp(String cmdApp){
		this.cmdApp = cmdApp;
	}

	public String getCmdApp(){
		return cmdApp;
	}
	/**
	 * Returns null when event_type and display_msg are both missing or null; otherwise each listed
	 * key is copied only if present and non-null. Rank, category, complete-type and challenge keys
	 * are not read here. A JSONException, such as a distance that cannot be read as an int, is
	 * printed and the partly filled event is still returned. A null obj throws
	 * NullPointerException, which is not caught.
	 */
	public static PopupEvent newInstanceForNotification(JSONObject obj){
		PopupEvent event = null;
		try {
			// isNull is true both for an absent key and for an explicit JSON null, so one of the
			// two keys holding a value is enough. For example, {"display_msg":"Hi"} yields an
			// event whose eventNum stays null.
			if(!obj.isNull("event_type") || !obj.isNull("display_msg")){
				event = new PopupEvent();
				if(!obj.isNull("display_msg")){
					event.setDisplayMessage(obj.getString("display_msg"));
				}
				if(!obj.isNull("cmd_app")){
					event.setCmdApp(obj.getString("cmd_app"));
				}
				// Filling eventNum here lets callers read the type from the same field for both
				// JSON formats.
				if(!obj.isNull("event_type"))
					event.setEventNum(obj.getString("event_type"));
				if(!obj.isNull("rid"))
					event.setRid(obj.getString("rid"));
				if(!obj.isNull("distance"))
					event.setDistance(obj.getInt("distance"));
				if(!obj.isNull("duration"))
					event.setDuration(obj.getInt("duration"));
				if(!obj.isNull("year"))
					event.setYear(obj.getInt("year"));
				if(!obj.isNull("month"))
					event.setMonth(obj.getInt("month"));
				if(!obj.isNull("distance_achieve"))
					event.setDistanceAchieve(obj.getInt("distance_achieve"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return event;
	}
	/**
	 * Returns null when type is missing or null. With type but no content, only eventNum is set
	 * and every other field keeps its default. A JSONException is printed, and the event built so
	 * far is returned.
	 */
	public static PopupEvent newInstance(JSONObject obj){
		PopupEvent event = null;
		try {
			if(!obj.isNull("type")){
				event = new PopupEvent();
				event.setEventNum(obj.getString("type"));
				if(!obj.isNull("content")){
					// getJSONObject throws if content holds a non-object value, which ends parsing
					// with only eventNum set.
					JSONObject content = obj.getJSONObject("content");
					if(!content.isNull("rid"))
						event.setRid(content.getString("rid"));
					if(!content.isNull("distance"))
						event.setDistance(content.getInt("distance"));
					if(!content.isNull("duration"))
						event.setDuration(content.getInt("duration"));
					if(!content.isNull("year"))
						event.setYear(content.getInt("year"));
					if(!content.isNull("month"))
						event.setMonth(content.getInt("month"));
					if(!content.isNull("distance_achieve"))
						event.setDistanceAchieve(content.getInt("distance_achieve"));
					if(!content.isNull("complete_type"))
						event.setCompleteType(content.getInt("complete_type"));
					if(!content.isNull("age_category"))
						event.setAgeCategory(content.getInt("age_category"));
					if(!content.isNull("category_rank"))
						event.setCategoryRank(content.getInt("category_rank"));
					if(!content.isNull("my_category_rank"))
						event.setMyCategoryRank(content.getInt("my_category_rank"));
					if(!content.isNull("consecutive_days"))
						event.setConsecutiveDays(content.getInt("consecutive_days"));
					if(!content.isNull("challenge_name"))
						event.setChallengeName(content.getString("challenge_name"));
					if(!content.isNull("finished_days"))
						event.setFinishedDays(content.getInt("finished_days"));
					if(!content.isNull("challenge_id"))
						event.setChallengeId(content.getInt("challenge_id"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return event;
	}
	
	/**
	 * get rid
	 * @return String
	 */
	public String getRid() {
		return rid;
	}
	
	/**
	 * set rid
	 * @param rid String
	 */
	public void setRid(String rid) {
		this.rid = rid;
	}
	
	/**
	 * get distance
	 * @return int
	 */
	public int getDistance() {
		return distance;
	}
	
	/**
	 * set distance
	 * @param distance int
	 */
	public void setDistance(int distance) {
		this.distance = distance;
	}
	
	/**
	 * get duration
	 * @return int
	 */
	public int getDuration() {
		return duration;
	}
	
	/**
	 * set duration
	 * @param duration int
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	/**
	 * get eventNum
	 * @return String
	 */
	public String getEventNum() {
		return eventNum;
	}
	
	/**
	 * set eventNum
	 * @param eventNum String
	 */
	public void setEventNum(String eventNum) {
		this.eventNum = eventNum;
	}
	
	/**
	 * get year
	 * @return int
	 */
	public int getYear() {
		return year;
	}
	
	/**
	 * set year
	 * @param year int
	 */
	public void setYear(int year) {
		this.year = year;
	}
	
	/**
	 * get month
	 * @return int
	 */
	public int getMonth() {
		return month;
	}
	
	/**
	 * set month
	 * @param month int
	 */
	public void setMonth(int month) {
		this.month = month;
	}
	
	/**
	 * get distanceAchieve
	 * @return int
	 */
	public int getDistanceAchieve() {
		return distanceAchieve;
	}
	
	/**
	 * set distanceAchieve
	 * @param distanceAchieve int
	 */
	public void setDistanceAchieve(int distanceAchieve) {
		this.distanceAchieve = distanceAchieve;
	}
	
	/**
	 * get completeType
	 * @return int
	 */
	public int getCompleteType() {
		return completeType;
	}
	
	/**
	 * set completeType
	 * @param completeType int
	 */
	public void setCompleteType(int completeType) {
		this.completeType = completeType;
	}
	
	/**
	 * get ageCategory
	 * @return int
	 */
	public int getAgeCategory() {
		return ageCategory;
	}
	
	/**
	 * set ageCategory
	 * @param ageCategory int
	 */
	public void setAgeCategory(int ageCategory) {
		this.ageCategory = ageCategory;
	}
	
	/**
	 * get categoryRank
	 * @return int
	 */
	public int getCategoryRank() {
		return categoryRank;
	}
	
	/**
	 * set categoryRank
	 * @param categoryRank int
	 */
	public void setCategoryRank(int categoryRank) {
		this.categoryRank = categoryRank;
	}
	
	/**
	 * get myCategoryRank
	 * @return int
	 */
	public int getMyCategoryRank() {
		return myCategoryRank;
	}
	
	/**
	 * set myCategoryRank
	 * @param myCategoryRank int
	 */
	public void setMyCategoryRank(int myCategoryRank) {
		this.myCategoryRank = myCategoryRank;
	}
	
	/**
	 * get consecutiveDays
	 * @return int
	 */
	public int getConsecutiveDays() {
		return consecutiveDays;
	}
	
	/**
	 * set consecutiveDays
	 * @param consecutiveDays int
	 */
	public void setConsecutiveDays(int consecutiveDays) {
		this.consecutiveDays = consecutiveDays;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(rid);
		parcel.writeInt(distance);
		parcel.writeInt(duration);
		parcel.writeString(eventNum);
		parcel.writeInt(year);
		parcel.writeInt(month);
		parcel.writeInt(distanceAchieve);
		parcel.writeInt(completeType);
		parcel.writeInt(ageCategory);
		parcel.writeInt(categoryRank);
		parcel.writeInt(myCategoryRank);
		parcel.writeInt(consecutiveDays);
		parcel.writeInt(challengeId);
		parcel.writeInt(finishedDays);
		parcel.writeString(challengeName);
		parcel.writeString(displayMessage);
		parcel.writeString(cmdApp);
	}
	
	/**
	 * Restores an event through its setters, reading at each position the same type that
	 * writeToParcel wrote there.
	 */
	public static final Parcelable.Creator<PopupEvent> CREATOR
    = new Parcelable.Creator<PopupEvent>() {
		public PopupEvent createFromParcel(Parcel in) {
			PopupEvent obj = new PopupEvent();
			obj.setRid(in.readString());
			obj.setDistance(in.readInt());
			obj.setDuration(in.readInt());
			obj.setEventNum(in.readString());
			obj.setYear(in.readInt());
			obj.setMonth(in.readInt());
			obj.setDistanceAchieve(in.readInt());
			obj.setCompleteType(in.readInt());
			obj.setAgeCategory(in.readInt());
			obj.setCategoryRank(in.readInt());
			obj.setMyCategoryRank(in.readInt());
			obj.setConsecutiveDays(in.readInt());
			obj.setChallengeId(in.readInt());
			obj.setFinishedDays(in.readInt());
			obj.setChallengeName(in.readString());
			obj.setDisplayMessage(in.readString());
			obj.setCmdApp(in.readString());
			
			return obj;
		}
		
		// Returns an array of the given size holding only nulls, as the Parcelable.Creator
		// contract asks.
		public PopupEvent[] newArray(int size) {
			return new PopupEvent[size];
		}
	};
}
