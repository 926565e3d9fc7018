package com.nearme.game.sdk;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Instrumentation;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityThread.ActivityThreadReflector;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The SDK's activity hook replaces ActivityThread's instrumentation. Robolectric's teardown calls
 * finish() on that one, which the hook doesn't pass on, so this rule puts Robolectric's back after
 * each test.
 */
public class KeepRobolectricInstrumentation extends ExternalResource {
    private Instrumentation robolectricInstrumentation;

    @Override
    protected void before() {
        robolectricInstrumentation = ShadowInstrumentation.getInstrumentation();
    }

    @Override
    protected void after() {
        reflector(ActivityThreadReflector.class, RuntimeEnvironment.getActivityThread())
                .setInstrumentation(robolectricInstrumentation);
    }
}
