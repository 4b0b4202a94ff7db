/* Stand-in for the altemex oral-eval SDK (com.altemex.edu.oraleval.sdk.sep15.utils): the audio
 * chunks of the running session, in order, for the handlers that send them. */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Store {
    public static final Store instance = new Store();
    public final Chunks opus = new Chunks();

    public enum Consumer {
        onlineHttp
    }

    public static class Chunks {
        private final List<byte[]> chunks = new CopyOnWriteArrayList<>();

        public int size() {
            return chunks.size();
        }

        public byte[] get(int index, Consumer consumer) {
            return chunks.get(index);
        }

        public void add(byte[] chunk) {
            chunks.add(chunk);
        }
    }
}
