/* Stand-in for the SingSound speech-scoring SDK (com.constraint): a result or error as the engine
 * hands it to a ResultCallback. */
package com.constraint;

public class ResultBody {
    private String tokenId, applicationId, recordId, error, requestId, rawResult;
    private int errId;

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public int getErrId() {
        return errId;
    }

    public void setErrId(int errId) {
        this.errId = errId;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setRawResult(String rawResult) {
        this.rawResult = rawResult;
    }
}
