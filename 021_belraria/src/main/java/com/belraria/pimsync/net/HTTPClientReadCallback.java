package com.belraria.pimsync.net;

/**
 * Progress callback of HTTPClient reads: state 1 while reading (bytes of this call, total so far),
 * 2 when the body is complete, 3 when the read failed.
 */
public interface HTTPClientReadCallback {
    /**
     * totalBytes already includes bytesThisCall.
     */
    void notify(int state, int bytesThisCall, int totalBytes);
}
