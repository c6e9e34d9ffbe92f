/*
 * Carries an ErrorCode out of the loading code as an unchecked exception, so a failure deep inside
 * can end the request without checked throws. It has no message of its own; the code fixed at
 * construction is its only detail.
 */
package com.tencent.ads.service;

import com.tencent.ads.view.ErrorCode;

/**
 * Thrown by AdLoad to end a request with an error; AdService hands its ErrorCode to the listener.
 */
public class AdException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public AdException(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
