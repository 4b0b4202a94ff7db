/* Stand-in for the SingSound speech-scoring SDK (com.xs.callback): receives each result or error. */
package com.xs.callback;

import com.constraint.ResultBody;

public interface ResultCallback {
    void onResult(ResultBody body);
}
