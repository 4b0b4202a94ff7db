/*
 * Provides JSON helpers: one merges one org.json object into another, one re-indents a JSON string
 * with tabs in a single character scan, and one converts milliseconds to seconds. formatJson keeps
 * its quote state and depth in local variables and leaves the tabs to appendIndent, so calls share
 * no state.
 */
package com.lanvifen.autotrack.util

import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

private val dateFormat: SimpleDateFormat by lazy { SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA) }

/**
 * 合并Json对象：isObject 为 true 时逐个拷贝 source 的字段到 dest，否则整体放入 dest 的 "properties"
 */
fun mergeJson(source: JSONObject, dest: JSONObject, isObject: Boolean) {
    try {
        if (isObject) {
            // Keys are copied one by one with source.get, so a key already in dest is overwritten.
            // If a put throws, the keys copied before it stay in dest.
            val it = source.keys()
            while (it.hasNext()) {
                it.next().let { dest.put(it, source.get(it)) }
            }
        } else {
            dest.put("properties", source)
        }

    } catch (e: JSONException) {
        e.printStackTrace()
    }
}

/**
 * Outside string literals, a newline and tabs are added after each opening bracket and comma and
 * before each closing bracket. Other characters, including any whitespace already there, are
 * copied unchanged. Example: {"a":1,"b":[2]} becomes the lines {, \t"a":1, \t"b":[, \t\t2, \t] and
 * }. Null or empty input returns "".
 */
fun formatJson(json: String?): String {

    try {

        if (json == null || json.isEmpty()) {
            return ""
        }

        val result = StringBuilder()

        var index = 0
        val length = json.length

        var last: Char

        var isQuote = false

        for (i in 0 until length) {

            val current = json[i]

            when (current) {

                '{', '[' -> {
                    result.append(current)
                    if (!isQuote) {
                        result.append('\n')
                        appendIndent(result, ++index)
                    }
                }

                '}', ']' -> {
                    if (!isQuote) {
                        result.append('\n')
                        appendIndent(result, --index)
                    }
                    result.append(current)
                }

                '"' -> {
                    last = if (i > 0)
                        json[i - 1]
                    else
                        0.toChar()

                    // A quote preceded by an odd number of backslashes is escaped and does not
                    // open or close a string.
                    var slashes = 0
                    // For input ending in two backslashes and a quote, slashes is 2, which is
                    // even, so the quote still toggles isQuote.
                    while (i - slashes > 0 && json[i - 1 - slashes] == '\\') slashes++
                    if (last != '\\' || slashes % 2 == 0)
                        isQuote = !isQuote

                    result.append(current)
                }

                ',' -> {
                    result.append(current)
                    last = if (i > 0)
                        json[i - 1]
                    else
                        0.toChar()

                    if (last != '\\' && !isQuote) {
                        result.append('\n')
                        appendIndent(result, index)
                    }
                }

                else -> result.append(current)
            }
        }

        return result.toString()

    } catch (e: Exception) {
        e.printStackTrace()
        return ""
    }
}

/**
 * Surplus closing brackets can make the indent negative; 0 until a negative number is an empty
 * range, so nothing is appended.
 */
private fun appendIndent(sb: StringBuilder, indent: Int) {
    try {
        for (i in 0 until indent) {
            sb.append('\t')
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

}

fun millisToSeconds(millis: Long): Double {
    // Example: 1500 gives 1.5.
    return millis.toDouble() / 1000.0
}
