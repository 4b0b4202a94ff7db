/* Stand-in for the SingSound speech-scoring SDK (com.xs.dns): looks up the scoring host. The
 * stand-in core (com.tt.SSound) scores on the device, so its host is this one: serverHosts[0] is
 * resolved with the system resolver on a thread, and the listener gets the address or the failure. */
package com.xs.dns;

import android.content.Context;

import com.core.DnsCallback;

import java.net.InetAddress;

public class HttpDnsResolver {
    public static String[] serverHosts = {"localhost", "localhost", "localhost", "localhost", "localhost",
            "localhost", "trial.localhost"};
    private volatile DnsCallback listener;
    private volatile boolean stopped;

    public HttpDnsResolver(Context context, String appKey, String accountId) {
    }

    public void setListener(DnsCallback listener) {
        this.listener = listener;
    }

    public void start() {
        stopped = false;
        new Thread("HttpDnsResolver") {
            @Override
            public void run() {
                String address = null;
                try {
                    address = InetAddress.getByName(serverHosts[0]).getHostAddress();
                } catch (Exception ignored) {
                }
                DnsCallback callback = listener;
                if (stopped || callback == null) return;
                if (address != null) callback.onDnsSuccess(address);
                else callback.onDnsFail();
            }
        }.start();
    }

    public void stop() {
        stopped = true;
    }
}
