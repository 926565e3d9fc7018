/*
 * Declares one method per lifecycle stage, each given the activity concerned; the six match
 * Instrumentation's callActivityOn calls from create to destroy.
 */
package com.nearme.game.sdk.common.hook;

import android.app.Activity;

/**
 * Lifecycle calls reported by ActivityHookInstrumentation.
 */
public interface InstrumentationCallback {
    void onActivityCreate(Activity activity);

    void onActivityStart(Activity activity);

    void onActivityResume(Activity activity);

    void onActivityPause(Activity activity);

    void onActivityStop(Activity activity);

    void onActivityDestroy(Activity activity);
}
