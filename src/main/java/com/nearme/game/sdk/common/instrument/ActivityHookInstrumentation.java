/*
 * Sits between the framework's activity lifecycle dispatch and the inner Instrumentation given to
 * the constructor, and reports lifecycle events to an InstrumentationCallback. Each override calls
 * super first and only then decides whether to report. Only activities whose package equals the
 * application context's package are reported; create and destroy also require the activity's class
 * to match the base activity of the most recent running task, which is looked up again on each
 * such call. Created activities are kept in a static list so that finishGameActivities can finish
 * them all at once. Log text, marker file names and the system service name are all rebuilt by
 * decode from the static table.
 */
package com.nearme.game.sdk.common.instrument;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.nearme.game.sdk.InstrumentationWrapper;
import com.nearme.game.sdk.common.hook.InstrumentationCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ActivityHookInstrumentation extends InstrumentationWrapper {
    /**
     * Static, so it is shared by every instance: once any constructor finds its marker file, it
     * stays true for the rest of the process, and nothing ever sets it back to false.
     */
    private static boolean isDebug = false;
    /**
     * Turns on the resume and pause logs that print both package names; those logs run before the
     * package check, so activities from other packages are logged too.
     */
    private static boolean isPackageDebug = false;
    /**
     * Shared by all instances and not synchronized. Same-package activities are added on create
     * and removed on destroy or by finishGameActivities; nothing stops duplicates, and
     * remove(Object) drops only the first match.
     */
    public static List<Activity> mActivities = new ArrayList<Activity>();
    private Context appContext;
    private final InstrumentationCallback callback;
    /**
     * Stays null whenever the task lookup fails, and then isTopActivity returns false for any
     * activity.
     */
    private String topActivityClassName;
    /**
     * Each decode call reads its own slice [start, end) of this table with its own key, so the
     * offsets and keys at the call sites must match this layout exactly; changing any entry shifts
     * every later string.
     */
    private static short[] encoded = {161, 167, 162, 183, 160, 141, 185, 183, 171, 141, 182, 183, 176, 167, 181,
            4263, 4278, 4286, 4259, 4236, 4280, 4278, 4266, 4236, 4277, 4282, 4287, 4278,
            -8012, -8046, -8034, -8042, -8016, -8042, -8035, -8057, -8042, -8063, -8032, -8009, -8008,
            -6306, -6276, -6303, -6282, -6281, -6329, -6304, -6275, -6278, -6276, -6277, -6301, -6293, -6304, -6278, -6289, -6278, -6297, -6303, -6304, -6329, -6301, -6274, -6348, -6348, -6296, -6297, -6304, -6297, -6275, -6298, -6327, -6289, -6301, -6293, -6321, -6291, -6278, -6297, -6280, -6297, -6278, -6297, -6293, -6275, -6366, -6354, -6289, -6291, -6278, -6297, -6280, -6297, -6278, -6281, -6354, -6349, -6354,
            -23574, -23576, -23553, -23582, -23555, -23582, -23553, -23566,
            -19415, -19441, -19453, -19445, -19411, -19445, -19456, -19430, -19445, -19428, -19395, -19414, -19419,
            -31005, -31039, -31012, -31029, -31030, -30982, -31011, -31040, -31033, -31039, -31034, -31010, -31018, -31011, -31033, -31022, -31033, -31014, -31012, -31011, -30982, -31010, -31037, -31095, -31095, -31024, -31022, -31009, -31009, -30990, -31024, -31033, -31014, -31035, -31014, -31033, -31030, -30980, -31011, -30992, -31039, -31018, -31022, -31033, -31018, -31073, -31085, -31022, -31024, -31033, -31014, -31035, -31014, -31033, -31030, -31085, -31090, -31085,
            -10409, -10383, -10371, -10379, -10413, -10379, -10370, -10396, -10379, -10398, -10429, -10412, -10405,
            -15810, -15844, -15871, -15850, -15849, -15833, -15872, -15843, -15846, -15844, -15845, -15869, -15861, -15872, -15846, -15857, -15846, -15865, -15871, -15872, -15833, -15869, -15842, -15788, -15788, -15859, -15857, -15870, -15870, -15825, -15859, -15846, -15865, -15848, -15865, -15846, -15849, -15839, -15872, -15830, -15861, -15843, -15846, -15844, -15871, -15849, -15806, -15794, -15857, -15859, -15846, -15865, -15848, -15865, -15846, -15849, -15794, -15789, -15794,
            23522, 23492, 23496, 23488, 23526, 23488, 23499, 23505, 23488, 23511,
            23542, 23521, 23534, 17390, 17356, 17361, 17350, 17351, 17399, 17360, 17357, 17354, 17356, 17355,
            17363, 17371, 17360, 17354, 17375, 17354, 17367, 17361, 17360, 17399, 17363, 17358, 17284, 17284, 17373,
            17375, 17362, 17362, 17407, 17373, 17354, 17367, 17352, 17367, 17354, 17351, 17393, 17360, 17390, 17375,
            17355, 17357, 17371, 17298, 17310, 17375, 17373, 17354, 17367, 17352, 17367, 17354, 17351, 17310, 17358,
            17365, 17369, 17283, 17310, 19735, 19739, 19802, 19787, 19787, 19799, 19794, 19800, 19802, 19791, 19794, 19796, 19797, 19739, 19787, 19792, 19804, 19739, 19718, 19739,
            18404, 18370, 18382, 18374, 18400, 18374, 18381, 18391, 18374, 18385, 18416, 18407, 18408,
            17441, 17411, 17438, 17417, 17416, 17464, 17439, 17410, 17413, 17411, 17412, 17436, 17428, 17439, 17413, 17424, 17413, 17432, 17438, 17439, 17464, 17436, 17409, 17483, 17483, 17426, 17424, 17437, 17437, 17456, 17426, 17413, 17432, 17415, 17432, 17413, 17416, 17470, 17439, 17441, 17424, 17412, 17410, 17428, 17501, 17489, 17424, 17426, 17413, 17432, 17415, 17432, 17413, 17416, 17489, 17484, 17489,
            -25194, -25168, -25156, -25164, -25198, -25164, -25153, -25179, -25164, -25181, -25214, -25195, -25190,
            -16465, -16499, -16496, -16505, -16506, -16458, -16495, -16500, -16501, -16499, -16502, -16494, -16486, -16495, -16501, -16482, -16501, -16490, -16496, -16495, -16458, -16494, -16497, -16443, -16443, -16484, -16482, -16493, -16493, -16450, -16484, -16501, -16490, -16503, -16490, -16501, -16506, -16464, -16495, -16467, -16486, -16500, -16502, -16494, -16486, -16429, -16417, -16482, -16484, -16501, -16490, -16503, -16490, -16501, -16506, -16417, -16497, -16492, -16488, -16446, -16417,
            -25395, -25407, -25472, -25455, -25455, -25459, -25464, -25470, -25472, -25451, -25464, -25458, -25457, -25407, -25455, -25462, -25466, -25407, -25380, -25407,
            -19089, -19127, -19131, -19123, -19093, -19123, -19130, -19108, -19123, -19110, -19077,
            -19092, -19101, -18591, -18621, -18594, -18615, -18616, -18568, -18593, -18622, -18619, -18621, -18620, -18596, -18604, -18593, -18619, -18608, -18619, -18600, -18594, -18593, -18568, -18596, -18623, -18677, -18677, -18606, -18608, -18595, -18595, -18576, -18606, -18619, -18600, -18617, -18600, -18619, -18616, -18562, -18593, -18589, -18604, -18622, -18620, -18596, -18604, -18659, -18671, -18608, -18606, -18619, -18600, -18617, -18600, -18619, -18616, -18671, -18676, -18671,
            -1465, -1439, -1427, -1435, -1469, -1435, -1426, -1420, -1435, -1422, -1453, -1468, -1461,
            -3842, -3876, -3903, -3882, -3881, -3865, -3904, -3875, -3878, -3876, -3877, -3901, -3893, -3904, -3878, -3889, -3878, -3897, -3903, -3904, -3865, -3901, -3874, -3948, -3948, -3891, -3889, -3902,
            -3902, -3857, -3891, -3878, -3897, -3880, -3897, -3878, -3881, -3871, -3904, -3843, -3878, -3889, -3876, -3878, -3966, -3954, -3889, -3891, -3878, -3897, -3880, -3897, -3878, -3881, -3954, -3949, -3954,
            27497, 27471, 27459, 27467, 27501, 27467, 27456, 27482, 27467, 27484, 27517,
            27498, 27493, 28614, 28644, 28665, 28654, 28655, 28639, 28664, 28645, 28642, 28644, 28643, 28667, 28659,
            28664, 28642, 28663, 28642, 28671, 28665, 28664, 28639, 28667, 28646, 28588, 28588, 28661, 28663, 28666, 28666, 28631, 28661, 28642, 28671, 28640, 28671, 28642, 28655, 28633, 28664, 28613, 28642, 28665,
            28646, 28602, 28598, 28663, 28661, 28642, 28671, 28640, 28671, 28642, 28655,
            28598, 28587, 28598};

    public ActivityHookInstrumentation(Context base, Instrumentation innerInstrumentation, InstrumentationCallback callback) {
        super(base, innerInstrumentation);
        // Debug logging is switched on by marker files on external storage
        try {
            // Any exception here, for example from storage access, is swallowed, and the flags
            // keep whatever value they already had.
            String path = Environment.getExternalStorageDirectory().getPath();
            File debugFile = new File(path + File.separator + decode(0, 15, 210));
            if (debugFile.exists()) {
                isDebug = true;
            }
            File packageDebugFile = new File(path + File.separator + decode(15, 28, 4307));
            if (packageDebugFile.exists()) {
                isPackageDebug = true;
            }
        } catch (Exception e) {
        }
        this.callback = callback;
        this.appContext = base.getApplicationContext();
        // This must come after appContext is assigned, because the task lookup uses its system
        // service.
        refreshTopActivity(this.appContext);
    }

    @Override
    public final void callActivityOnCreate(Activity activity, Bundle bundle) {
        // The inner instrumentation runs the activity's own create step before this class tracks
        // the activity or reports it.
        super.callActivityOnCreate(activity, bundle);
        if (isSamePackage(activity, this.appContext)) {
            // The activity is tracked whenever its package matches, even when the base-class check
            // below fails and no callback fires.
            mActivities.add(activity);
            refreshTopActivity(this.appContext);
            // Matches the task's base activity, not the top one: in a task rooted at class A,
            // creating A reports, but creating B on top of it does not.
            if (isTopActivity(activity)) {
                this.callback.onActivityCreate(activity);
                if (isDebug) {
                    Log.d(decode(107, 120, -19346), decode(120, 178, -31053) + activity.getLocalClassName());
                }
            }
        }
    }

    @Override
    public final void callActivityOnStart(Activity activity) {
        super.callActivityOnStart(activity);
        // There is no base-class check here, so start is reported for every same-package activity.
        if (isAppActivity(activity, this.appContext)) {
            this.callback.onActivityStart(activity);
            if (isDebug) {
                Log.d(decode(578, 591, -1536), decode(591, 648, -3922) + activity.getLocalClassName());
            }
        }
    }

    @Override
    public final void callActivityOnResume(Activity activity) {
        super.callActivityOnResume(activity);
        // Runs before the package filter, so resumes of activities from other packages are logged
        // as well.
        if (isPackageDebug) {
            Log.d(decode(413, 426, -25135), decode(426, 487, -16385) + activity.getPackageName() + decode(487, 507, -25375) + this.appContext.getPackageName());
        }
        if (isAppActivity(activity, this.appContext)) {
            this.callback.onActivityResume(activity);
            if (isDebug) {
                Log.d(decode(507, 520, -19160), decode(520, 578, -18639) + activity.getLocalClassName());
            }
        }
    }

    @Override
    public final void callActivityOnPause(Activity activity) {
        super.callActivityOnPause(activity);
        if (isPackageDebug) {
            Log.d(decode(250, 263, 23461), decode(263, 323, 17342) + activity.getPackageName() + decode(323, 343, 19771) + this.appContext.getPackageName());
        }
        if (isAppActivity(activity, this.appContext)) {
            this.callback.onActivityPause(activity);
            if (isDebug) {
                Log.d(decode(343, 356, 18339), decode(356, 413, 17521) + activity.getLocalClassName());
            }
        }
    }

    @Override
    public final void callActivityOnStop(Activity activity) {
        super.callActivityOnStop(activity);
        if (isAppActivity(activity, this.appContext)) {
            this.callback.onActivityStop(activity);
            if (isDebug) {
                Log.d(decode(648, 661, 27438), decode(661, 717, 28566) + activity.getLocalClassName());
            }
        }
    }

    @Override
    public final void callActivityOnDestroy(Activity activity) {
        super.callActivityOnDestroy(activity);
        // Removal happens for every activity before the package check; removing one that was never
        // tracked leaves the list unchanged.
        mActivities.remove(activity);
        if (isSamePackage(activity, this.appContext)) {
            refreshTopActivity(this.appContext);
            // Uses the same base-class rule as create, so destroy is reported only for activities
            // whose class is the task root's class.
            if (isTopActivity(activity)) {
                this.callback.onActivityDestroy(activity);
                if (isDebug) {
                    Log.d(decode(178, 191, -10480), decode(191, 250, -15762) + activity.getLocalClassName());
                }
            }
        }
    }

    // Remembers the class name of the base activity of the current task
    private void refreshTopActivity(Context context) {
        // Cleared first so that a value from an earlier lookup never survives a failed one.
        topActivityClassName = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(decode(99, 107, -23669));
        if (activityManager != null) {
            // Asks for at most one task, the most recent one, which comes first in the list.
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
            if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
                ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfos.get(0);
                if (runningTaskInfo != null) {
                    // This is the root activity of that task, and its class name is what
                    // isTopActivity compares against.
                    ComponentName componentName = runningTaskInfo.baseActivity;
                    if (componentName != null) {
                        this.topActivityClassName = componentName.getClassName();
                    }
                }
            }
        }
    }

    /**
     * Gives the same answer as isSamePackage; start, resume, pause and stop go through this name.
     */
    private static boolean isAppActivity(Activity activity, Context context) {
        return isSamePackage(activity, context);
    }

    private static boolean isSamePackage(Activity activity, Context context) {
        // TextUtils.equals is null-safe and treats two null package names as equal.
        return TextUtils.equals(activity.getPackageName(), context.getPackageName());
    }

    private boolean isTopActivity(Activity activity) {
        String className = activity.getComponentName().getClassName();
        return TextUtils.equals(className, this.topActivityClassName);
    }

    /**
     * Works on the shared static list, so it finishes activities tracked by every instance, not
     * only this one.
     */
    public static void finishGameActivities() {
        try {
            Iterator<Activity> iterator = mActivities.iterator();
            while (true) {
                if (iterator.hasNext()) {
                    Activity activity = iterator.next();
                    // Activities that are already finishing are skipped and stay in the list until
                    // their destroy callback removes them.
                    if (!activity.isFinishing()) {
                        // Removing through the iterator before calling finish keeps the loop from
                        // changing the list behind the iterator's back.
                        iterator.remove();
                        Log.d(decode(28, 41, -7949), decode(41, 99, -6386) + activity.getLocalClassName());
                        activity.finish();
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception during the loop prints its stack trace and then ends the whole process
            // with exit status 0.
            e.printStackTrace();
            System.exit(0);
        }
    }

    // Decodes an XOR-obfuscated string from the encoded table
    private static String decode(int start, int end, int key) {
        // The result has end - start characters; start must be at least 0 and end at most the
        // table length, or indexing throws, and end below start makes the array size negative.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            // The short is sign-extended to int, XORed with the key, and the cast to char keeps
            // the low 16 bits; for example 5 ^ 3 gives the character with code 6.
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }
}
