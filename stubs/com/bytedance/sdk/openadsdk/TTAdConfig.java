// Stand-in for the ad SDK's configuration (TTAdConfig and its Builder). Only the app id is read
// here; the name, debug and mediation switches have no ad network to act on.
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
    final String appId;

    private TTAdConfig(String appId) {
        this.appId = appId;
    }

    public static class Builder {
        private String appId;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * Ignored here, as are debug and useMediation; the ad SDK's builder keeps them.
         */
        public Builder appName(String appName) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder useMediation(boolean useMediation) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(appId);
        }
    }
}
