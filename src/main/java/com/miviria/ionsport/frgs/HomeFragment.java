/*
 * Wraps the Personal holder, which pairs a person's id, name and isPersonal flag with an optional
 * UserProfile.
 */
package com.miviria.ionsport.frgs;

import com.miviria.ionsport.datas.UserProfile;

/**
 * Holds Personal, the person whose pages another screen opens.
 */
public class HomeFragment {
    public static class Personal {
        long _personal_id;
        String _personal_name;
        boolean _is_personal;
        /**
         * The constructor leaves this null, so readers must expect no profile.
         */
        UserProfile _user_profile;

        public Personal(long id, String name, boolean isPersonal) {
            _personal_id = id;
            _personal_name = name;
            _is_personal = isPersonal;
        }
    }
}
