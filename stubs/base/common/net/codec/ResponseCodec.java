/* Stand-in for ResponseCodec (origin not served): unwraps the backend's JSON envelope
 * {"status":0,"data":...}. decode gives the data node as text ("" when it is no object or array);
 * status 1 with an object data is an error, thrown with the server's message as reason. */
package base.common.net.codec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseCodec {
    public static class DecodeException extends Exception {
        public final String reason;

        public DecodeException(String reason) {
            super(reason);
            this.reason = reason;
        }
    }

    public static String decode(String body) throws JSONException, DecodeException {
        JSONObject envelope = new JSONObject(body);
        Object data = envelope.opt("data");
        if (envelope.optInt("status") == 1 && data instanceof JSONObject) {
            JSONObject error = (JSONObject) data;
            String reason = error.optString("error_msg", error.optString("errlog", error.optString("err_msg")));
            throw new DecodeException(reason);
        }
        return data instanceof JSONObject || data instanceof JSONArray ? data.toString() : "";
    }
}
