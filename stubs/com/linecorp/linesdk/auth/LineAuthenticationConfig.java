/*
 * Part of the stand-in for the sign-in SDK (it needs its servers and app): the channel that a
 * login is for.
 */
package com.linecorp.linesdk.auth;

public class LineAuthenticationConfig {
    private final String channelId;

    private LineAuthenticationConfig(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    public static class Builder {
        private final String channelId;

        public Builder(String channelId) {
            this.channelId = channelId;
        }

        public LineAuthenticationConfig build() {
            return new LineAuthenticationConfig(channelId);
        }
    }
}
