package org.cocos2dx.cpp;

import android.util.Log;

/**
 * Stand-in, not the real thing: the Java face of the native C++ game, which is not rebuilt here.
 * Each call only logs what it received under the tag NativeCallBacks, so a run shows what
 * reached the game.
 */
public class NativeCallBacks {
    private static final String TAG = "NativeCallBacks";

    public static void onPaymentFinish(boolean success, String payCode, String msg) {
        Log.i(TAG, "onPaymentFinish(" + success + ", " + payCode + ", " + msg + ")");
    }

    public static void onRedeemFinish(boolean success, String msg) {
        Log.i(TAG, "onRedeemFinish(" + success + ", " + msg + ")");
    }

    public static void onSendInfo(String info) {
        Log.i(TAG, "onSendInfo(" + info + ")");
    }

    public static void onSendBluttoothNames(String names) {
        Log.i(TAG, "onSendBluttoothNames(" + names + ")");
    }

    public static void onSendWXMessage(boolean success) {
        Log.i(TAG, "onSendWXMessage(" + success + ")");
    }
}
