/*
 * Finishes the init handshake started in onServiceConnected. On success it marks the proxy ready,
 * wakes every request waiting on apiLock and resends a deferred resume or pause code. On failure
 * it wakes the waiters without marking the proxy ready, so they fail at once with 1010 instead of
 * at the 5 s timeout, and it shows a toast with the message.
 */
package com.nearme.game.sdk;

import android.widget.Toast;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.plugin.framework.LogUtils;

// 初始化请求的回调，唤醒等待初始化完成的请求
final class InitApiCallback implements ApiCallback {
    private static short[] ENCODED = {12667, 12668, 12667, 12646, 12594, 12660, 12659, 12667, 12670, 12663, 12662,
            12594, 12584, 12594, 17121, 17125, 17135, 17096, 17106, 17091, 17108, 17096, 17095, 17098, 16906, 16909,
            16906, 16919, 16963, 16912, 16918, 16896, 16896, 16902, 16912, 16912, 16973};
    final BaseSdkProxy proxy;

    InitApiCallback(BaseSdkProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public final void onSuccess(String resultMsg) {
        synchronized (proxy.apiLock) {
            proxy.apiReady = true;
            proxy.apiLock.notifyAll();
        }

        LogUtils.log(decode(14, 24, 17062), decode(24, 37, 16995));

        // Integer.MIN_VALUE means no code is pending.
        if (Integer.MIN_VALUE != proxy.pendingRequestCode) {
            proxy.doApiRequest(proxy.pendingRequestCode);

            // Reset after the resend. Since apiReady is already true, doApiRequest sends the code
            // rather than deferring it again.
            proxy.pendingRequestCode = Integer.MIN_VALUE;
        }
    }

    @Override
    public final void onFailure(String msg, int code) {
        synchronized (proxy.apiLock) {
            proxy.apiLock.notifyAll();
        }

        Toast.makeText(proxy.mContext, decode(0, 14, 12562) + msg, Toast.LENGTH_SHORT).show();
    }

    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED[start + index] ^ key);
        }
        return new String(chars);
    }
}
