/*
 * Unwraps a server response envelope. parseData parses the text as JSON, then throws
 * StatusOneException (code in intent, message in reason) when status is 1 and data is an object,
 * and otherwise returns the data node as JSON text.
 */
package com.lanvifen.plugins.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EkwCommonJsonParser {
    /**
     * 通信标准
     * {
     * "status": 1,
     * "data": {
     * "err_code": 1000,
     * "intend": 1001,
     * "intent": 1002,
     * "err_msg": 'xxx',
     * "errlog": dssadsad,
     * "error_msg": dssadsad
     * }
     * }
     * <p>
     * 先判断外层是否为1,然后读data节点，是否为null,不为null读对应的err_code,intend,intent,取大的错误码，读对应的err_msg/errlog/error_msg
     *
     * @throws JSONException
     * @throws StatusOneException
     */
    public static String parseData(String source) throws JSONException, StatusOneException {
        JSONObject jsonObject;
        // A leading byte-order mark would make JSONObject reject the text, so it is dropped first.
        if (source.startsWith("\uFEFF")) {
            source = source.substring(1);
        }
        try {
            jsonObject = new JSONObject(source);
        } catch (JSONException e) {
            // When the raw text is not valid JSON, tag-like fragments are deleted and the text is
            // parsed again; if that still fails, the JSONException goes to the caller.
            Pattern pattern = Pattern.compile("<(S*?)[^>]*>.*?|<.*? />");
            source = pattern.matcher(source).replaceAll("");
            jsonObject = new JSONObject(source);
        }
        JSONObject data = jsonObject.optJSONObject("data");
        int status = jsonObject.optInt("status");

        // Status 1 with an object data always ends in an exception, carrying the largest of
        // intent, intend and err_code, with missing keys read as 0. For example, intent 1000,
        // intend 1002 and err_code 1001 give 1002.
        if ((1 == status) && data != null) {
            int errCode = 0;
            String errMsg = "";
            if (data != null) {
                errCode = data.optInt("intent");
                int intend = data.optInt("intend");
                int errCodeErr = data.optInt("err_code");

                if (errCode <= intend) {
                    errCode = intend;
                }

                if (errCode <= errCodeErr) {
                    errCode = errCodeErr;
                }

                // The message is the first non-empty one of error_msg, errlog and err_msg; if all
                // are missing it is an empty string.
                errMsg = data.optString("error_msg");
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = data.optString("errlog");
                }
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = data.optString("err_msg");
                }

            }
            throw new StatusOneException(errCode, errMsg);
        } else if (data == null) {
            JSONArray dataArray = jsonObject.optJSONArray("data");
            source = dataArray != null ? dataArray.toString() : "";
        } else {
            source = data.toString();
        }
        return source;
    }

    public static class StatusOneException extends Exception {
        public int intent;
        public String reason;

        public StatusOneException(int errCode, String errMsg) {
            intent = errCode;
            reason = errMsg;
        }
    }

}
