package com.taptap.sdk;

/** Stand-in for TapTap's login SDK (not served): the logged-in player's profile; the current one is kept until logout. */
public class Profile {
    private static Profile s_current;

    private final String name;
    private final String unionid;

    Profile(String name, String unionid) {
        this.name = name;
        this.unionid = unionid;
    }

    public static Profile getCurrentProfile() {
        return s_current;
    }

    static void setCurrent(Profile profile) {
        s_current = profile;
    }

    public String getName() {
        return name;
    }

    public String getUnionid() {
        return unionid;
    }
}
