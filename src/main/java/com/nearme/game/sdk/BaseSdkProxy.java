/*
 * Connects a game to a plugin service and routes API calls to it. The constructor hooks activity
 * resume and pause, installs the plugin and binds ProxyApiService; onServiceConnected then sends
 * an init request whose InitApiCallback sets apiReady. doApiRequest hands each call to a
 * SendRequestTask on the shared executor, which waits on bindLock for a messenger and on apiLock
 * for apiReady, then sends the request with replyMessenger attached. Replies reach replyMessenger
 * and are matched to callbacks in apiCallbacks by seq, while failures detected locally are
 * delivered through mHandler with code 1010.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.common.hook.InstrumentationCallback;
import com.nearme.game.sdk.common.instrument.ActivityHookInstrumentation;
import com.nearme.game.sdk.common.instrument.InstrumentationInstaller;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.util.AppUtil;
import com.nearme.game.sdk.common.util.GCExecutor;
import com.nearme.game.sdk.common.util.IOUtil;
import com.nearme.game.sdk.common.util.LongSparseArray;
import com.nearme.game.sdk.common.util.MainThreadHandler;
import com.nearme.game.sdk.component.proxy.ExitActivity;
import com.nearme.game.sdk.component.proxy.ProxyActivity;
import com.nearme.game.sdk.component.proxy.ProxyApiService;
import com.nearme.plugin.framework.LogUtils;
import com.nearme.plugin.framework.PluginInstaller;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseSdkProxy {
    /**
     * Shared character table for the static decode at the end of the class. Each call site passes
     * its own start, end and key, so existing ranges must keep their positions if entries are
     * added.
     */
    private static short[] ENCODED = {4859, 4863, 4853, 4818, 4808, 4825, 4814, 4818, 4829, 4816, 2968, 3007, 3007, 3003,
            3056, 3001, 3006, 3001, 2980, 3070, 31597, 31585, 31587, 31520, 31584, 31595, 31599, 31612, 31587, 31595,
            31520, 31593, 31599, 31587, 31595, 31520, 31613, 31595, 31612, 31608, 31591, 31597, 31595, 31520, 31611,
            31591, 31520, 31599, 31597, 31610, 31591, 31608, 31591, 31610, 31607, 31520, 26083, 26098, 26081, 26098,
            26110, 26092, 26080, 26087, 26098, 26081, 26087, 26092, 26083, 26111, 26086, 26100, 26106, 26109, 26092,
            26106, 26109, 26087, 26102, 26081, 26109, 26098, 26111, 26092, 26098, 26096, 26087, 26106, 26085, 26106,
            26087, 26106, 26102, 27511, 27507, 27513, 27486, 27460, 27477, 27458, 27486, 27473, 27484, 20039, 20059,
            20056, 20034, 20049, 20071, 20049, 20038, 20034, 20049, 20038, 20093, 20058, 20034, 20059, 20063, 20049,
            19988, 19982, 19982, 19988, 20070, 20081, 20071, 20065, 20088, 20064, 20075, 20087, 20091, 20080, 20081,
            20075, 20081, 20076, 20093, 20064, 20075, 20083, 20085, 20089, 20081, -24213, -24209, -24219, -24254,
            -24232, -24247, -24226, -24254, -24243, -24256, -21694, -21687, -21682, -21692, -21663, -21680, -21687,
            -21645, -21691, -21678, -21674, -21687, -21693, -21691, -20777, -20789, -20782, -20800, -20786, -20791,
            -20776, -20791, -20794, -20790, -20798, -29652, -29645, -29645, -29652, -29668, -29660, -29662, -29650,
            -29658, -29668, -29648, -29658, -29647, -29643, -29654, -29664, -29658, -29587, -29648, -29652, -19152,
            -19139, -19159, -19150, -19137, -19148, -19165, -19137, -19149, -19151, -19156, -19149, -19150, -19143,
            -19150, -19160, -18515, -18527, -18525, -18464, -18528, -18517, -18513, -18500, -18525, -18517, -18464,
            -18519, -18513, -18525, -18517, -18464, -18499, -18517, -18500, -18504, -18521, -18515, -18517, -18464,
            -18501, -18521, -18464, -18499, -18517, -18500, -18504, -18521, -18515, -18517, -18464, -18545, -18498,
            -18521, -18530, -18526, -18501, -18519, -18521, -18528, -18531, -18517, -18500, -18504, -18521, -18515,
            -18517, -20919, -20904, -20917, -20904, -20908, -20922, -20902, -20906, -20908, -20908, -20922, -20904,
            -20902, -20915, -20922, -20905, -20904, -20908, -20900, -23904, -23901, -23893, -23885, -23895, -23902,
            -23891, -23890, -23904, -23895, -30669, -30672, -30664, -30688, -30677, -30658, -30664, -22938, -22976,
            -22964, -22972, -22942, -22972, -22961, -22955, -22972, -22957, -22926, -22939, -22934, -20982, -20948,
            -20960, -20952, -20978, -20952, -20957, -20935, -20952, -20929, -20962, -20983, -20986, -21511, -21530,
            -21530, -21511, -21559, -21519, -21513, -21509, -21517, -21559, -21531, -21517, -21532, -21536, -21505,
            -21515, -21517, -21576, -21531, -21511, -28874, -28887, -28887, -28874, -28922, -28866, -28872, -28876,
            -28868, -28922, -28886, -28868, -28885, -28881, -28880, -28870, -28868, -28922, -28821, -28823, -28824,
            -28820, -28823, -28821, -28809, -28886, -28874, -21483, -21486, -21489, -21496, -21475, -21488, -21488,
            -21412, -21477, -21475, -21487, -21479, -21412, -21489, -21479, -21490, -21494, -21483, -21473, -21479,
            -21412, -21478, -21475, -21483, -21488, -21479, -21480, -21411, 8478, -1749, -9330, -14004, -1140, -12434,
            -15734, -1789, 10772, -575, -15151, -14106, -6958, 9522, -12062, -6972, 9962, -8255, -21888, -21881, -21888,
            -21859, -12764, -6731, -21816, -21784, -21780, -21786, -21823, -21797, -21814, -21795, -21823, -21810,
            -21821, -30169, -30181, -30206, -30192, -30178, -30183, -30149, -30184, -30186, -30189, -30190, -30203,
            -30119, -30146, -30151, -30172, -30173, -30154, -30149, -30149, -30168, -30172, -30173, -30154, -30173,
            -30174, -30172, -30168, -30171, -30158, -30146, -30151, -30172, -30173, -30154, -30149, -30149, 19175,
            19171, 19177, 19150, 19156, 19141, 19154, 19150, 19137, 19148, 16954, 16941, 16939, 16941, 16929, 16958,
            16941, 17000, 16954, 16941, 16955, 16957, 16933, 16941, 17000, 16935, 16954, 17000, 16952, 16937, 16957,
            16955, 16941, 17000, 16938, 16941, 16942, 16935, 16954, 16941, 17000, 16929, 16934, 16929, 16956, 17000,
            16937, 16939, 16939, 16935, 16933, 16952, 16932, 16929, 16955, 16928, 16996, 17000, 16954, 16941, 16953,
            16957, 16941, 16955, 16956, 17000, 16929, 16955, 17000, 20357, 20353, 20363, 20396, 20406, 20391, 20400,
            20396, 20387, 20398, 22779, 22764, 22762, 22764, 22752, 22783, 22764, 22697, 22779, 22764, 22776, 22780,
            22764, 22778, 22781, 22697, 2548, 15771, 13465, 14510, -11946, 2142, -10590, 12169, 11482, 1524, 27296,
            16270, 5241, 27296, -13663, 2907, 1460, 349, 5354, 951, 11301, 3031, 5239, 14596, 2370, 23181, 23169, 23251,
            23236, 23248, 23252, 23236, 23250, 23253, 23266, 23246, 23237, 23236, 23169, 23196, 23169, -7243, -7277,
            -7265, -7273, -7247, -7273, -7268, -7290, -7273, -7296, -7263, -7242, -7239, -7214, -7224, -7224, -7269,
            -7268, -7269, -7290, -7214, -7277, -7296, -7275, -7295, -7214, -7279, -7267, -7268, -7290, -7273, -7286,
            -7290, -7214, -7269, -7295, -7214, -7268, -7289, -7266, -7266};
    /**
     * One executor shared by every instance. SendRequestTask and the plugin-page launcher run on
     * it because both may block in wait() on bindLock or apiLock, and the tasks that wake them are
     * posted to mHandler, so waiting on that handler's thread would stall them.
     */
    private static GCExecutor executor = new GCExecutor();
    /**
     * Set by onResume only for the first resumed non-proxy activity, and held weakly so that
     * activity can still be collected.
     */
    protected WeakReference<Activity> gameHomeAct;
    /**
     * Called from replyMessenger after the exit steps for result code 2001; may be null, which
     * skips the call.
     */
    protected GameExitCallback mAppExitCallback;
    /**
     * Sent as the init request's payload on every connection, checked for isSingleGame in
     * doApiRequest, and read for isDebugModel in initialize.
     */
    protected GameCenterSettings mGameCenterSettings;
    /**
     * Set to the application context in the constructor; used for rebinding, unbinding, starting
     * ExitActivity and the toast in InitApiCallback.
     */
    protected Context mContext;
    /**
     * Non-null from onServiceConnected until a disconnect, a binder death or a failed unbind
     * clears it. SendRequestTask treats null as not bound and waits on bindLock.
     */
    Messenger proxyMessenger;
    /**
     * Linked to the bound service's binder in onServiceConnected, unlinked in destroy.
     */
    private ServiceDeathRecipient deathRecipient;
    /**
     * Static, so shared by all instances: maps each request's seq to its callback until
     * replyMessenger delivers the result, a send fails, or destroy clears the map.
     */
    static LongSparseArray<ApiCallback> apiCallbacks = new LongSparseArray<>();
    /**
     * Replaced by settings.isDebugModel in initialize and passed to the service as an extra in the
     * bind intent.
     */
    private boolean debugMode = true;
    /**
     * Lets bindRetryTask rebind once per retry cycle; the second retry run and onServiceConnected
     * both set it back to true.
     */
    private AtomicBoolean canRetryBind = new AtomicBoolean(true);
    /**
     * False until InitApiCallback.onSuccess sets it under apiLock. It is reset on every
     * connection, so requests made after a reconnect wait for the new init result.
     */
    boolean apiReady = false;
    /**
     * Integer.MIN_VALUE means nothing is pending; otherwise it holds the most recent resume or
     * pause code deferred before apiReady, and a later one overwrites an earlier one.
     */
    int pendingRequestCode = Integer.MIN_VALUE;
    /**
     * Codes that skip the apiLock wait. The init code 7001 has to be here, or its own task would
     * wait for an apiReady that only its result can set and would fail at the 5 s timeout.
     */
    static List<Integer> exemptRequestCodes = new ArrayList<>();
    /**
     * Runs locally built results: a message with what 1 carrying {callback, ApiResult} is unpacked
     * by the handler built in the constructor. bindRetryTask and apiTimeoutTask are posted here
     * too.
     */
    protected final Handler mHandler;
    /**
     * Zero-length array used only as a monitor: tasks wait on it for a messenger, and
     * onServiceConnected and bindRetryTask wake them.
     */
    final byte[] bindLock;
    /**
     * Monitor for apiReady: tasks wait on it, and InitApiCallback and apiTimeoutTask wake them.
     */
    final byte[] apiLock;

    /**
     * Receives the bind result; every connection starts a fresh init handshake.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        private final short[] encoded = {-25986, -25990, -26000, -26025, -26035, -26020, -26037, -26025, -26024, -26027,
                -26004, -26003, -26032, -26010, -25999, -25995, -26006, -26016, -26010, -26048, -26004, -26003, -26003,
                -26010, -26016, -25993, -26010, -26009, -26077, -26000, -26010, -25999, -25995, -26006, -26016, -26010,
                -26077, -26050, -26077, -19437, -19433, -19427, -19398, -19424, -19407, -19418, -19398, -19403, -19400,
                -22477, -22478, -22513, -22471, -22482, -22486, -22475, -22465, -22471, -22497, -22477, -22478, -22478,
                -22471, -22465, -22488, -22471, -22472, -22404, -22482, -22471, -22480, -22471, -22467, -22481, -22471,
                -22404, -22480, -22477, -22465, -22473, -22414, -26244, -26248, -26254, -26283, -26289, -26274, -26295,
                -26283, -26278, -26281, -17680, -17679, -17716, -17670, -17683, -17687, -17674, -17668, -17670, -17701,
                -17674, -17684, -17668, -17680, -17679, -17679, -17670, -17668, -17685, -17670, -17669, -17743};

        // proxyService连接成功时调用
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.log(decode(0, 10, -26055), decode(10, 39, -26109) + service);

            // Set before bindLock is notified. SendRequestTask rechecks proxyMessenger inside the
            // lock, so a task arriving after this line skips the wait and a task already waiting
            // is woken below.
            proxyMessenger = new Messenger(service);

            // reset
            apiReady = false;

            // Woken tasks find apiReady false, reset just above. Unless their code is exempt, they
            // go on to wait on apiLock for this connection's init result.
            synchronized (bindLock) {
                LogUtils.log(decode(39, 49, -19372), decode(49, 81, -22436));
                bindLock.notifyAll();
            }

            // Re-arms bindRetryTask for any later loss of the connection.
            canRetryBind.set(true);
            // Sends the init request carrying the settings. Its code is exempt from the apiLock
            // wait, and InitApiCallback either sets apiReady or wakes the waiters on failure.
            doApiRequest(7001, mGameCenterSettings, new InitApiCallback(BaseSdkProxy.this));

            try {
                deathRecipient = new ServiceDeathRecipient();
                // The recipient clears the messenger and rebinds when the service process dies.
                service.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                // linkToDeath throws RemoteException when the remote process is already dead; no
                // recipient is registered then.
                e.printStackTrace();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            LogUtils.log(decode(81, 91, -26309), decode(91, 113, -17761));

            // Later requests wait on bindLock, and 1 s later bindRetryTask tries a fresh bind.
            proxyMessenger = null;
        }

        // XORs each entry of encoded[start, end) with key and keeps the low 16 bits as a char,
        // giving end - start characters. It uses the same scheme as the static decode at the end
        // of the outer class.
        private String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int index = 0; index < end - start; index++) {
                chars[index] = (char) (encoded[start + index] ^ key);
            }
            return new String(chars);
        }
    };

    /**
     * Allow-list applied by doApiRequest when settings.isSingleGame is true; any other code makes
     * doApiRequest throw.
     */
    private static List<Integer> singleGameRequestCodes = new ArrayList<>();

    static {
        // 无需等待初始化完成的请求
        exemptRequestCodes.add(7001);
        // Only contains() is ever used on these lists, so the order of the entries does not
        // matter.
        exemptRequestCodes.add(7015);
        // 单机游戏
        singleGameRequestCodes.add(7001);
        singleGameRequestCodes.add(7003);
        singleGameRequestCodes.add(7008);
        singleGameRequestCodes.add(7011);
        singleGameRequestCodes.add(7012);
        singleGameRequestCodes.add(7022);
        singleGameRequestCodes.add(7013);
        singleGameRequestCodes.add(7009);
        singleGameRequestCodes.add(7010);
        singleGameRequestCodes.add(7015);
        singleGameRequestCodes.add(7016);
        singleGameRequestCodes.add(7017);
        singleGameRequestCodes.add(7018);
        singleGameRequestCodes.add(7021);
        singleGameRequestCodes.add(7023);
        singleGameRequestCodes.add(7024);
    }

    /**
     * Registered on the service binder in onServiceConnected; binderDied is called on a binder
     * thread, not the main thread.
     */
    final class ServiceDeathRecipient implements IBinder.DeathRecipient {
        private final short[] encoded = {-20481, -20485, -20495, -20522, -20532, -20515, -20534, -20522, -20519, -20524,
                -18434, -18434, -18553, -18516, -18515, -18520, -18528, -18540, -18506, -18517, -18521, -18527, -18505,
                -18505, -18537, -18512, -18523, -18512, -18511, -18505, -18552, -18515, -18505, -18512, -18527, -18518,
                -18527, -18506, -18434, -18522, -18515, -18518, -18528, -18527, -18506, -18560, -18515, -18527, -18528};
        /**
         * Starts at 0, so the first death always passes the 1 s check below.
         */
        private long lastDeathTime;

        @Override
        public final void binderDied() {
            long current = System.currentTimeMillis();
            // 1s以内不会重连
            if (current - lastDeathTime < 1000) {
                // The time is updated even for a skipped death, so deaths that keep coming less
                // than 1 s apart keep being skipped. For example, deaths at T, T+600 and T+1200 ms
                // rebind only at T, because each gap is 600 ms.
                lastDeathTime = current;
                return;
            }

            LogUtils.log(decode(0, 10, -20552), decode(10, 49, -18492));

            // Cleared before the rebind, so a quick onServiceConnected keeps its new messenger.
            // Until it runs, new requests wait on bindLock.
            proxyMessenger = null;

            // 重新绑定proxyService
            bindProxyService(mContext);

            // Recorded after the rebind request, so another death within 1 s of this one does not
            // rebind again.
            lastDeathTime = current;
        }

        private String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int index = 0; index < end - start; index++) {
                chars[index] = (char) (encoded[start + index] ^ key);
            }
            return new String(chars);
        }
    }

    /**
     * Posted by each SendRequestTask that waits for a messenger. A missing connection gets two
     * checks 1 s apart: the first rebinds, and the second releases the waiters so they fail with
     * 1010.
     */
    Runnable bindRetryTask = new Runnable() {
        private final short[] encoded = {-20761, -20765, -20759, -20786, -20780, -20795, -20782, -20786, -20799, -20788,
                -22516, -22501, -22518, -22516, -22521, -22434, -22500, -22505, -22512, -22502, -22434, -22515, -22501,
                -22516, -22520, -22505, -22499, -22501, -22448, -25850, -25854, -25848, -25809, -25803, -25820, -25805,
                -25809, -25824, -25811, -26092, -26110, -26102, -26089, -26064, -26106, -26095, -26091, -26102, -26112,
                -26106, -26045, -26089, -26102, -26098, -26106, -26045, -26100, -26090, -26089, -26045, -26110, -26107,
                -26089, -26106, -26095, -26045, -26095, -26106, -26089, -26095, -26086, -26045, -26095, -26106, -26097,
                -26106, -26110, -26096, -26106, -26045, -26097, -26100, -26112, -26104, -26035};

        @Override
        public final void run() {
            synchronized (bindLock) {
                // If a connection has arrived in the meantime, nothing is done, because
                // onServiceConnected has already woken the waiters.
                if (proxyMessenger == null) {
                    // A task posted at t=0 runs at 1 s, rebinds and reschedules itself. At 2 s the
                    // flag is already false, so if there is still no messenger the waiters are
                    // woken and the flag is reset for the next cycle.
                    if (canRetryBind.compareAndSet(true, false)) {
                        LogUtils.log(decode(0, 10, -20832), decode(10, 29, -22402));
                        bindProxyService(mContext);
                        mHandler.postDelayed(this, 1000);
                    } else {
                        LogUtils.log(decode(29, 39, -25791), decode(39, 85, -26013));
                        bindLock.notifyAll();
                        canRetryBind.set(true);
                    }
                }
            }
        }

        private String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int index = 0; index < end - start; index++) {
                chars[index] = (char) (encoded[start + index] ^ key);
            }
            return new String(chars);
        }
    };

    /**
     * Posted 5 s ahead by each waiter on apiLock. If init has not succeeded by then, it wakes all
     * waiters; they see apiReady false and fail with 1010.
     */
    Runnable apiTimeoutTask = new Runnable() {
        private final short[] encoded = {-26511, -26507, -26497, -26536, -26558, -26541, -26556, -26536, -26537, -26534,
                -18106, -18099, -18174, -18101, -18100, -18101, -18090, -18174, -18090, -18101, -18097, -18105, -18099,
                -18089, -18090, -18174, -18096, -18105, -18098, -18105, -18109, -18095, -18105, -18174, -18098, -18099,
                -18111, -18103, -18164};

        @Override
        public final void run() {
            synchronized (apiLock) {
                // After a successful init this run does nothing, so the task does not have to be
                // removed when apiReady turns true.
                if (!apiReady) {
                    LogUtils.log(decode(0, 10, -26570), decode(10, 39, -18142));
                    apiLock.notifyAll();
                }
            }
        }

        private String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int index = 0; index < end - start; index++) {
                chars[index] = (char) (encoded[start + index] ^ key);
            }
            return new String(chars);
        }
    };

    /**
     * Passed as replyTo on every request sent by SendRequestTask, and as an intent extra to
     * ProxyActivity when a callback is given. Incoming messages are expected to hold a Bundle with
     * an ApiResult.
     */
    Messenger replyMessenger = new Messenger(new MainThreadHandler() {
        private final short[] encoded = {30786, 30805, 30787, 30789, 30812, 30788, 31724, 31720, 31714, 31685, 31711,
                31694, 31705, 31685, 31690, 31687, 29442, 29453, 29450, 29453, 29463, 29452, 29508, 29452, 29445, 29450,
                29440, 29448, 29441, 29508, 29462, 29441, 29461, 29457, 29441, 29463, 29456, 29508};

        @Override
        public final void handleMessage(Message msg) {
            if (msg.obj instanceof Bundle) {
                Bundle bundle = (Bundle) msg.obj;
                Serializable obj = bundle.getSerializable(decode(0, 6, 30768));
                // A message without a Bundle, or without an ApiResult under the key, is ignored,
                // and any callback stays registered.
                if (obj == null || !(obj instanceof ApiResult)) {
                    return;
                }

                ApiResult result = (ApiResult) obj;
                /*
                 * 游戏退出通知
                 */
                if (result.resultCode == 2001) {
                    // Result code 2001 tears down the connection first, then finishes the game
                    // activities. It then opens ExitActivity in a new task, which a non-activity
                    // context requires, and finally tells the game through mAppExitCallback.
                    destroy();

                    ActivityHookInstrumentation.finishGameActivities();

                    try {
                        Intent gameExitIntent = new Intent();
                        gameExitIntent.putExtra(BaseSdkProxy.decode(56, 93, 26035), true);
                        gameExitIntent.setClass(mContext, ExitActivity.class);
                        gameExitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (mContext != null) {
                            mContext.startActivity(gameExitIntent);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    LogUtils.log(BaseSdkProxy.decode(93, 103, 27440), BaseSdkProxy.decode(103, 145, 20020));
                    if (mAppExitCallback != null) {
                        mAppExitCallback.exitGame();
                    }
                }

                ApiCallback callback;
                // Callbacks are found by seq; a result whose seq is not registered is only logged.
                if (apiCallbacks == null) {
                    callback = null;
                } else {
                    callback = apiCallbacks.get(result.seq);
                }

                if (callback != null) {
                    // 1001 is the only success code, and every other code goes to onFailure
                    // together with the code.
                    if (1001 == result.resultCode) {
                        callback.onSuccess(result.resultMsg);
                    } else {
                        callback.onFailure(result.resultMsg, result.resultCode);
                    }

                    // Removed after delivery so each registered callback runs at most once.
                    apiCallbacks.remove(result.seq);
                }

                LogUtils.log(decode(6, 16, 31659), decode(16, 38, 29540) + result.requestCode);
            }
        }

        private String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int index = 0; index < end - start; index++) {
                chars[index] = (char) (encoded[start + index] ^ key);
            }
            return new String(chars);
        }
    });

    // ////////////////////////////////////////////////////////////////////////////////////

    /**
     * 初始化数据
     * 
     * @param context
     *            游戏上下文
     * @param settings
     *            GC配置参数
     */
    protected BaseSdkProxy(Context context, GameCenterSettings settings) {
        // initialize runs last because binding leads to onServiceConnected, which uses the locks,
        // settings and mHandler set in this constructor.
        LogUtils.log(decode(0, 10, 4796), decode(10, 20, 3024));
        // Hooks activity lifecycle so that every resume or pause of an activity other than
        // ProxyActivity sends the resume or pause request through onResume or onPause.
        InstrumentationInstaller.init(context, new InstrumentationCallback() {
            private final short[] encoded = {-21630, -21626, -21620, -21589, -21583, -21600, -21577, -21589, -21596,
                    -21591, -25035, -25036, -25061, -25031, -25042, -25037, -25044, -25037, -25042, -25053, -25078,
                    -25029, -25041, -25047, -25025, -24992, -24992, -30234, -30238, -30232, -30257, -30251, -30268,
                    -30253, -30257, -30272, -30259, -23269, -23270, -23243, -23273, -23296, -23267, -23294, -23267,
                    -23296, -23283, -23258, -23279, -23289, -23295, -23271, -23279, -23218, -23218};

            @Override
            public void onActivityCreate(Activity activity) {

            }

            @Override
            public void onActivityStart(Activity activity) {

            }

            @Override
            public void onActivityResume(Activity activity) {
                if (!(activity instanceof ProxyActivity)) {
                    onResume(activity);
                    LogUtils.log(decode(27, 37, -30303), decode(37, 55, -23180) + activity);
                }
            }

            @Override
            public void onActivityPause(Activity activity) {
                if (!(activity instanceof ProxyActivity)) {
                    onPause();
                    LogUtils.log(decode(0, 10, -21563), decode(10, 27, -24998) + activity);
                }
            }

            @Override
            public void onActivityStop(Activity activity) {

            }

            @Override
            public void onActivityDestroy(Activity activity) {

            }

            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encoded[start + index] ^ key);
                }
                return new String(chars);
            }
        });

        // bind
        bindLock = new byte[0];
        apiLock = new byte[0];

        // The application context is stored, not the activity passed in, so the proxy does not
        // keep a single activity alive.
        this.mContext = context.getApplicationContext();
        this.mGameCenterSettings = settings;

        // 在主线程回调ApiCallback
        this.mHandler = new MainThreadHandler() {
            @Override
            public final void handleMessage(Message msg) {
                // Only what 1 with an Object[] is handled. The array is {callback, ApiResult}, as
                // built by the failure paths in SendRequestTask and doStartPluginActivity.
                if (1 == msg.what && msg.obj != null && msg.obj instanceof Object[]) {
                    Object[] objArray = (Object[]) msg.obj;
                    ApiCallback callback = (ApiCallback) objArray[0];
                    ApiResult result = (ApiResult) objArray[1];
                    // If either slot is null, the message is dropped without a callback.
                    if (callback == null || result == null) {
                        return;
                    }

                    // Same rule as replyMessenger: 1001 is success, and anything else, locally
                    // 1010, is a failure.
                    if (1001 != result.resultCode) {
                        callback.onFailure(result.resultMsg, result.resultCode);
                    } else {
                        callback.onSuccess( result.resultMsg);
                    }

                }
            }
        };
        initialize(context, settings);
    }

    /**
     * Called from the constructor and again from doStartPluginActivity when no service is bound,
     * so it can run more than once per instance and bind again each time.
     */
    private void initialize(Context context, GameCenterSettings settings) {
        debugMode = settings.isDebugModel;
        LogUtils.logInit(debugMode, decode(316, 329, -20915));

        // 安装插件
        int resultCode = PluginInstaller.installPlugin(context, decode(329, 349, -21610), decode(349, 376, -28839));
        // RESULT_NONE from the installer aborts with a RuntimeException, so the constructor does
        // not complete.
        if (PluginInstaller.RESULT_NONE == resultCode) {
            throw new RuntimeException(decode(376, 404, -21380));
        }

        // Continues only in the app's main process, whose name equals the package name; from any
        // other process it throws.
        if (!context.getApplicationInfo().packageName.equals(AppUtil.getCurrentProcessName(context))) {
            throw new RuntimeException(decode(404, 429, -21783));
        }

        // 先安装之后退出进程
        if (PluginInstaller.RESULT_INSTALLED == resultCode) {
            AppUtil.exitSdkPluginProcess(context);
            LogUtils.log(decode(429, 439, -21841), decode(439, 476, -30089));
        }

        // 初始化完成后绑定proxyService
        bindProxyService(context);
    }

    /**
     * Binding is asynchronous: the result arrives later in serviceConnection, so proxyMessenger is
     * not yet set when this returns. Among the extras are the ProxyActivity class name and
     * debugMode. It is also called from binderDied and bindRetryTask.
     */
    private void bindProxyService(Context context) {
        LogUtils.log(decode(145, 155, -24276), decode(155, 169, -21728));
        Intent intent = new Intent(context, ProxyApiService.class);
        intent.putExtra(decode(169, 180, -20857), decode(180, 200, -29629));
        intent.putExtra(decode(200, 216, -19076), decode(216, 267, -18482));
        intent.putExtra(decode(267, 286, -20967), ProxyActivity.class.getName());
        intent.putExtra(decode(286, 296, -23828), debugMode);
        intent.putExtra(decode(296, 303, -30593), decode(303, 316, -23007));
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Does nothing without a context. unbindService throws IllegalArgumentException for a
     * connection that is not bound, and that exception is caught so a repeated unbind does not
     * throw.
     */
    final void unbindProxyService() {
        if (mContext == null || serviceConnection == null) {
            return;
        }

        try {
            mContext.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            if (LogUtils.sDebug) {
                e.printStackTrace();
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////

    void doApiRequest(int requestCode) {
        // The overloads pass null for whatever is missing; a null obj leaves request.params unset,
        // and a null callback registers nothing.
        doApiRequest(requestCode, null, null);
    }

    void doApiRequest(int requestCode, ApiCallback callback) {
        doApiRequest(requestCode, null, callback);
    }

    void doApiRequest(int requestCode, Object obj) {
        doApiRequest(requestCode, obj, null);
    }

    /**
     * Runs on the caller's thread without blocking. It only filters and serializes the request,
     * then hands it to a SendRequestTask on the executor, where any waiting happens.
     */
    void doApiRequest(int requestCode, Object obj, ApiCallback apiCallback) {
        // 插件ready之前，onresume onpause 请求先挂起
        if (!apiReady && (7016 == requestCode || 7017 == requestCode)) {
            // Resume and pause codes are not queued before init. Only the latest is kept for
            // InitApiCallback to resend, so a pause followed by a resume before init leaves only
            // the resume code.
            LogUtils.log(decode(476, 486, 19104), decode(486, 545, 16968) + requestCode);
            pendingRequestCode = requestCode;
            return;
        }

        ApiRequest request = new ApiRequest();
        request.requestCode = requestCode;
        if (obj != null) {
            request.params = IOUtil.objectToByte(obj);
        }

        LogUtils.log(decode(545, 555, 20418), decode(555, 571, 22665) + request.requestCode);
        // 单机游戏请求code拦截
        if (mGameCenterSettings.isSingleGame && !singleGameRequestCodes.contains(request.requestCode)) {
            // The check runs before anything is queued, so a code that is not allowed throws to
            // the caller and nothing is sent.
            throw new RuntimeException(decode(571, 612, 23201) + request.requestCode);
        }
        // A new task per request carries the request and the callback to the executor thread.
        executor.execute(new SendRequestTask(this, request, apiCallback));
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    void doStartPluginActivity(final Context context, final int requestCode, final ApiCallback callback) {
        // proxyService未连接时重新初始化，否则启动插件页面
        boolean binded = proxyMessenger != null && proxyMessenger.getBinder() != null;
        // When not bound, initialize is run again, which rebinds, but the page is not opened and
        // the callback is not called for this attempt.
        if (!binded) {
            if (mContext == null) {
                // Thrown when mContext was never set.
                throw new RuntimeException(decode(612, 653, -7182));
            }

            initialize(mContext, mGameCenterSettings);
        } else {

            // Launching runs on the executor because it may wait up to 5 s on apiLock.
            executor.execute(new Runnable() {
                private final short[] encoded = {-19251, -19254, -19233, -19252, -19254, -19298, -24522, -24464,
                        -24457, -24449, -24454, -24461, -24462, -24518, -24522, -24464, -24455, -24476, -24522, -24449,
                        -24456, -24449, -24478, -24522, -24456, -24455, -24478, -24522, -24457, -24459, -24459, -24455,
                        -24453, -24474, -24454, -24449, -24475, -24450, -24461, -24462, -24520, -16901, -16897, -16907,
                        -16942, -16952, -16935, -16946, -16942, -16931, -16944, -21966, -21970, -21961, -21979, -21973,
                        -21972, -21955, -21972, -21981, -21969, -21977, -19969, -20000, -20000, -19969, -20017, -19977,
                        -19983, -19971, -19979, -20017, -19997, -19979, -19998, -19994, -19975, -19981, -19979, -20034,
                        -19997, -19969, -20596, -20607, -20587, -20594, -20605, -20600, -20577, -20605, -20593, -20595,
                        -20592, -20593, -20594, -20603, -20594, -20588, -23146, -23144, -23164, -23134, -23154, -23144,
                        -23156, -17001, -16999, -17019, -16989, -17010, -16999, -17011, -17015, -16999, -17009, -17016,
                        -16989, -16993, -17005, -17000, -16999, -18860, -18854, -18874, -18848, -18862, -18854, -18868,
                        -18868, -18850, -18856, -18854, -18867};

                @Override
                public final void run() {
                    // Resolved first so the failure message can include the component.
                    final String targetComponent = getTargetComponent(requestCode);

                    // 等待初始化完成
                    if (!apiReady && !exemptRequestCodes.contains(requestCode)) {
                        try {
                            synchronized (apiLock) {
                                if (!apiReady) {
                                    // Same wait as in SendRequestTask. The recheck under apiLock
                                    // avoids missing a notify sent before this thread took the
                                    // lock, and the posted timeout ends the wait after about 5 s
                                    // if init never succeeds.
                                    mHandler.postDelayed(apiTimeoutTask, 5000L);
                                    apiLock.wait();
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // 超时或初始化失败，都不再往下走
                        if (!apiReady) {
                            // The failure result with code 1010 goes through mHandler, so the
                            // callback runs on the handler's thread like other results.
                            String errMsg = decode(0, 6, -19266) + targetComponent + decode(6, 41, -24554);
                            if (callback != null) {
                                ApiResult resultTemp = new ApiResult();
                                resultTemp.resultMsg = errMsg;
                                resultTemp.resultCode = 1010;

                                Object[] objArray = new Object[] {callback, resultTemp};
                                Message retMsg = mHandler.obtainMessage(1);
                                retMsg.obj = objArray;
                                mHandler.sendMessage(retMsg);
                            }

                            LogUtils.log(decode(41, 51, -16964), errMsg);
                            return;
                        }
                    }

                    // Opens ProxyActivity as the host page. The extras name the target component
                    // and, when there is a callback, also carry the seq, the request code and
                    // replyMessenger for the answer.
                    Intent proxyIntent = new Intent(context, ProxyActivity.class);
                    proxyIntent.putExtra(decode(51, 62, -21918), decode(62, 82, -20080));
                    proxyIntent.putExtra(decode(82, 98, -20544), BaseSdkProxy.decode(20, 56, 31502)
                            + targetComponent);
                    if (callback != null) {
                        // seq adds the callback's hash to the current time: time 1,000,000 ms plus
                        // hash 42 gives 1,000,042. The same number keys apiCallbacks and travels
                        // in the intent, so replyMessenger can find the callback.
                        long seq = System.currentTimeMillis() + callback.hashCode();
                        proxyIntent.putExtra(decode(98, 105, -23043), seq);
                        proxyIntent.putExtra(decode(105, 121, -16900), requestCode);

                        // Messenger是Parcelable的，可以传递
                        proxyIntent.putExtra(decode(121, 133, -18881), replyMessenger);

                        if (apiCallbacks != null) {
                            apiCallbacks.put(seq, callback);
                        }
                    }

                    // Starting an activity from a context that is not an activity, such as the
                    // application context, requires FLAG_ACTIVITY_NEW_TASK.
                    if (!(context instanceof Activity)) {
                        proxyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(proxyIntent);
                }

                private String decode(int start, int end, int key) {
                    char[] chars = new char[end - start];
                    for (int index = 0; index < end - start; index++) {
                        chars[index] = (char) (encoded[start + index] ^ key);
                    }
                    return new String(chars);
                }
            });
        }
    }

    /**
     * Cancels pending retry and timeout tasks and drops all callbacks, which then get no answer.
     * The service is unbound only while a messenger is held, and the plugin process is exited.
     * The death recipient is unlinked first, so that this exit does not rebind the service.
     */
    void destroy() {
        // Locking on this keeps concurrent destroy calls from interleaving; no other code here
        // locks on this.
        synchronized (this) {
            mHandler.removeCallbacks(bindRetryTask);
            mHandler.removeCallbacks(apiTimeoutTask);
            apiCallbacks.clear();
            if (null != mContext) {
                if (null != proxyMessenger) {
                    // The binder needed for unlinking comes from proxyMessenger.
                    proxyMessenger.getBinder().unlinkToDeath(deathRecipient, 0);
                    unbindProxyService();
                }

                // Runs even when no messenger is held.
                AppUtil.exitSdkPluginProcess(mContext);
            }
        }
    }

    /**
     * Maps a request code to the component name that is appended to a fixed prefix in
     * ProxyActivity's extra; it is called on the executor thread.
     */
    protected abstract String getTargetComponent(int requestCode);

    /**
     * Only the first activity is stored; later resumes keep the original weak reference, even
     * after its activity has been collected.
     */
    void onResume(Activity activity) {
        if (gameHomeAct == null) {
            gameHomeAct = new WeakReference<>(activity);
        }
        doApiRequest(7016);
    }

    /**
     * Before init this code is held in pendingRequestCode instead of being sent.
     */
    void onPause() {
        doApiRequest(7017);
    }

    /**
     * XORs each entry of ENCODED[start, end) with key and keeps the low 16 bits as a char, so the
     * string has end - start characters. If end is less than start, the array size is negative and
     * NegativeArraySizeException is thrown.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED[start + index] ^ key);
        }
        return new String(chars);
    }
}
