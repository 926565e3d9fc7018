package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.storage.UriResolver;

import com.nearme.game.sdk.KeepRobolectricInstrumentation;
import com.selrora.petk.PetSdk;
import com.selrora.petk.Redeem;
import com.selrora.petk.buletooth.BlueToothClient;
import com.selrora.petk.buletooth.BlueToothServer;
import com.selrora.petk.wxapi.WXEntryActivity;

import java.io.File;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the game's Java side in its host (Robolectric stands in for the phone and the
 * other phone's Bluetooth), then does what the native game does: calls each entry point that can
 * run here once, on made-up input, and prints what reached NativeCallBacks. The README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Rule
    public final KeepRobolectricInstrumentation keepInstrumentation = new KeepRobolectricInstrumentation();

    @Test
    public void run() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        PetSdk app = (PetSdk) activity.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        System.out.println("started " + app.getClass().getName() + " with " + activity.getClass().getName());

        System.out.println("pay type from the SIM operator: " + PetSdk.getProvidersName(app));
        System.out.println("file Uri of a missing file: " + UriResolver.getFileUri(app, "", new File("/no/such/file")));

        // Redeem a code: the request goes to the proxy that NetClient is pointed at on this machine.
        Redeem redeem = new Redeem();
        redeem.init();
        redeem.showRedeemDialog();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("DEMO-CODE-0001");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("onRedeemFinish");

        // Bluetooth play, server side: a peer connects and sends one message.
        BlueToothServer.getInstance().startServer();
        BluetoothDevice peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothSocket peerLink = shadowOf(BlueToothServer.serverSocket).deviceConnected(peer);
        OutputStream toGame = shadowOf(peerLink).getInputStreamFeeder();
        toGame.write("hello pet!".getBytes());
        toGame.flush();
        waitFor("onSendInfo");

        // Bluetooth play, client side: a search finds the peer.
        BlueToothClient.getInstance().searchServer();
        shadowOf(peer).setName("Peer phone");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        waitFor("onSendBluttoothNames");

        // WeChat sharing: the WeChat stand-in answers by starting WXEntryActivity.
        WechatSocial.sendMassage("I found a new pet!");
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        waitFor("onSendWXMessage");

        // Last, as it hooks the activities' instrumentation before its installer check stops it.
        try {
            app.initSdk();
        } catch (RuntimeException e) {
            System.out.println("channel SDK not started: its plugin is not installed on this phone");
        }

        System.out.println("what reached the native game:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeCallBacks")) {
            System.out.println("  " + item.msg);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until NativeCallBacks has logged the call, for at most 10 s. */
    private static void waitFor(String call) throws InterruptedException {
        for (int tries = 0; tries < 500; tries++) {
            idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeCallBacks")) {
                if (item.msg.startsWith(call)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        System.out.println(call + " did not arrive");
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
