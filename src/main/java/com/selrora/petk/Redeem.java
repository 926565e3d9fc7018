/*
 * Lets the game show a redeem-code dialog and pass its result back to native code. init() hands
 * the running AppActivity to RedeemVerifier. showRedeemDialog() opens the dialog on the UI thread,
 * and its callback passes the ResultRedeemMessage to toVerifierResult(). That method joins the
 * item list into one string and sends the outcome through NativeCallBacks.onRedeemFinish, adding a
 * long toast on failure. As in PetSdk, each class and each anonymous class decodes its literals
 * from its own ENCODED table.
 */
package com.selrora.petk;

import android.widget.Toast;

import com.dalbevex.redeem.RedeemVerifier;
import com.dalbevex.redeem.sdk.RedeemCallback;
import com.dalbevex.redeem.sdk.bean.Item;
import com.dalbevex.redeem.sdk.bean.ResultRedeemMessage;
import com.dalbevex.redeem.sdk.net.NetConstants;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.NativeCallBacks;

public class Redeem {
    // XOR-encoded string table, read through decode()
    private static short[] ENCODED = {13101, 14587, 12838, 12385, 594, 6449, 17533, 17530, 17519, 17530, 17515, 17500, 17515,
            17519, 17533, 17505, 17504, 17460, 17098, 12555, 824, 6235, 24672, 23718, 23279, 23279, 23279, 23279, 23279,
            23279, 23279, 23279, 23279, 23279, 23279, 23279, 23279, 23279, 23279, 23279, 23279, 23279, 23279, 23279,
            23279, 23279, 23279, 23279, 22875, 22875, 22875, 22875, 22875, 22875, 22875, 22875, 22875, 22875, 22875,
            22875, 22875, 22875, 22875, 22875, 22875, 22875, 22875, 22875, 22875, 22875, 22875, 22875, 18133, 18133,
            18133, 18133, 18133, 18133, 18133, 18133, 18133, 18133, 18133, 18133, 18133, 18133, 18133, 18133, 18133,
            18133, 18133, 18133, 18133, 18133, 18133, 18133, 19054, 22017};

    /**
     * AppActivity.getInstance() must already return the live activity when this runs.
     */
    public void init() {
        System.out.println(decode(0, 6, 24880));
        RedeemVerifier.init(AppActivity.getInstance());
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void requestRedeem() {
    }

    public void showRedeemDialog() {
        // The dialog is shown from a UI-thread task, so this method can be called from any thread.
        AppActivity.getInstance().runOnUiThread(new Runnable() {
            private static short[] ENCODED = {-25006, -25006, -25006, -25006, -25006, -25006, -25006, -25006, -25006, -25006,
                    -24997, -24997, -24997, -24997, -24997, -25006, -25006, -25006, -25006, -25006, -25006, -25006,
                    -25006, -25006, -25006, -25006};

            @Override
            public void run() {
                System.out.println(decode(0, 26, -24977));
                RedeemVerifier.showRedeemDialog(AppActivity.getInstance(), new RedeemCallback() {
                    private static short[] ENCODED = {-32556, -32556, -32556, -32556, -32556, -32556, -32556, -32556, -32556,
                            -32556, -10697, 3306, -32556, -32556, -32556, -32556, -32556, -32556, -32556, -32556,
                            -32556, -32556, -32556};

                    @Override
                    public void onVerifierResult(ResultRedeemMessage resultMsg) {
                        // Every result, success or not, goes through toVerifierResult, which
                        // decides what native code receives.
                        System.out.println(decode(0, 23, -32535) + resultMsg);
                        toVerifierResult(resultMsg);
                    }

                    private static String decode(int start, int end, int key) {
                        char[] chars = new char[end - start];
                        for (int index = 0; index < end - start; index++) {
                            chars[index] = (char) (ENCODED[start + index] ^ key);
                        }
                        return new String(chars);
                    }
                });
            }

            private static String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (ENCODED[start + index] ^ key);
                }
                return new String(chars);
            }
        });

    }

    /**
     * resultMsg.items and resultMsg.stateReason must be non-null, because size() and toString()
     * are called on them with no check.
     */
    public void toVerifierResult(ResultRedeemMessage resultMsg) {
        StringBuffer sb = new StringBuffer("");
        StringBuffer sbItems = new StringBuffer("");

        sb.append(decode(6, 18, 17422) + resultMsg.stateReason + decode(18, 19, 17088));
        sb.append(decode(19, 23, 24666) + resultMsg.redeemCode + decode(23, 24, 23724));

        int itemsSize = resultMsg.items.size();
        // Each item becomes its name, a one-char separator and its value, with a one-char
        // delimiter between items. Items (a,1) and (b,2) become a, sep, 1, delim, b, sep, 2. An
        // empty list gives an empty string.
        for (int i = 0; i < itemsSize; i++) {
            Item item = resultMsg.items.get(i);
            sbItems.append(item.name + decode(96, 97, 19010) + item.value);
            // The delimiter is added only before another item, so the string never ends with it.
            if (i < itemsSize - 1) {
                sbItems.append(decode(97, 98, 22061));
            }
        }

        System.out.println(decode(24, 48, 23244) + resultMsg.stateReason.toString());
        System.out.println(decode(48, 72, 22911) + resultMsg.redeemCode.toString());
        System.out.println(decode(72, 96, 18163) + sbItems.toString());

        // Only REDEEM_DATA_CODE_SUCCEED counts as success and sends the item list. Any other code
        // sends stateReason to native code and shows it as a long toast.
        if (resultMsg.stateCode == NetConstants.REDEEM_DATA_CODE_SUCCEED) {
            NativeCallBacks.onRedeemFinish(true, sbItems.toString());
        } else {

            // On failure native code gets stateReason in place of an item list, and the same text
            // is shown to the user.
            NativeCallBacks.onRedeemFinish(false, resultMsg.stateReason.toString());
            Toast.makeText(AppActivity.getInstance(),resultMsg.stateReason.toString(),Toast.LENGTH_LONG).show();
        }
    }

    // Decodes the chars [start, end) of ENCODED with the given XOR key
    private static String decode(int start, int end, int key) {
        // As in PetSdk.decode, the range must lie inside this class's own table. Calls from the
        // anonymous classes reach their own copies instead.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED[start + index] ^ key);
        }
        return new String(chars);
    }
}
