/*
 * Connects the Cocos2d-x game to GameCenterSDK for setup, single payments and the exit prompt.
 * initChannelSdk starts the SDK with a secret from the table and the running AppActivity. pay()
 * splits a delimited request into fields, builds a PayInfo and calls doSinglePay on the UI thread.
 * Each of the three payment callbacks answers native code through one
 * NativeCallBacks.onPaymentFinish call. exit() hands the quit prompt to the SDK, and
 * getProvidersName maps the SIM operator code to a pay type of 1, 2 or 3. Each class, anonymous
 * ones included, reads its literals from its own ENCODED table through its own decode(), so index
 * ranges are valid only against that class's table.
 */
package com.selrora.petk;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;

import java.util.Random;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.NativeCallBacks;

/**
 * Extends Application, yet onCreate only runs the base setup, so nothing reaches the SDK until
 * initSdk() is called explicitly.
 */
public class PetSdk extends Application{
    // XOR-encoded string table, read through decode()
    private static short[] ENCODED = {24716, 24724, 24723, 24722, 24729, 24415, 24384, 24405, 24386, 24401, 24388, 24415,
            24386, -24534, 394, 3680, 3051, 13456, 26323, 26313, 26317, 13761, 10561, 1743, 26241, 16405, 16407, 16401,
            16401, 16401, 18796, 18798, 18792, 18792, 18794, 20739, 20737, 20743, 20743, 20736, 21005, 21007, 21001,
            21003, 21001, 26122, 26120, 26126, 26126, 26127, 17830, 17828, 17826, 17826, 17828, 25492, 25494, 25488,
            25488, 25491, 26167, 26165, 26163, 26163, 26166, 24590, 24588, 24586, 24587, 24587, 30074, 32428, 29809,
            10036, 10019, 10028, 30823, 32428, 12564, 12563, 12574, 12560, 12565, 12566, 12575, 12563, 12574, 12613,
            12614, 12561, 12561, 12614, 12564, 12610, 12574, 12560, 12561, 12611, 12610, 12609, 12561, 12575, 12564,
            12611, 12612, 12610, 12574, 12560, 12563, 12574, -23059, -23059, -23059, -23059, -23059, -23059, -23136,
            -23119, -23127, -23056, -23117, -23105, -23116, -23115, 23242, -19900, -17707, -24431};

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void initSdk(){
        initChannelSdk();
    }

    /**
     * AppActivity.getInstance() must already return the live activity, because both the init call
     * here and the later pay and exit tasks use it.
     */
    public void initChannelSdk(){
        System.out.println(decode(70, 78, 10087));
        // The range 78 to 110 gives a 32-char secret read from the class table.
        String mAppSecret = decode(78, 110, 12583);
        GameCenterSDK.init(mAppSecret, AppActivity.getInstance());
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * payData needs at least five fields. Fields 0 to 2 form payCode, field 3 is the product name
     * and field 4 is an integer price. Too few fields throw ArrayIndexOutOfBoundsException, and a
     * non-numeric price throws NumberFormatException. Both happen on the caller's thread before
     * any UI task is posted, so no onPaymentFinish is sent for them.
     */
    public void pay(String payData){
        System.out.println(decode(110, 125, -23088) + payData);
        // String.split treats the decoded delimiter as a regular expression and drops trailing
        // empty fields. A request that ends in empty fields can therefore come back shorter than
        // five.
        String[] payParams = payData.split(decode(125, 126, -19864));
        // Final and local, so a success reports the payCode of its own pay() call even when a
        // later purchase starts before this one's callback arrives.
        final String payCode = payParams[0] + decode(126, 127, -17671) + payParams[1] + decode(127, 128, -24387) + payParams[2];
        final String net_ProductName = payParams[3];
        String net_price = payParams[4];
        // Parsing happens here, outside run(), so a bad price stops the purchase before
        // doSinglePay is reached.
        final int price = Integer.parseInt(net_price);

        // The SDK payment call runs on the UI thread. price, net_ProductName and payCode are final
        // so the anonymous classes can capture them.
        AppActivity.getInstance().runOnUiThread(new Runnable(){
            private static short[] ENCODED = {-21993, -22004, -21995, -21995, -26495, -26495, -26495, -26495, -26495, -26495,
                    -26495, -26495, -26495, -26495, -26495, -26495, -26495, -26495, -621, -10652, -14404, -16009,
                    -26495, -26495, -26495, -26495, -26495, -26495, -26495, -26495, -26495, -26495, -26495, -26495,
                    -26495, -26468};

            @Override
            public void run(){
                // The order id is built numerically first and turned into a string only at the
                // end. For example, time 1700000000000 plus a random 42 gives "1700000000042". The
                // random part is 0 to 999.
                PayInfo payInfo = new PayInfo(System.currentTimeMillis()+new Random().nextInt(1000)+"", "", price);
                payInfo.setProductDesc(net_ProductName);
                payInfo.setProductName(net_ProductName);
                payInfo.setShowCpSmsChannel(true);
                payInfo.setUseCachedChannel(true);
                // Inside run(), decode and ENCODED resolve to this Runnable's own members, so 0 to
                // 4 indexes its 36-entry table.
                payInfo.setCallbackUrl(decode(0, 4, -21895));
                System.out.println(decode(4, 36, -26436));
                // The result arrives later through one of the three callbacks below. pay() has
                // already returned by then.
                GameCenterSDK.getInstance().doSinglePay(AppActivity.getInstance(), payInfo, new SinglePayCallback(){
                    private static short[] ENCODED = {20962, 20962, 20962, 20962, 20962, 20962, 20962, 20962, 20962, 20962,
                            20962, 20962, 20962, 20962, 13552, 7943, 968, -9801, -15914, 13110, 9778, 7742, 13552, 7943,
                            20962, 20962, 20962, 20962, 20962, 20962, 20962, 20962, 20962, 20962, 20962, 20962, 20962,
                            20991, 25045, 25045, 25045, 25045, 25045, 25045, 25045, 25045, 25045, 25045, 25045, 25045,
                            25045, 25045, -4552, -6707, 13486, 1223, 12080, 25045, 25045, 25045, 25045, 25045, 25045,
                            25045, 25045, 25045, 25045, 25045, 25045, 25045, 25032, 13797, 15039, -24846, 6400, 16331,
                            -22291, 25591, 25591, 25591, 25591, 25591, 25591, 25591, 25591, 25591, 25591, 25591, 25591,
                            25591, 25591, 3947, 7323, -25402, -3133, 291, 5159, 11307, 1765, 11538, 25591, 25591, 25591,
                            25591, 25591, 25591, 25591, 25591, 25591, 25591, 25591, 25591, 25591, 25578, 14378, 14378,
                            14378, 14378, 14378, 14378, 14378, 14378, 14378, 14378, 14378, 14378, 14378, 14378, 23864,
                            30415, 24870, -19150, 14378, 14378, 14378, 14378, 14378, 14378, 14378, 14378, 14378, 14378,
                            14378, 14378, 14378, 14391, 12708, 12707, 12715, 12718, 12741, 12741, 12741, 12741, 12741,
                            12741, 12741, 12741, 12741, 12741, 12741, 12741, 12741, 12741, 21719, 32544, 25134, 23664,
                            12741, 12741, 12741, 12741, 12741, 12741, 12741, 12741, 12741, 12741, 12741, 12741, 12741,
                            12760, 11325, 11327, 11312, 11325, 11323, 11314, 21334, 21334, 21334, 21334, 21334, 21334,
                            21334, 21334, 21334, 21334, 21334, 21334, 21334, 21334, 13892, 7603, 12667, 500, 21334,
                            21334, 21334, 21334, 21334, 21334, 21334, 21334, 21334, 21334, 21334, 21334, 21334, 21323,
                            17050, 17035, 17043, 17065, 17029, 17038, 17039, 17098, 17111, 17098};

                    @Override
                    public void onSuccess(String resultMsg) {
                        // This is the only path that passes payCode and true. The failure paths
                        // send an empty code instead.
                        System.out.println(decode(188, 220, 21355) + resultMsg + decode(220, 230, 17130) + payCode);
                        NativeCallBacks.onPaymentFinish(true,payCode,null);
                    }

                    @Override
                    public void onFailure(String resultMsg, int resultCode) {
                        // Result code 1004 takes a separate branch that shows no toast and sends a
                        // different reason string. Every other code toasts the SDK message to the
                        // user.
                        if(1004 != resultCode){
                            System.out.println(decode(114, 146, 14359) + resultMsg);
                            Toast.makeText(AppActivity.getInstance(), resultMsg, Toast.LENGTH_SHORT).show();
                            NativeCallBacks.onPaymentFinish(false,"",decode(146, 150, 12738));
                        }else{
                            System.out.println(decode(150, 182, 12792) + resultMsg);
                            // Native code can tell the 1004 case apart only by this reason string,
                            // since both branches pass false and an empty code.
                            NativeCallBacks.onPaymentFinish(false,"",decode(182, 188, 11358));
                        }
                    }

                    @Override
                    public void onCallCarrierPay(PayInfo payInfo, boolean bySelectSMSPay) {
                        // Only the log line depends on bySelectSMSPay. Both cases then report the
                        // same failure with an empty code and an empty reason.
                        if(bySelectSMSPay){
                            System.out.println(decode(0, 38, 20959));
                        }else{
                            System.out.println(decode(77, 114, 25546));
                        }
                        System.out.println(decode(38, 74, 25064) + payInfo.getProductName()
                                + decode(74, 77, 22519) + payInfo.getAmount());
                        NativeCallBacks.onPaymentFinish(false,"","");
                    }

                    // This reads the callback's own ENCODED table, so 188 to 230 are valid here
                    // but not in the outer tables.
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

    public void exit() {
        AppActivity.getInstance().runOnUiThread(new Runnable(){
            private static short[] ENCODED = {-21829, -21829, -21829, -21829, -21829, -21829, -21829, -21829, -21829, -21829,
                    14982, -1156, -21829, -21829, -21829, -21829, -21829, -21829, -21829, -21829, -21829, -21829};

            @Override
            public void run(){
                GameCenterSDK.getInstance().onExit(AppActivity.getInstance(), new GameExitCallback(){
                    private static short[] ENCODED = {-20936, -20936, -20936, -20936, -20936, -20936, -20936, -20936, -20936,
                            -20936, 15877, -1, -16323, -13302, -20936, -20936, -20936, -20936, -20936, -20936, -20936,
                            -20936, -20936, -20936};

                    @Override
                    public void exitGame() {
                        // The activity is finished first, then System.exit(0) ends the whole
                        // process with status 0.
                        AppActivity.getInstance().finish();
                        System.exit(0);
                        System.out.println(decode(0, 24, -20987));
                    }

                    private static String decode(int start, int end, int key) {
                        char[] chars = new char[end - start];
                        for (int index = 0; index < end - start; index++) {
                            chars[index] = (char) (ENCODED[start + index] ^ key);
                        }
                        return new String(chars);
                    }
                });
                // This runs as soon as onExit returns, before exitGame is called or not called.
                System.out.println(decode(0, 22, -21882));
            }

            private static String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (ENCODED[start + index] ^ key);
                }
                return new String(chars);
            }});
    }


    /**
     * payType starts at 1 and stays 1 when no operator code is found, when nothing matches, or
     * when any exception is caught. The only other possible results are 2 and 3, so the method
     * always returns 1, 2 or 3.
     */
    public static int getProvidersName(Context context) {
        int payType = 1;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(decode(0, 5, 24828));
            String IMSI = telephonyManager.getSimOperator();
            System.out.println(decode(5, 14, 24368) + IMSI);

            // When getSimOperator gives null or empty, getSubscriberId is tried as a second
            // source.
            if (IMSI == null || IMSI.equals("")) {
                IMSI = telephonyManager.getSubscriberId();
            }

            // This check only logs; a null code skips the matching below, and an empty one matches
            // no prefix.
            if (IMSI == null || IMSI.equals("")) {
                System.out.println(decode(14, 25, 26272));
            }
            if (IMSI != null) {
                // Each prefix here is five chars long. Four of them map to 1, two map to 2 and
                // three map to 3, and any code that starts with none of them falls through to 1.
                if (IMSI.startsWith(decode(25, 30, 16417)) || IMSI.startsWith(decode(30, 35, 18776))
                        || IMSI.startsWith(decode(35, 40, 20791)) || IMSI.startsWith(decode(40, 45, 21049))) {
                    payType = 1;
                } else if (IMSI.startsWith(decode(45, 50, 26174)) || IMSI.startsWith(decode(50, 55, 17810))) {
                    payType = 2;
                } else if (IMSI.startsWith(decode(55, 60, 25504)) || IMSI.startsWith(decode(60, 65, 26115))
                        || IMSI.startsWith(decode(65, 70, 24634))) {
                    payType = 3;
                } else {
                    payType = 1;
                }
            }
        } catch (Exception e) {
            // An exception here, such as a SecurityException from the telephony calls, can only
            // come before a new payType is set, so 1 is returned.
            e.printStackTrace();
        }
        return payType;
    }
    static int netType;

    // Decodes the chars [start, end) of ENCODED with the given XOR key
    private static String decode(int start, int end, int key) {
        // This needs 0 <= start <= end <= ENCODED.length. end < start throws
        // NegativeArraySizeException, and a range past the table end throws
        // ArrayIndexOutOfBoundsException. The char cast keeps the low 16 bits, so negative shorts
        // and negative keys still give whole chars.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED[start + index] ^ key);
        }
        return new String(chars);
    }
}
