/*
 * Stores the paired GPS watch's type and address in MwPref and maps watch name strings to icons,
 * groupings and labels. The int type codes and the display-name strings are separate vocabularies,
 * bridged only by getGPSTypeString.
 */
package com.miviria.ionsport.utils;

import android.text.TextUtils;

import com.miviria.ionsport.R;
import com.miviria.ionsport.utils.prefs.MwPref;

public class GPSWatchMgr {
    public static final int UNKNOWN_TYPE = 0;
    public static final int MYWATCH_TYPE = 1;
    public static final int MYWATCH_TYPE_CR5 = 2;

    public static final String MYWATCH_STR = "MyWatch";
    public static final String MYWATCH_V2 = "MW Watch";
    public static final String MYWATCH_V3 = "MWS Watch";
    public static final String MYWATCH_NEW = "MW2 Watch";
    public static final String MYWATCH_NEW3 = "MW3 Watch";
    public static final String CR5 = "CREST-CR5";

    MwPref _pref;

    public GPSWatchMgr(MwPref pref){
        _pref = pref;
    }

    /**
     * Matches the exact name; MW3 Watch, CREST-CR5, MyWatch and null all fall through to 0,
     * meaning no icon.
     */
    public int getWatchResId(String type) {
        if(TextUtils.equals(type, MYWATCH_V2)) {
            return R.drawable.ic_mw;
        } else if(TextUtils.equals(type, MYWATCH_V3)) {
            return R.drawable.ic_mws;
        } else if(TextUtils.equals(type, MYWATCH_NEW)) {
            return R.drawable.ic_mw2;
        } else {
            return 0;
        }
    }

    /**
     * With no MwPref this is a no-op. Setting UNKNOWN_TYPE leaves any earlier stored address
     * untouched.
     */
    public void setGPSWatch(int type, String address) {
        if(_pref == null) {
            return;
        }

        _pref.setGPSWatchType(type);
        if(type != UNKNOWN_TYPE) {
            _pref.setGPSWatchAddress(address);
        }
    }

    public int getGPSWatchType() {
        if(_pref != null) {
            return _pref.getGPSWatchType();
        }
        return UNKNOWN_TYPE;
    }

    public String getGPSWatchAddress() {
        if(_pref != null) {
            return _pref.getGPSWatchAddress();
        }
        return null;
    }

    /**
     * CR5 counts here alongside MW2 and MW3.
     */
    public boolean isMwWatch2Or3(String type) {
        return (TextUtils.equals(type, MYWATCH_NEW) ||
                TextUtils.equals(type, MYWATCH_NEW3) ||
                TextUtils.equals(type, CR5));
    }

    public int getGPSType(String type) {
        return MYWATCH_TYPE;
    }

    /**
     * For example, 2 gives "CREST-CR5"; 0 or any unlisted code gives "unknown device".
     */
    public String getGPSTypeString(int type) {
        switch(type){
            case MYWATCH_TYPE:
                return MYWATCH_STR;
            case MYWATCH_TYPE_CR5:
                return CR5;
        }
        return "unknown device";
    }
}
