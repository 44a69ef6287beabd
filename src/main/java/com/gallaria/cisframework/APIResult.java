/*
 * A plain result holder that the protocol classes serialize with Gson into messages for the
 * engine; the static factories set success, error and data together so callers never fill the
 * fields by hand.
 */
package com.gallaria.cisframework;

/** The outcome of a request: success, or an error, with its data either way. */
public class APIResult<T> {
    public boolean success;
    public APIError error;
    public T data;

    public static <T> APIResult<T> Success() {
        return Success(null);
    }

    public static <T> APIResult<T> Success(T data) {
        APIResult<T> result = new APIResult<>();
        result.success = true;
        result.data = data;
        return result;
    }

    /**
     * Error overloads without data leave it null, and those taking a code and msg wrap them in a
     * new APIError with sub-code 0 unless one is given.
     */
    public static <T> APIResult<T> Error(APIError error) {
        return Error(error, null);
    }

    public static <T> APIResult<T> Error(APIError error, T data) {
        APIResult<T> result = new APIResult<>();
        result.success = false;
        result.error = error;
        result.data = data;
        return result;
    }

    public static <T> APIResult<T> Error(long code, String msg) {
        return Error(APIError.create(code, msg, 0), null);
    }

    public static <T> APIResult<T> Error(long code, String msg, long subCode) {
        return Error(APIError.create(code, msg, subCode), null);
    }

    public static <T> APIResult<T> Error(long code, String msg, long subCode, T data) {
        return Error(APIError.create(code, msg, subCode), data);
    }
}
