/*
 * Names every screen with a FragID and turns an id plus one untyped argument into a new fragment.
 * getName takes the tag from the enum constant's name. getFragment switches over the ids and casts
 * the argument to the type each screen's factory expects. A caller has to pass an argument of that
 * type, or the cast throws ClassCastException; screens that take no argument ignore it.
 */
package com.miviria.ionsport.frgs.utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miviria.ionsport.datas.ChallengeInfo;
import com.miviria.ionsport.datas.MyMessageChannel;
import com.miviria.ionsport.datas.VRSettingConfig;
import com.miviria.ionsport.frgs.ChallengeFragment;
import com.miviria.ionsport.frgs.FriendSearchFragment;
import com.miviria.ionsport.frgs.GPSWatchFragmentNew;
import com.miviria.ionsport.frgs.HomeFragment;
import com.miviria.ionsport.frgs.MallFragment;
import com.miviria.ionsport.frgs.MallGroupListFragment;
import com.miviria.ionsport.frgs.MallOrderDetailFragment;
import com.miviria.ionsport.frgs.MallOrderFragment;
import com.miviria.ionsport.frgs.MessageFragment;
import com.miviria.ionsport.frgs.MoreOptionFragmentNew;
import com.miviria.ionsport.frgs.MyCouponsFragment;
import com.miviria.ionsport.frgs.MyRaceListFragment;
import com.miviria.ionsport.frgs.NewSensorFragment;
import com.miviria.ionsport.frgs.RatingFragment;
import com.miviria.ionsport.frgs.RecordEditFragment;
import com.miviria.ionsport.frgs.ReturnOrderFragment;
import com.miviria.ionsport.frgs.SensorsFragment;
import com.miviria.ionsport.frgs.ShoeListFragment;
import com.miviria.ionsport.frgs.SportPreviewFragment;
import com.miviria.ionsport.frgs.SettingFragment;
import com.miviria.ionsport.frgs.TakePictureFragment;
import com.miviria.ionsport.frgs.UserTermFragment;
import com.miviria.ionsport.frgs.VRConnectFragment;
import com.miviria.ionsport.frgs.VRPageSettingFragment;
import com.miviria.ionsport.frgs.VRSettingFragment;
import com.miviria.ionsport.frgs.WallFragment;
import com.miviria.ionsport.frgs.WorkoutSetupFragmentNew;
import com.miviria.ionsport.frgs.WebViewFragment;

/**
 * One id per screen, and the one place that builds each screen from the argument its callers pass.
 */
public class FragUtils {
    /**
     * The order of constants has no effect in this class, because getName uses the constant's name
     * and getFragment switches on the constant itself. Renaming a constant changes the tag its
     * screen is shown under.
     */
    public enum FragID {
        MORE_OPTION_NEW,
        SETTING,
        USER_TERM,
        MY_COUPONS,
        MY_RACE_LIST,
        FRIEND_SEARCH,
        GPS_WATCH,
        CHALLENGE,
        MALL,
        MALL_ORDER,
        WEBVIEW,
        VR_CONNECT,
        VR_SETTING,
        WALL,
        SHOES,
        WORKOUT_SETUP,
        TEMP_SENSOR,
        NEW_SENSOR,
        SPORT_PREVIEW,
        RECORD_EDIT,
        RATING,
        CHAT_TAKE_PICTURE,
        VR_SETTING_PAGE,
        MW_MALL_GROUP_LIST,
        MALL_ORDER_DETAIL,
        RETURN_ORDER,
        MESSAGE_NEW
    }

    /**
     * The tag a screen is shown under.
     */
    public static String getName(FragID id) {
        // For example, FragID.WALL gives the tag WALL.
        return id.name();
    }

    /**
     * Returns null for an id that has no screen yet.
     */
    public static Fragment getFragment(FragID id, Object arg) {
        // Every FragID constant has a case below, so the final null is reached only for an id
        // without a case. A null id throws NullPointerException at the switch.
        switch (id) {
            case MORE_OPTION_NEW:
                return new MoreOptionFragmentNew();
            case SETTING:
                return new SettingFragment();
            case USER_TERM:
                return UserTermFragment.newInstance();
            case MY_COUPONS:
                return MyCouponsFragment.newInstance();
            case MY_RACE_LIST:
                return MyRaceListFragment.newInstance((HomeFragment.Personal) arg);
            case FRIEND_SEARCH:
                return FriendSearchFragment.newInstance();
            case TEMP_SENSOR:
                return SensorsFragment.newInstance();
            case NEW_SENSOR:
                return NewSensorFragment.newInstance((Integer) arg);
            case GPS_WATCH:
                return new GPSWatchFragmentNew();
            case CHALLENGE:
                return ChallengeFragment.newInstance((ChallengeInfo) arg);
            case MALL:
                return new MallFragment();
            case MW_MALL_GROUP_LIST:
                // The argument is passed on uncast, so its type is left to MallGroupListFragment.
                return MallGroupListFragment.newInstance(arg);
            case MALL_ORDER:
                return new MallOrderFragment();
            case MALL_ORDER_DETAIL:
                return MallOrderDetailFragment.newInstance((String) arg);
            case RETURN_ORDER:
                // The argument has to be a boxed Long; an Integer fails the cast even though it
                // holds a number. A null throws when newInstance unboxes it into the long field.
                return ReturnOrderFragment.newInstance((Long) arg);
            case MESSAGE_NEW:
                return MessageFragment.newInstance((MyMessageChannel) arg);
            case WEBVIEW:
                // The URL string goes straight to the WebView screen.
                return WebViewFragment.newInstance((String) arg);
            case WORKOUT_SETUP:
                return new WorkoutSetupFragmentNew();
            case SPORT_PREVIEW:
                return new SportPreviewFragment();
            case RECORD_EDIT:
                return new RecordEditFragment();
            case RATING: {
                // The bundle becomes the rating screen's arguments as it is, so the caller builds
                // its contents.
                Fragment rating = new RatingFragment();
                rating.setArguments((Bundle) arg);
                return rating;
            }
            case SHOES:
                return new ShoeListFragment();
            case WALL:
                return WallFragment.newInstance();
            case CHAT_TAKE_PICTURE:
                return new TakePictureFragment();
            case VR_CONNECT:
                return new VRConnectFragment();
            case VR_SETTING:
                // VRConnectFragment passes the config it built from the two arrays it received.
                return VRSettingFragment.newInstance((VRSettingConfig) arg);
            case VR_SETTING_PAGE:
                // The argument is a raw byte array, handed on unparsed.
                return VRPageSettingFragment.newInstance((byte[]) arg);
        }
        return null;
    }
}
