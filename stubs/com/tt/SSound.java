/* Stand-in for the SingSound speech-scoring SDK's scoring core, com.tt.SSound (native, over JNI,
 * in the SDK), written in Java. It scores the audio it is fed against the reference text of the
 * start config's request. It has no recogniser; its scores are an acoustic estimate:
 *  1. The PCM (16-bit mono at the start config's audio.sampleRate) is cut into 20 ms frames, each
 *     taken as its RMS level in dBFS. The noise floor is the 10th-percentile level; a frame is
 *     voiced when it is 12 dB over the floor and over -45 dBFS.
 *  2. Syllable nuclei are the peaks of the level smoothed over 60 ms, with 4 dB of hysteresis: a
 *     peak ends when the level falls 4 dB under it or out of voice, and the next one starts 4 dB
 *     over the dip in between. Each has a clarity: its height over the floor, 10..35 dB as 0..1.
 *  3. The reference text (or, as a JSON array, each of several answers: the best counts) gives
 *     the words and E expected syllables: vowel groups per Latin-script word (less a silent final
 *     e), one per Han character. D nuclei were heard.
 *  4. integrity = 100 min(D,E)/E; pronunciation = 100 x mean clarity; fluency = 100 x rate factor
 *     (1 for 2.5..6.5 syllables per second of speech span, falling off outside) x (1 - the pause
 *     share of that span over 20 %) - 10 per pause of 500 ms or more;
 *     overall = min(D,E)/max(D,E) x (0.4 pronunciation + 0.3 fluency + 0.3 integrity).
 *     Per word, the n-th nucleus stands for the n-th expected syllable: a word scores 100 x the
 *     clarity of its syllables heard, summed, over its syllable count.
 *  Silence scores 0; a short or halting reading loses integrity, fluency and the count match; a
 *  reading of a text of another length loses the count match. A wrong text of the same length
 *  can't be told from the right one.
 * The result (errId 0) carries recordId, tokenId, params.request (with its request_id), audioUrl
 * (the audio fed, kept as a WAV file in the cache) and result {overall, fluency, integrity,
 * pronunciation, duration, details [{text, score}]}. A blank text is refused with "TEXT EMPTY",
 * one with no word "TEXT VOC", one over 1500 characters "TEXT TOO LONG".
 */
package com.tt;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSound {
    public static final int SSOUND_MESSAGE_TYPE_JSON = 1;
    private static final int MAX_TEXT_LENGTH = 1500;
    private static final Pattern WORD = Pattern.compile("\\p{IsHan}|[\\p{IsLatin}']+");
    private static final Pattern VOWELS = Pattern.compile("[aeiouy]+");
    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Map<Long, Core> cores = new ConcurrentHashMap<>();

    public interface ssound_callback {
        int run(byte[] context, int type, byte[] data, int length);
    }

    private static class Core {
        JSONObject request;
        int sampleRate;
        ssound_callback callback;
        byte[] id;
        String recordId;
        File dir;
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    }

    public static long ssound_new(String cfg, Context context) {
        try {
            JSONObject init = new JSONObject(cfg);
            if (!init.has("appKey") || !init.has("secretKey")) return 0;
            long handle = lastHandle.incrementAndGet();
            cores.put(handle, new Core());
            return handle;
        } catch (JSONException e) {
            return 0;
        }
    }

    public static int ssound_start(long handle, String cfg, byte[] id, ssound_callback callback, Context context) {
        Core core = cores.get(handle);
        if (core == null) return -1;
        synchronized (core) {
            try {
                JSONObject start = new JSONObject(cfg);
                JSONObject audio = start.optJSONObject("audio");
                core.request = start.optJSONObject("request");
                core.sampleRate = audio == null ? 16000 : audio.optInt("sampleRate", 16000);
                core.callback = callback;
                core.id = id;
                core.dir = new File(context.getCacheDir(), "ssound");
                core.recordId = UUID.randomUUID().toString().replace("-", "");
                byte[] recordId = core.recordId.getBytes(StandardCharsets.UTF_8);
                System.arraycopy(recordId, 0, id, 0, Math.min(id.length, recordId.length));
                core.audio.reset();
                List<String> texts = texts(core.request);
                int errId = texts.isEmpty() ? 41001 : 0;
                for (String text : texts) {
                    if (text.length() > MAX_TEXT_LENGTH) errId = 41003;
                    else if (words(text).isEmpty()) errId = Math.max(errId, 41002);
                }
                if (errId == 0) return 0;
                deliver(core, message(core, errId, errId == 41001 ? "TEXT EMPTY" : errId == 41002 ? "TEXT VOC" : "TEXT TOO LONG"));
                core.callback = null;
                return -1;
            } catch (JSONException e) {
                return -1;
            }
        }
    }

    public static int ssound_feed(long handle, byte[] data, int length) {
        Core core = cores.get(handle);
        if (core == null || core.callback == null) return -1;
        synchronized (core) {
            core.audio.write(data, 0, length);
        }
        return 0;
    }

    public static int ssound_stop(long handle) {
        Core core = cores.get(handle);
        if (core == null || core.callback == null) return -1;
        synchronized (core) {
            try {
                byte[] pcm = core.audio.toByteArray();
                JSONObject message = message(core, 0, "")
                        .put("audioUrl", save(core, pcm))
                        .put("result", evaluate(pcm, core.sampleRate, texts(core.request)));
                deliver(core, message);
            } catch (JSONException e) {
                deliver(core, message(core, 41100, "RESULT ERR " + e.getMessage()));
            } finally {
                core.callback = null;
            }
        }
        return 0;
    }

    public static int ssound_cancel(long handle) {
        Core core = cores.get(handle);
        if (core == null) return -1;
        synchronized (core) {
            core.callback = null;
            core.audio.reset();
        }
        return 0;
    }

    public static int ssound_delete(long handle) {
        return cores.remove(handle) == null ? -1 : 0;
    }

    public static int ssound_log(long handle, String text) {
        Log.i("SSound", handle + ": " + text);
        return 0;
    }

    private static JSONObject message(Core core, int errId, String error) {
        try {
            return new JSONObject().put("errId", errId).put("error", error)
                    .put("recordId", core.recordId).put("tokenId", core.recordId)
                    .put("params", new JSONObject().put("request", core.request));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void deliver(Core core, JSONObject message) {
        byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
        core.callback.run(core.id, SSOUND_MESSAGE_TYPE_JSON, data, data.length);
    }

    private static List<String> texts(JSONObject request) {
        List<String> texts = new ArrayList<>();
        Object refText = request == null ? null : request.opt("refText");
        JSONArray array = refText instanceof JSONArray ? (JSONArray) refText : new JSONArray().put(refText == null ? "" : refText);
        for (int i = 0; i < array.length(); i++) {
            String text = array.optString(i).trim();
            if (!text.isEmpty()) texts.add(text);
        }
        return texts;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (Matcher matcher = WORD.matcher(text); matcher.find(); ) words.add(matcher.group());
        return words;
    }

    private static int syllables(String word) {
        String lower = word.toLowerCase();
        int groups = 0;
        for (Matcher matcher = VOWELS.matcher(lower); matcher.find(); ) groups++;
        if (groups > 1 && lower.endsWith("e") && !lower.endsWith("le")) groups--;
        return Math.max(1, groups);
    }

    private static int percent(double share) {
        return (int) Math.round(100 * Math.max(0, Math.min(1, share)));
    }

    private static JSONObject evaluate(byte[] pcm, int sampleRate, List<String> texts) throws JSONException {
        int hop = sampleRate / 50, frames = pcm.length / 2 / hop;
        double[] level = new double[frames], smooth = new double[frames];
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int i = f * hop * 2; i < (f + 1) * hop * 2; i += 2) {
                double sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                sum += sample * sample;
            }
            level[f] = Math.max(-90, 10 * Math.log10(sum / hop / (32768.0 * 32768.0) + 1e-12));
        }
        for (int f = 0; f < frames; f++) {
            int from = Math.max(0, f - 1), to = Math.min(frames - 1, f + 1);
            for (int i = from; i <= to; i++) smooth[f] += level[i] / (to - from + 1);
        }
        double[] sorted = level.clone();
        Arrays.sort(sorted);
        double floor = frames == 0 ? -90 : sorted[frames / 10], gate = Math.max(floor + 12, -45);

        List<Double> clarity = new ArrayList<>();
        boolean inPeak = false;
        double peak = 0, dip = floor, claritySum = 0;
        int first = -1, last = -1, voiced = 0, gap = 0, pauses = 0;
        for (int f = 0; f <= frames; f++) {
            double value = f < frames ? smooth[f] : -90;
            if (inPeak) peak = Math.max(peak, value);
            if (inPeak && (value < peak - 4 || value < gate)) {
                clarity.add(Math.max(0, Math.min(1, (peak - Math.max(floor, -70) - 10) / 25)));
                claritySum += clarity.get(clarity.size() - 1);
                inPeak = false;
                dip = value;
            } else if (!inPeak) {
                dip = Math.min(dip, value);
                if (value >= gate && value >= dip + 4) {
                    inPeak = true;
                    peak = value;
                }
            }
            if (f == frames) break;
            if (level[f] < gate) {
                gap++;
                continue;
            }
            if (first >= 0 && gap >= 25) pauses++;
            if (first < 0) first = f;
            last = f;
            voiced++;
            gap = 0;
        }
        int heard = clarity.size(), span = first < 0 ? 0 : last - first + 1;
        double rate = span == 0 ? 0 : heard / (span * 0.02);
        double rateFactor = rate < 2.5 ? rate / 2.5 : rate > 6.5 ? 6.5 / rate : 1;
        double pauseShare = span == 0 ? 1 : 1 - (double) voiced / span;
        int fluency = percent(rateFactor * (1 - Math.max(0, pauseShare - 0.2)) - 0.1 * pauses);
        int pronunciation = percent(heard == 0 ? 0 : claritySum / heard);

        JSONObject best = null;
        for (String text : texts) {
            List<String> words = words(text);
            int expected = 0;
            for (String word : words) expected += syllables(word);
            int integrity = percent((double) Math.min(heard, expected) / expected);
            double match = (double) Math.min(heard, expected) / Math.max(heard, expected);
            int overall = percent(match * (0.4 * pronunciation + 0.3 * fluency + 0.3 * integrity) / 100);
            if (best != null && best.getInt("overall") >= overall) continue;
            JSONArray details = new JSONArray();
            int syllable = 0;
            for (String word : words) {
                int count = syllables(word);
                double sum = 0;
                for (int s = syllable; s < Math.min(syllable + count, heard); s++) sum += clarity.get(s);
                details.put(new JSONObject().put("text", word).put("score", percent(sum / count)));
                syllable += count;
            }
            best = new JSONObject().put("overall", overall).put("fluency", fluency).put("integrity", integrity)
                    .put("pronunciation", pronunciation).put("duration", frames * 0.02).put("details", details);
        }
        return best;
    }

    private static String save(Core core, byte[] pcm) {
        File file = new File(core.dir, core.recordId + ".wav");
        core.dir.mkdirs();
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(core.sampleRate).putInt(core.sampleRate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(pcm);
            return file.getPath();
        } catch (IOException e) {
            Log.w("SSound", "audio not kept: " + e);
            return "";
        }
    }
}
