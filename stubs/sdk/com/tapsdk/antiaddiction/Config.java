package com.tapsdk.antiaddiction;

/** Stand-in for TapTap's anti-addiction SDK (not served): the kit's settings. */
public class Config {
    public static class Builder {
        public Builder withClientId(String clientId) {
            return this;
        }

        public Builder showSwitchAccount(boolean show) {
            return this;
        }

        public Config build() {
            return new Config();
        }
    }
}
