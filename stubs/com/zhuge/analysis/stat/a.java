/* Stand-in for the Zhuge analytics SDK's (not served) start-up settings, under the short names the
 * app calls: a = settings, a.a_2 = their builder (a = app key, b = channel, a() = build). */
package com.zhuge.analysis.stat;

public class a {
    final String appKey;
    final String channel;

    private a(String appKey, String channel) {
        this.appKey = appKey;
        this.channel = channel;
    }

    public static class a_2 {
        private String appKey;
        private String channel;

        public a_2 a(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public a_2 b(String channel) {
            this.channel = channel;
            return this;
        }

        public com.zhuge.analysis.stat.a a() {
            return new com.zhuge.analysis.stat.a(appKey, channel);
        }
    }
}
