/*
 * Carries one API request from doApiRequest to the service on an executor thread. It first waits
 * on bindLock for a messenger, with bindRetryTask giving up after about 2 s. For codes that are
 * not exempt, it then waits on apiLock for apiReady, bounded at 5 s by apiTimeoutTask. The request
 * is sent with replyMessenger as replyTo, so its result comes back through apiCallbacks. If a
 * stage fails and a callback was given, a result with code 1010 goes through the proxy's mHandler
 * instead.
 */
package com.nearme.game.sdk;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.plugin.framework.LogUtils;

final class SendRequestTask implements Runnable {
    private static short[] ENCODED = {-21148, -21152, -21142, -21171, -21161, -21178, -21167, -21171, -21182, -21169,
            -23262, -23259, -23257, -23255, -23250, -23200, -23245, -23259, -23250, -23260, -23200, -23246, -23259,
            -23247, -23243, -23259, -23245, -23244, -23200, -16714, -16718, -16712, -16737, -16763, -16748, -16765,
            -16737, -16752, -16739, -23144, -23137, -23145, -23150, -23141, -23142, -23074, -23155, -23141, -23152,
            -23142, -23074, -23156, -23141, -23153, -23157, -23141, -23155, -23158, -23074, -19527, -19457, -19466,
            -19477, -19527, -19472, -19465, -19472, -19475, -19527, -19465, -19466, -19475, -19527, -19464, -19462,
            -19462, -19466, -19468, -19479, -19467, -19472, -19478, -19471, -19460, -19459, -19529, -23809, -23816,
            -23824, -23819, -23812, -23811, -23879, -23809, -23818, -23829, -23879, -23824, -23817, -23824, -23827,
            -23879, -23817, -23818, -23827, -23879, -23816, -23814, -23814, -23818, -23820, -23831, -23819, -23824,
            -23830, -23823, -23812, -23811, -23881, -18497, -18520, -18500, -18504, -18498, -18503, -23005, -23001,
            -22995, -23030, -23024, -23039, -23018, -23030, -23035, -23032, -18452, -18461, -18460, -18461, -18439,
            -18462, -18518, -18439, -18449, -18460, -18450, -18518, -18440, -18449, -18437, -18433, -18449, -18439,
            -18434, -18518, -24812, -24816, -24806, -24771, -24793, -24778, -24799, -24771, -24782, -24769, -18018,
            -18040, -18045, -18039, -17971, -17987, -17985, -18002, -17971, -18017, -18040, -18020, -18024, -18040,
            -18018, -18023, -17971, -18040, -18017, -18017, -18046, -18017, -17961, -26096, -26089, -26081, -26086,
            -26093, -26094, -26026, -26096, -26087, -26108, -26026, -26076, -26093, -26085, -26087, -26110, -26093,
            -26061, -26098, -26091, -26093, -26106, -26110, -26081, -26087, -26088, -26024, -21089, -21093, -21103,
            -21066, -21076, -21059, -21078, -21066, -21063, -21068, -17421, -17420, -17412, -17415, -17424, -17423,
            -17483, -17434, -17424, -17413, -17423, -17483, -17433, -17424, -17436, -17440, -17424, -17434, -17439,
            -17483, -19447, -19377, -19386, -19365, -19447, -19366, -19380, -19365, -19361, -19392, -19382, -19380,
            -19447, -19392, -19366, -19447, -19385, -19364, -19387, -19387, -19449, -17666, -17671, -17679, -17676,
            -17667, -17668, -17736, -17666, -17673, -17686, -17736, -17685, -17667, -17686, -17682, -17679, -17669,
            -17667, -17736, -17679, -17685, -17736, -17674, -17683, -17676, -17676, -17738};
    /**
     * The proxy supplies the messenger, locks, handler and callback map; request gets its seq set
     * here before sending.
     */
    final BaseSdkProxy proxy;
    final ApiRequest request;
    final ApiCallback callback;

    SendRequestTask(BaseSdkProxy proxy, ApiRequest request, ApiCallback callback) {
        this.proxy = proxy;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void run() {
        LogUtils.log(decode(0, 10, -21213), decode(10, 29, -23232) + request.requestCode);
        // The outer check avoids locking when already bound. The recheck under bindLock prevents
        // waiting after onServiceConnected has already notified, since that method sets the
        // messenger before it takes the lock.
        if (proxy.proxyMessenger == null) {
            try {
                synchronized (proxy.bindLock) {
                    if (proxy.proxyMessenger == null) {
                        // Each waiting task posts its own retry, which wakes this wait after about
                        // 2 s if no connection appears.
                        proxy.mHandler.postDelayed(proxy.bindRetryTask, 1000);
                        proxy.bindLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the checks below then decide the outcome.
                e.printStackTrace();
            }
        }

        boolean sendSucc = false;
        // Still null here means the retry gave up, and the else branch reports the failure.
        if (proxy.proxyMessenger != null) {
            if (!proxy.apiReady && !BaseSdkProxy.exemptRequestCodes.contains(request.requestCode)) {
                try {
                    synchronized (proxy.apiLock) {
                        if (!proxy.apiReady) {
                            // The 5 s timeout bounds this wait, and InitApiCallback.onFailure can
                            // end it sooner.
                            proxy.mHandler.postDelayed(proxy.apiTimeoutTask, 5000L);
                            proxy.apiLock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 超时或初始化失败，都不再往下走
                if (!proxy.apiReady) {
                    LogUtils.log(decode(29, 39, -16655), decode(39, 59, -23042)
                            + request.requestCode + decode(59, 86, -19559));
                    if (callback != null) {
                        ApiResult resultTemp = new ApiResult();
                        resultTemp.resultMsg = decode(86, 119, -23911);
                        resultTemp.resultCode = 1010;
                        Object[] objArray = new Object[] {callback, resultTemp};
                        Message retMsg = proxy.mHandler.obtainMessage(1);
                        retMsg.obj = objArray;
                        proxy.mHandler.sendMessage(retMsg);
                    }
                    return;
                }
            }

            if (callback != null) {
                // seq is set only when there is a callback, using the same time-plus-hash scheme
                // as doStartPluginActivity; without a callback nothing is registered and the reply
                // is only logged.
                request.seq = System.currentTimeMillis() + callback.hashCode();
                proxy.apiCallbacks.put(request.seq, callback);
            }

            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putSerializable(decode(119, 125, -18483), request);
            msg.obj = bundle;
            // replyTo is how the service reaches replyMessenger with the ApiResult.
            msg.replyTo = proxy.replyMessenger;
            try {
                // Messenger.send throws RemoteException when the remote side is gone.
                proxy.proxyMessenger.send(msg);
                sendSucc = true;
            } catch (RemoteException e) {
                LogUtils.log(decode(155, 165, -24749), decode(165, 188, -17939) + e.getMessage());

                if (callback != null) {
                    ApiResult resultTemp = new ApiResult();
                    resultTemp.resultCode = 1010;
                    resultTemp.resultMsg = decode(188, 215, -25994);
                    Object[] objArray = new Object[] {callback, resultTemp};
                    Message retMsg = proxy.mHandler.obtainMessage(1);
                    retMsg.obj = objArray;
                    proxy.mHandler.sendMessage(retMsg);
                    // The entry registered above is removed so that only this failure is reported.
                    BaseSdkProxy.apiCallbacks.remove(request.seq);
                }

                try {
                    // If unbinding throws, the messenger is cleared so the next task waits for a
                    // rebind instead of reusing it.
                    proxy.unbindProxyService();
                } catch (Exception e1) {
                    proxy.proxyMessenger = null;
                }
            }
        } else {
            LogUtils.log(decode(215, 225, -21032), decode(225, 245, -17515)
                    + request.requestCode + decode(245, 266, -19415));

            // There is still no messenger after the wait, so the request is dropped; a callback,
            // if given, receives a failure with code 1010.
            if (callback != null) {
                ApiResult resultTemp = new ApiResult();
                resultTemp.resultCode = 1010;
                resultTemp.resultMsg = decode(266, 293, -17768);
                Object[] objArray = new Object[] {callback, resultTemp};
                Message retMsg = proxy.mHandler.obtainMessage(1);
                retMsg.obj = objArray;
                proxy.mHandler.sendMessage(retMsg);
            }
        }

        // Success only means the message was handed over; the answer arrives later through
        // replyMessenger.
        if (sendSucc) {
            LogUtils.log(decode(125, 135, -22940), decode(135, 155, -18550) + request.requestCode);
        }
    }

    /**
     * Same XOR scheme as BaseSdkProxy.decode, applied to this class's table.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED[start + index] ^ key);
        }
        return new String(chars);
    }
}
