/*
 * Installs ActivityHookInstrumentation by reflection in two independent steps. First it gets an
 * object from a static accessor on a class looked up by name, reads its Instrumentation field,
 * wraps it and writes the wrapper back. Then, only when the context is an Activity, it wraps that
 * activity's own instrumentation field the same way. Each step catches and logs its own failures,
 * so a failure in the first step does not stop the second.
 */
package com.nearme.game.sdk.common.instrument;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.util.Log;

import com.nearme.game.sdk.common.hook.InstrumentationCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class InstrumentationInstaller {
    private static short[] encoded = {30752, 30726, 30730, 30722, 30756, 30722, 30729, 30739, 30722, 30741, 30772, 30755, 30764,
            29462, 29489, 29489, 29493, 29451, 29482, 29495, 29490, 29540, 29540, 29495, 29488, 29495, 29482, 29566, 29485,
            29482, 29503, 29484, 29482, 29552, 31770, 31765, 31775, 31753, 31764, 31762, 31775, 31829, 31770, 31755,
            31755, 31829, 31802, 31768, 31759, 31762, 31757, 31762, 31759, 31746, 31791, 31763, 31753, 31774, 31770,
            31775, 18251, 18269, 18266, 18266, 18253, 18246, 18268, 18281, 18251, 18268, 18241, 18270, 18241, 18268, 18257,
            18300, 18240, 18266, 18253, 18249, 18252, 17330, 17302, 17329, 17324, 17323, 17325, 17322, 17330, 17338,
            17329, 17323, 17342, 17323, 17334, 17328, 17329, 28590, 28577, 28587, 28605, 28576, 28582, 28587, 28641,
            28590, 28607, 28607, 28641, 28558, 28588, 28603, 28582, 28601, 28582, 28603, 28598, 30299, 30335, 30296,
            30277, 30274, 30276, 30275, 30299, 30291, 30296, 30274, 30295, 30274, 30303, 30297, 30296, 25659, 25629,
            25617, 25625, 25663, 25625, 25618, 25608, 25625, 25614, 25647, 25656, 25655, 31640, 31679, 31679, 31675,
            31621, 31652, 31673, 31676, 31722, 31722, 31673, 31678, 31673, 31652, 31728, 31669, 31678, 31668, 31742,
            28212, 28178, 28190, 28182, 28208, 28182, 28189, 28167, 28182, 28161, 28192, 28215, 28216, 26061, 26090,
            26090, 26094, 26064, 26097, 26092, 26089, 26047, 26047, 26092, 26091, 26092, 26097, 26021, 26083, 26084,
            26092, 26089, 26080, 26081, 26021, 26080, 26109, 26021, 26040, 26021, 29004, 29034, 29030, 29038, 29000,
            29038, 29029, 29055, 29038, 29049, 29016, 29007, 28992, 29041, 29014, 29014, 29010, 29036, 29005, 29008, 29013,
            28931, 28931, 29008, 29015, 29008, 29005, 28953, 29023, 29016, 29008, 29013, 29020, 29021, 28953, 29020,
            28993, 28953, 28932, 28953};

    public static void init(Context context, InstrumentationCallback callback) {
        ActivityHookInstrumentation instrumentation;
        Object activityInstrumentation;
        // The start and end logs always run, whether the installation steps succeed or fail.
        Log.d(decode(0, 13, 30823), decode(13, 34, 29534));
        Field field;
        Method accessor;
        Object instance;
        try {
            // Replace the instrumentation held by the object returned from the static accessor
            Class<?> clazz = Class.forName(decode(34, 60, 31867));
            accessor = clazz.getDeclaredMethod(decode(60, 81, 18216));
            accessor.setAccessible(true);
            // invoke(null) works only because the accessor is static; it takes no arguments.
            instance = accessor.invoke(null);
            field = clazz.getDeclaredField(decode(81, 97, 17375));
            field.setAccessible(true);
            // The current value is read before wrapping so that the wrapper delegates to it.
            // Calling init twice would wrap the existing wrapper again, each layer with its own
            // callback.
            Instrumentation baseInstrumentation = (Instrumentation) field.get(instance);
            // Building the wrapper runs its constructor, which checks the marker files and looks
            // up the current task.
            instrumentation = new ActivityHookInstrumentation(context, baseInstrumentation, callback);
            field.set(instance, instrumentation);
        } catch (Exception e) {
            Log.d(decode(165, 178, 28275), decode(178, 205, 25989) + e.getMessage());
            e.printStackTrace();
        }
        try {
            // An activity keeps its own instrumentation reference, replace that one as well
            if (context instanceof Activity) {
                // getDeclaredField finds only fields declared on that exact class, so the class is
                // looked up by name rather than taken from context.getClass(), which could be a
                // subclass.
                Class<?> clazz = Class.forName(decode(97, 117, 28623));
                field = clazz.getDeclaredField(decode(117, 133, 30262));
                field.setAccessible(true);
                activityInstrumentation = field.get(context);
                // This second wrapper is a separate instance, but it shares the static activity
                // list and debug flags with the first.
                field.set(context, new ActivityHookInstrumentation(context, (Instrumentation) activityInstrumentation, callback));
            }
        } catch (Exception e) {
            Log.d(decode(205, 218, 28939), decode(218, 245, 28985) + e.getMessage());
            e.printStackTrace();
        }
        Log.d(decode(133, 146, 25724), decode(146, 165, 31696));
    }

    /**
     * Same XOR scheme as in ActivityHookInstrumentation, but it reads this class's own table, so
     * offsets and keys are not interchangeable between the two classes.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }
}
