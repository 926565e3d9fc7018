/*
 * Checks under Robolectric how the plugin installer chooses between an update file and the
 * installed file, and how the activity hook reports lifecycle calls. Versions are kept in
 * PluginFrameworkVersionSpUtils and files sit at PathUtils paths. Each install test seeds both,
 * calls PluginInstaller.installPlugin, then reads back the versions, the files and the extracted
 * library. The hook test registers an InstrumentationCallback through
 * InstrumentationInstaller.init, records the resume and pause calls it receives, and then calls
 * finishGameActivities.
 */
package com.nearme.game.sdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.nearme.game.sdk.common.hook.InstrumentationCallback;
import com.nearme.game.sdk.common.instrument.ActivityHookInstrumentation;
import com.nearme.game.sdk.common.instrument.InstrumentationInstaller;
import com.nearme.plugin.framework.PathUtils;
import com.nearme.plugin.framework.PluginFrameworkVersionSpUtils;
import com.nearme.plugin.framework.PluginInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SdkInstallAndHookTest {
    /**
     * Applied to every test here, because the hook test replaces ActivityThread's instrumentation,
     * which activities created later pick up when they are attached.
     */
    @Rule
    public final KeepRobolectricInstrumentation keepInstrumentation = new KeepRobolectricInstrumentation();

    @Test
    public void newerUpdateFileIsInstalledOnceAndANeverInstalledPluginThrows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = "testplugin";
        PluginFrameworkVersionSpUtils versions = PluginFrameworkVersionSpUtils.getInstance(context);
        // Recording installed version 1 and pending update version 2 makes the update file a
        // candidate for installing.
        versions.saveCurInstalledVersion(name, 1);
        versions.saveUpdateVersion(name, 2);
        File installed = new File(PathUtils.getPluginInstallPath(context, name, 1));
        // An empty file serves as installed version 1; the test only checks that it is removed
        // once the update is taken.
        assertTrue(installed.createNewFile());
        try (ZipOutputStream zip = new ZipOutputStream(
                new FileOutputStream(PathUtils.getPluginUpdatePath(context, name, 2)))) {
            // The update zip holds one native library under the running ABI's lib folder, which
            // gives installPlugin something to extract into PathUtils.getLibPath.
            zip.putNextEntry(new ZipEntry("lib/" + Build.CPU_ABI + "/libsomething.so"));
            zip.write(new byte[] {1, 2, 3});
        }

        // The first call takes version 2: both recorded versions become 2 and the old version-1
        // file is deleted.
        assertEquals(PluginInstaller.RESULT_INSTALLED, PluginInstaller.installPlugin(context, name, null));
        assertEquals(2, versions.getCurInstalledVersion(name));
        assertEquals(2, versions.getUpdateVersion(name));
        assertFalse(installed.exists());
        // The three bytes written into the zip entry come out as libsomething.so directly in the
        // lib path, without the lib/<abi>/ prefix.
        assertArrayEquals(new byte[] {1, 2, 3},
                Files.readAllBytes(new File(PathUtils.getLibPath(context), "libsomething.so").toPath()));

        // A second call, with installed and update now equal, reports RESULT_UP_TO_DATE instead of
        // installing again.
        assertEquals(PluginInstaller.RESULT_UP_TO_DATE, PluginInstaller.installPlugin(context, name, null));
        // A name with no recorded versions throws, and the exception's class must be exactly
        // RuntimeException rather than a subclass.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> PluginInstaller.installPlugin(context, "neverinstalled", null));
        assertEquals(RuntimeException.class, e.getClass());
    }

    @Test
    public void updateFileNoNewerThanTheInstalledFileKeepsTheInstalledPlugin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = "sameplugin";
        PluginFrameworkVersionSpUtils versions = PluginFrameworkVersionSpUtils.getInstance(context);
        versions.saveCurInstalledVersion(name, 1);
        versions.saveUpdateVersion(name, 2);
        // both files are the app's own apk, so their version codes are equal
        File installed = new File(PathUtils.getPluginInstallPath(context, name, 1));
        // Copying the running app's package gives both files a real package whose version can be
        // compared.
        Files.copy(new File(context.getPackageCodePath()).toPath(), installed.toPath());
        Files.copy(installed.toPath(), new File(PathUtils.getPluginUpdatePath(context, name, 2)).toPath());

        // The recorded update version 2 is higher than installed 1, yet the files' equal version
        // codes make installPlugin keep the installed plugin: the version stays 1 and the file
        // remains.
        assertEquals(PluginInstaller.RESULT_UP_TO_DATE, PluginInstaller.installPlugin(context, name, null));
        assertEquals(1, versions.getCurInstalledVersion(name));
        assertTrue(installed.exists());
    }

    @Test
    public void hookReportsResumeAndPauseAndFinishesTrackedActivities() {
        // mActivities is static, so it is cleared to drop activities tracked by earlier tests.
        ActivityHookInstrumentation.mActivities.clear();
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        final List<Object> calls = new ArrayList<>();
        // Only resume and pause are recorded, each as a name followed by its activity, so the
        // expected list alternates strings and activities.
        InstrumentationInstaller.init(game.get(), new InstrumentationCallback() {
            public void onActivityCreate(Activity activity) {}
            public void onActivityStart(Activity activity) {}
            public void onActivityResume(Activity activity) { calls.addAll(asList("resume", activity)); }
            public void onActivityPause(Activity activity) { calls.addAll(asList("pause", activity)); }
            public void onActivityStop(Activity activity) {}
            public void onActivityDestroy(Activity activity) {}
        });

        // ActivityController drives each activity through its own instrumentation: the game's was
        // hooked in place, a later one gets ActivityThread's hooked one when it is attached.
        game.pause().resume();
        AppActivity second = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The game was set up before init, so its first resume goes unrecorded; what is seen is
        // the controller's pause and resume, then the second activity's resume during its setup.
        assertEquals(asList("pause", game.get(), "resume", game.get(), "resume", second), calls);

        // A static call that finishes the tracked activities; the second activity, created after
        // init, must now be finishing.
        ActivityHookInstrumentation.finishGameActivities();
        assertTrue(second.isFinishing());
    }
}
