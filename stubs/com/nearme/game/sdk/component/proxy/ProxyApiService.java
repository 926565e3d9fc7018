package com.nearme.game.sdk.component.proxy;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;

/**
 * Stand-in, not the real thing: the game-center plugin service that BaseSdkProxy binds. The
 * plugin is a billing and sign-in service and is not rebuilt. This one answers every request
 * through msg.replyTo with an ApiResult carrying the request's seq and code: init and the other
 * requests succeed (1001), the exit request answers 2001, and a purchase answers unpaid unless a
 * test has called setPayAnswer.
 */
public class ProxyApiService extends Service {
    private static final int UNPAID = 1004;
    private static int payResultCode = UNPAID;
    private static String payResultMsg = "unpaid";

    /**
     * For tests only: how the next purchases are answered (1001 paid, or
     * GameCenterSDK.RESULT_CALL_CARRIER_PAY with "true" or "false").
     */
    public static void setPayAnswer(int resultCode, String resultMsg) {
        payResultCode = resultCode;
        payResultMsg = resultMsg;
    }

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = (Bundle) msg.obj;
            // The request's key is the SDK's own; the answer goes back under the same one.
            String key = bundle.keySet().iterator().next();
            ApiRequest request = (ApiRequest) bundle.getSerializable(key);
            ApiResult result = new ApiResult();
            result.seq = request.seq;
            result.requestCode = request.requestCode;
            result.resultCode = 1001;
            if (GameCenterSDK.REQUEST_EXIT == request.requestCode) {
                result.resultCode = 2001;
            } else if (GameCenterSDK.REQUEST_SINGLE_PAY == request.requestCode) {
                result.resultCode = payResultCode;
                result.resultMsg = payResultMsg;
            }
            Bundle answer = new Bundle();
            answer.putSerializable(key, result);
            Message reply = Message.obtain();
            reply.obj = answer;
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
