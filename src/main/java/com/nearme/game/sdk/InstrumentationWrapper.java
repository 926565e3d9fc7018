/*
 * Passes each of the six activity lifecycle calls, from create to destroy, unchanged to the
 * wrapped Instrumentation. Methods not overridden here run this object's own inherited
 * Instrumentation code, not base's. The context argument is not kept.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;

/**
 * An Instrumentation that passes the activity lifecycle calls to the one it wraps.
 */
public class InstrumentationWrapper extends Instrumentation {
    /**
     * The instrumentation that does the real work; every overridden call ends here.
     */
    private final Instrumentation base;

    public InstrumentationWrapper(Context context, Instrumentation base) {
        this.base = base;
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        // Delegating keeps whatever the wrapped instrumentation does around the activity's
        // onCreate; the same holds for the five calls below.
        base.callActivityOnCreate(activity, icicle);
    }

    @Override
    public void callActivityOnStart(Activity activity) {
        base.callActivityOnStart(activity);
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        base.callActivityOnResume(activity);
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        base.callActivityOnPause(activity);
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        base.callActivityOnStop(activity);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        base.callActivityOnDestroy(activity);
    }
}
