/* Stand-in for the altemex oral-eval SDK (com.altemex.edu.oraleval.sdk.sep15.privprotocol): the
 * MP3 address of the audio a result names. */
package com.altemex.edu.oraleval.sdk.sep15.privprotocol;

public class Response {
    public static String toMp3Url(String url) {
        return url == null || url.endsWith(".mp3") ? url : url + ".mp3";
    }
}
