package com.tapsdk.antiaddiction;

/** Stand-in for TapTap's anti-addiction SDK (not served): the kit's settings. */
public class Config {
    public final String clientId;
    public final boolean showSwitchAccount;

    private Config(Builder builder) {
        clientId = builder.clientId;
        showSwitchAccount = builder.showSwitchAccount;
    }

    public static class Builder {
        private String clientId;
        private boolean showSwitchAccount;

        public Builder withClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder showSwitchAccount(boolean show) {
            this.showSwitchAccount = show;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
