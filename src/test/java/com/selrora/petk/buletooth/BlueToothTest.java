/*
 * Drives BlueToothServer, BlueToothClient and callCmd through Robolectric's Bluetooth shadows,
 * reading results from NativeCallBacks log messages. The server test connects a peer to the server
 * socket and feeds it chunks; text gathers in readDataString until a '!' and is then reported by
 * onSendInfo, while writes go to the peer's sink. The client test sends ACTION_FOUND broadcasts
 * after searchServer, checks the names reported, and joins devices by index. setUp clears the
 * static fields before each test.
 */
package com.selrora.petk.buletooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BlueToothTest {

    @Before
    public void setUp() {
        // server, client and clientSocket are static; clearing them keeps one test's objects out
        // of the next.
        BlueToothServer.server = null;
        BlueToothClient.client = null;
        BlueToothClient.clientSocket = null;
        // All four Bluetooth permissions are granted here; the client test later withdraws
        // CONNECT.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    @Test
    public void serverJoinsChunksUpToTheMarkAndWritesToThePeer() throws Exception {
        BlueToothServer server = BlueToothServer.getInstance();
        server.startServer();
        // deviceConnected returns the socket for a fake peer; the app reads from that socket's
        // input feeder.
        BluetoothSocket peer = shadowOf(BlueToothServer.serverSocket)
                .deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        OutputStream toApp = shadowOf(peer).getInputStreamFeeder();

        send(toApp, "ab");
        // After "ab" the text waits in readDataString and nothing has been reported yet.
        waitFor(() -> server.readDataString.equals("ab"));
        assertTrue(infos().isEmpty());
        // " c!" completes the message: the '!' ends it and is dropped, "ab c" is reported once,
        // and readDataString is emptied.
        send(toApp, " c!");
        waitFor(() -> !infos().isEmpty());
        assertEquals(List.of("onSendInfo(ab c)"), infos());
        assertEquals("", server.readDataString);

        server.writeData("pong");
        // writeData puts the bytes on the peer's output sink, where readNBytes(4) reads exactly
        // "pong".
        assertEquals("pong", new String(shadowOf(peer).getOutputStreamSink().readNBytes(4)));
    }

    @Test
    public void clientListsFoundDevicesPerSearchAndJoinsByIndex() throws Exception {
        BluetoothDevice first = device("00:11:22:33:44:01", "first");
        BluetoothDevice second = device("00:11:22:33:44:02", "second");
        BlueToothClient client = BlueToothClient.getInstance();
        // Each found broadcast after searchServer adds a device, and idle() delivers the
        // broadcast.
        client.searchServer();
        found(first);
        found(second);
        String names = lastNames();
        // The names are joined with one separator character, so the length is 5 + 1 + 6 = 12.
        assertEquals("first".length() + 1 + "second".length(), names.length());
        assertTrue(names.startsWith("first") && names.endsWith("second"));

        // Robolectric's socket does not record its device: make the first one refuse a socket
        shadowOf(first).setShouldThrowSecurityExceptions(true);
        // With CONNECT denied and the first device throwing security exceptions, opening a socket
        // to it fails.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A default handler collects exceptions from the threads the join starts, so an uncaught
        // failure would appear in the list.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            client.joinServer(0);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only new threads whose class is nested in BlueToothService are joined, each for
                // at most 5 seconds.
                if (!before.contains(thread) && thread.getClass().getEnclosingClass() == BlueToothService.class) {
                    thread.join(5_000);
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Joining the first device neither crashes a thread nor reports any info.
        assertEquals(List.of(), uncaught);
        assertTrue(infos().isEmpty());
        // Index 1 picks the second device; once clientSocket is set, feeding "hi!" to it yields
        // onSendInfo(hi).
        client.joinServer(1);
        waitFor(() -> BlueToothClient.clientSocket != null);
        send(shadowOf(BlueToothClient.clientSocket).getInputStreamFeeder(), "hi!");
        waitFor(() -> infos().contains("onSendInfo(hi)"));

        // A new search starts a fresh list, so only "third" is reported and index 1 is out of
        // range.
        client.searchServer();
        found(device("00:11:22:33:44:03", "third"));
        assertEquals("third", lastNames());
        assertThrows(IndexOutOfBoundsException.class, () -> client.joinServer(1));
    }

    @Test
    public void callCmdGivesTheFirstLineHoldingTheFilter() {
        BlueToothServer server = BlueToothServer.getInstance();

        // callCmd runs the command and returns the first output line that contains the filter,
        // here "xb"; no match or a command that fails gives null.
        assertEquals("xb", server.callCmd("printf a\\nxb\\nyb\\n", "b"));
        assertNull(server.callCmd("printf a\\nxb\\n", "z"));
        assertNull(server.callCmd("/no/such/command", "b"));
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static void found(BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastNames() {
        List<String> names = messages().stream().filter(m -> m.startsWith("onSendBluttoothNames("))
                .collect(Collectors.toList());
        // Takes the most recent names message and strips its prefix and closing parenthesis.
        String last = names.get(names.size() - 1);
        return last.substring("onSendBluttoothNames(".length(), last.length() - 1);
    }

    private static List<String> infos() {
        return messages().stream().filter(m -> m.startsWith("onSendInfo(")).collect(Collectors.toList());
    }

    private static List<String> messages() {
        return ShadowLog.getLogsForTag("NativeCallBacks").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static void send(OutputStream out, String chunk) throws Exception {
        out.write(chunk.getBytes());
        out.flush();
    }

    /**
     * Idles the main looper before each check so posted work runs, and fails with "timed out"
     * after 10 seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
