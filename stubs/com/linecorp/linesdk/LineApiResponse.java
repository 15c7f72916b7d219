/*
 * Part of the stand-in for the sign-in SDK (it needs its servers and app): the answer of a client
 * call, its data on success or an error message.
 */
package com.linecorp.linesdk;

public class LineApiResponse<R> {
    private final boolean success;
    private final R responseData;
    private final String errorMessage;

    private LineApiResponse(boolean success, R responseData, String errorMessage) {
        this.success = success;
        this.responseData = responseData;
        this.errorMessage = errorMessage;
    }

    public static <T> LineApiResponse<T> createAsSuccess(T responseData) {
        return new LineApiResponse<T>(true, responseData, null);
    }

    public static <T> LineApiResponse<T> createAsError(String errorMessage) {
        return new LineApiResponse<T>(false, null, errorMessage);
    }

    public boolean isSuccess() {
        return success;
    }

    public R getResponseData() {
        return responseData;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
