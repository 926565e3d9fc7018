package com.nearme.game.sdk;

import android.app.Activity;
import android.content.Context;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;

/**
 * The game-center SDK for a single-player game: init once, then pay and exit through the plugin
 * service that BaseSdkProxy binds.
 */
public class GameCenterSDK extends BaseSdkProxy {
    /** A purchase; its params are the PayInfo. */
    public static final int REQUEST_SINGLE_PAY = 7003;
    /** The exit flow; it needs no finished init and is answered with 2001. */
    public static final int REQUEST_EXIT = 7015;
    /** A pay answer telling the game to charge through carrier SMS; resultMsg is bySelectSMSPay. */
    public static final int RESULT_CALL_CARRIER_PAY = 1012;

    private static GameCenterSDK sInstance;

    private GameCenterSDK(Context context, GameCenterSettings settings) {
        super(context, settings);
    }

    public static void init(String appSecret, Activity activity) {
        GameCenterSettings settings = new GameCenterSettings();
        settings.isSingleGame = true;
        settings.appSecret = appSecret;
        sInstance = new GameCenterSDK(activity, settings);
    }

    public static GameCenterSDK getInstance() {
        return sInstance;
    }

    public void doSinglePay(Activity activity, final PayInfo payInfo, final SinglePayCallback callback) {
        doApiRequest(REQUEST_SINGLE_PAY, payInfo, new ApiCallback() {
            @Override
            public void onSuccess(String resultMsg) {
                callback.onSuccess(resultMsg);
            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
                if (RESULT_CALL_CARRIER_PAY == resultCode) {
                    callback.onCallCarrierPay(payInfo, Boolean.parseBoolean(resultMsg));
                } else {
                    callback.onFailure(resultMsg, resultCode);
                }
            }
        });
    }

    /**
     * The 2001 answer to the exit request reaches exitGame through mAppExitCallback.
     */
    public void onExit(Activity activity, GameExitCallback callback) {
        mAppExitCallback = callback;
        doApiRequest(REQUEST_EXIT);
    }

    @Override
    protected String getTargetComponent(int requestCode) {
        switch (requestCode) {
            case REQUEST_SINGLE_PAY:
                return "PayActivity";
            case REQUEST_EXIT:
                return "ExitActivity";
            default:
                return null;
        }
    }
}
