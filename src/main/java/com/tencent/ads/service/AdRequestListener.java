/*
 * Callback for an ad request, receiving either the response or an error code.
 */
package com.tencent.ads.service;

import com.tencent.ads.view.ErrorCode;

public interface AdRequestListener {
    void onResponse(AdResponse response);
    void onFailed(ErrorCode errorCode);
}
