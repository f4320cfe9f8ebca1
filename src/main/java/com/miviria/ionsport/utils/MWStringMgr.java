/*
 * Reads a fixed set of localized strings from resources once, at construction, and serves them
 * from a map keyed by resource id. Callers that hold this object get the text in the configuration
 * the Context had when it was built; later locale changes are not picked up.
 */
package com.miviria.ionsport.utils;

import android.content.Context;

import com.miviria.ionsport.R;

import java.util.HashMap;

public class MWStringMgr {
    /**
     * Keys are R.string ids and values are the resolved text, filled only by init.
     */
    private HashMap<Integer, String> _str_map;
    private Context _ctx;
    /**
     * The Context must already have usable resources, because init runs immediately and reads
     * every listed string.
     */
    public MWStringMgr(Context ctx) {
        _ctx = ctx;
        init();
    }

    /**
     * Map lookups return null, not an empty string, for ids that init did not add. For example,
     * asking for any R.string id missing from the list below returns null. The empty string comes
     * back only when the map itself is null.
     */
    public String getString(int res){
        if(_str_map != null){
            return _str_map.get(res);
        }
        return "";
    }

    /**
     * Allocates a new map, replacing any earlier one, and resolves each id through getResources.
     * To make a new string available through getString, add its own put line here; listing an id
     * twice just overwrites the same entry with the same text.
     */
    void init(){
        _str_map = new HashMap<>();
        _str_map.put(R.string.km, _ctx.getResources().getString(R.string.km));
        _str_map.put(R.string.mi, _ctx.getResources().getString(R.string.mi));
        _str_map.put(R.string.dist, _ctx.getResources().getString(R.string.dist));
        _str_map.put(R.string.pace, _ctx.getResources().getString(R.string.pace));
        _str_map.put(R.string.slope, _ctx.getResources().getString(R.string.slope));
        _str_map.put(R.string.accumulate_time, _ctx.getResources().getString(R.string.accumulate_time));
        _str_map.put(R.string.month, _ctx.getResources().getString(R.string.month));
        _str_map.put(R.string.place, _ctx.getResources().getString(R.string.place));
        _str_map.put(R.string.weather, _ctx.getResources().getString(R.string.weather));
        _str_map.put(R.string.calorie, _ctx.getResources().getString(R.string.calorie));
        _str_map.put(R.string.total_steps, _ctx.getResources().getString(R.string.total_steps));
        _str_map.put(R.string.SPM, _ctx.getResources().getString(R.string.SPM));
        _str_map.put(R.string.stride, _ctx.getResources().getString(R.string.stride));
        _str_map.put(R.string.temperature, _ctx.getResources().getString(R.string.temperature));
        _str_map.put(R.string.humidity, _ctx.getResources().getString(R.string.humidity));
        _str_map.put(R.string.total_dist, _ctx.getResources().getString(R.string.total_dist));
        _str_map.put(R.string.say_like, _ctx.getResources().getString(R.string.say_like));
        _str_map.put(R.string.hr, _ctx.getResources().getString(R.string.hr));
        _str_map.put(R.string.speed, _ctx.getResources().getString(R.string.speed));
        _str_map.put(R.string.people, _ctx.getResources().getString(R.string.people));
        _str_map.put(R.string.view_comments, _ctx.getResources().getString(R.string.view_comments));
        _str_map.put(R.string.upload, _ctx.getResources().getString(R.string.upload));
        _str_map.put(R.string.manual_upload, _ctx.getResources().getString(R.string.manual_upload));
        _str_map.put(R.string.years_ago, _ctx.getResources().getString(R.string.years_ago));
        _str_map.put(R.string.months_ago, _ctx.getResources().getString(R.string.months_ago));
        _str_map.put(R.string.days_ago, _ctx.getResources().getString(R.string.days_ago));
        _str_map.put(R.string.hours_ago, _ctx.getResources().getString(R.string.hours_ago));
        _str_map.put(R.string.minutes_ago, _ctx.getResources().getString(R.string.minutes_ago));
        _str_map.put(R.string.seconds_ago, _ctx.getResources().getString(R.string.seconds_ago));
        _str_map.put(R.string.follower, _ctx.getResources().getString(R.string.follower));
        _str_map.put(R.string.follow, _ctx.getResources().getString(R.string.follow));
        _str_map.put(R.string.unfollow, _ctx.getResources().getString(R.string.unfollow));
        _str_map.put(R.string.and, _ctx.getResources().getString(R.string.and));
        _str_map.put(R.string.notify_msg_format, _ctx.getResources().getString(R.string.notify_msg_format));
        _str_map.put(R.string.notify_person_msg_format, _ctx.getResources().getString(R.string.notify_person_msg_format));
        _str_map.put(R.string.event_signup, _ctx.getResources().getString(R.string.event_signup));
        _str_map.put(R.string.event_signup_closed, _ctx.getResources().getString(R.string.event_signup_closed));
        _str_map.put(R.string.share, _ctx.getResources().getString(R.string.share));
        _str_map.put(R.string.share_fb, _ctx.getResources().getString(R.string.share_fb));
        _str_map.put(R.string.user_shoes, _ctx.getResources().getString(R.string.user_shoes));
        _str_map.put(R.string.ok, _ctx.getResources().getString(R.string.ok));
        _str_map.put(R.string.total, _ctx.getResources().getString(R.string.total));
        _str_map.put(R.string.pairs, _ctx.getResources().getString(R.string.pairs));
        _str_map.put(R.string.times, _ctx.getResources().getString(R.string.times));
        _str_map.put(R.string.year, _ctx.getResources().getString(R.string.year));
        _str_map.put(R.string.personal_daily, _ctx.getResources().getString(R.string.personal_daily));
        _str_map.put(R.string.friend_ranking_txt, _ctx.getResources().getString(R.string.friend_ranking_txt));
        _str_map.put(R.string.date, _ctx.getResources().getString(R.string.date));
    }
}
