/* Stand-in for the SingSound speech-scoring SDK (com.core): the answer of the scoring-host lookup. */
package com.core;

public interface DnsCallback {
    void onDnsSuccess(String host);

    void onDnsFail();
}
