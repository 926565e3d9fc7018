/*
 * Runs the server side of a Bluetooth link for the cocos2d-x activity. getInstance creates one
 * shared object and calls init, which takes the default adapter and uses reflection to ask it to
 * stay connectable and discoverable. startServer hands the object to BlueToothService and starts
 * it. writeData then sends trimmed text through that service, while readData gathers incoming
 * chunks on the UI thread and passes each message ending in '!' to native code. getMacAddress
 * reads an address by running a command and parsing its output, and literal texts are rebuilt at
 * run time by XORing slices of short tables with per-call keys.
 */
package com.selrora.petk.buletooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.UUID;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.NativeCallBacks;

/**
 * 蓝牙服务端类
 * */
public class BlueToothServer extends BlueToothConnect {
	BluetoothAdapter adapter;
	BluetoothDevice device;
	static BlueToothServer server;
	/**
	 * Both values are built while the object is constructed; UUID.fromString throws
	 * IllegalArgumentException if its text is not in UUID form, which would make new
	 * BlueToothServer() fail.
	 */
	final String SPP_UUID = decodeString(0, 36, 9886);
	UUID uuid = UUID.fromString(decodeString(36, 72, 4967));
	public static BluetoothServerSocket serverSocket = null;
	BluetoothSocket socket = null;
	/**
	 * Holds the text of a message still being received; the UI-thread runnable in readData appends
	 * to it and clears it once a chunk ends in '!'.
	 */
	public String readDataString="";
	public void init() {
		this.type = 1;
		adapter = BluetoothAdapter.getDefaultAdapter();
		// A missing adapter only shows a toast and does not return, so the reflective calls below
		// then run against a null receiver, throw NullPointerException, and are caught.
		if (adapter == null) {
			Toast.makeText(
					AppActivity.getInstance(),
					decodeString(181, 194, 17307),
					Toast.LENGTH_LONG).show();
		}

		try {
			// getMethod finds only public methods; if no method of this name takes one int, it
			// throws NoSuchMethodException, which the catch prints so init still returns normally.
			Method mDiscoverableTimeout = BluetoothAdapter.class
					.getMethod(
							decodeString(194, 216, 26381),
							new Class[] { int.class }
							);

			mDiscoverableTimeout.setAccessible(true);
			Method setScanMode = BluetoothAdapter.class.getMethod(
					decodeString(216, 227, 28260),
					new Class[] { int.class, int.class }
					);
			setScanMode.setAccessible(true);

			// The single-int method is invoked first and the two-int one second, both with 30000,
			// and their reflective results are discarded.
			mDiscoverableTimeout.invoke(adapter, new Object[] { 30000 });
			setScanMode.invoke(adapter, new Object[] {BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, 30000 });

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String getMacAddress() {
		// callCmd gives the first output line containing the filter text, or null when none
		// matches or the command fails, in which case a fixed fallback text is returned; a
		// non-null line lacking the marker below is returned as is.
		String address = callCmd(decodeString(94, 110, 24074), decodeString(110, 116, 30561));
		if (address == null) {
			address = decodeString(116, 126, 32677);

		} else if (address.length() > 0 && address.contains(decodeString(126, 132, 31587))) {
			// Keeps the text from six characters past where the marker starts up to, but not
			// including, the last character; e.g. a 20-character line with the marker at index 4
			// gives substring(10, 19), nine characters.
			String mac = address
					.substring(address.indexOf(decodeString(132, 138, 32028)) + 6, address.length() - 1);
			Log.i(decodeString(138, 142, 32595), decodeString(142, 146, 24209) + mac + decodeString(146, 159, 26069) + mac.length());
			if (mac.length() > 1) {
				// replaceAll and split both treat their argument as a regular expression, so
				// removing matches and joining the split pieces leaves the text without anything
				// either pattern matches.
				mac = mac.replaceAll(decodeString(159, 160, 24123), "");
				String joined = "";
				String[] parts = mac.split(decodeString(160, 161, 28788));
				for (int i = 0; i < parts.length; i++) {
					joined = joined + parts[i];
				}
				address = joined;
			}
			Log.i(decodeString(161, 165, 25269), address + decodeString(165, 181, 23489) + address.length());

		}
		return address;
	}
	/***
	 * 执行cmd命令
	 * 
	 * @param cmd
	 *            命令内容
	 * @param filterStr
	 *            过滤字符串
	 * @return 第一行包含过滤字符串的输出，没有则为null
	 */
	public String callCmd(String cmd, String filterStr) {
		String result = null;
		String line = "";
		Process proc = null;
		try {
			// Runtime.exec(String) splits the command on whitespace and runs it directly, with no
			// shell, so pipes or redirections in cmd are not interpreted.
			proc = Runtime.getRuntime().exec(cmd); // 执行命令
			InputStreamReader is = new InputStreamReader(proc.getInputStream());
			BufferedReader br = new BufferedReader(is);
			// Stops at the first line containing filterStr. If no line matches, line is null at
			// end of output, so the result is null, as it stays when exec or reading throws.
			while ((line = br.readLine()) != null && !line.contains(filterStr)) {
				Log.i(decodeString(84, 88, 5369), decodeString(88, 94, 11724) + line);
			}
			result = line;
			Log.i(decodeString(72, 76, 4085), decodeString(76, 84, 8154) + result);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Destroying the process also closes its streams, and so the reader.
			if (proc != null) {
				proc.destroy();
			}
		}
		return result;

	}

	public void setDiscoverableTimeout(int timeout) {
		BluetoothAdapter.getDefaultAdapter();
	}

	public void startServer() {

		try {
			System.out.println(decodeString(227, 250, -32262));
			// The service receives this server before start is called on the shared instance; any
			// exception from either is printed and swallowed, so callers get no sign of failure.
			BlueToothService.createInstance(this);
			Intent discoverableIntent = new Intent(
					decodeString(250, 303, -28660));
			discoverableIntent.putExtra(
					decodeString(303, 356, -29290),
					300);	
			BlueToothService.getInstance().start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static BlueToothServer getInstance() {

		// Created and initialised on the first call only; later calls return the same object
		// without running init again, and there is no locking around the check.
		if (server == null) {
			server = new BlueToothServer();
			server.init();
		}
		return server;
	}

	public void writeData(String string){
		Log.d(decodeString(356, 371, -24359), decodeString(371, 384, -22419));
		// getBytes uses the platform default charset, and the printed length counts chars, not
		// bytes, so the two differ for non-ASCII text; a null argument throws at trim.
		string = string.trim();
		System.out.println(decodeString(384, 397, -26830)+string.length());
		System.out.println(new String(string.getBytes()));
		BlueToothService.getInstance().write(string.getBytes());
	}
	/**
	 * Called once per received chunk; size must be at least 1 and within buf, since buf[size-1] is
	 * read, and a '!' anywhere but the last byte does not end the message.
	 */
	@Override
	public void readData(final int size, final byte[] buf) {
		// buf is the caller's array itself, not a copy, and the runnable reads it later on the UI
		// thread.

		AppActivity.getInstance().runOnUiThread(new Runnable() {
			private static short[] encodedTags = {-23919, -23873, -23898, -23882, -23929, -23876, -23876, -23897,
					-23877, -23936, -23882, -23903, -23899, -23882, -23903, -23821, -23903, -23882, -23886, -23881,
					-23913, -23886, -23897, -23886};

			@Override
			public void run() {
				// Only the first size bytes are decoded, with the default charset; a character
				// whose bytes are split between two chunks is decoded separately in each, not
				// rejoined.
				String info = new String(buf, 0, size);
				readDataString += info;
					// 数据以 '!' 结尾表示一条消息接收完毕
					if (buf[size-1] == '!') {
						// Drops the final '!' from the gathered text; e.g. chunks " ab" and "c!"
						// give " abc!", then " abc", then "abc" after trim.
						String dataResult = readDataString.substring(0,readDataString.length() -1);
						dataResult = dataResult.trim();
						System.out.println(dataResult);
						NativeCallBacks.onSendInfo(dataResult);
						Log.d(decodeTag(0, 24, -23853), readDataString);
						// Clearing here makes the next chunk start a new message.
						readDataString = "";
					}
			}

			// Uses the same XOR scheme as decodeString, but over this runnable's own table.
			private static String decodeTag(int offset, int end, int xorkey) {
				char[] c = new char[end - offset];
				for (int i = 0; i < end - offset; i++) {
					c[i] = (char) (encodedTags[offset + i] ^ xorkey);
				}
				return new String(c);
			}
		});
	}
	/**
	 * Each decodeString call names its own half-open [offset, end) slice of this table and its own
	 * key.
	 */
	private static short[] encodedStrings={
		9976, 9983, 9894, 9897, 9981, 9902, 9978, 9902, 9907, 9983, 9976, 9983, 9981, 9907,
		9903, 9903, 9978, 9979, 9907, 9894, 9983, 9901, 9895, 9907, 9902, 9894, 9902, 9902, 9900, 9902, 9902, 9981,
		9895, 9983, 9896, 9896, 4865, 4870, 4959, 4944, 4868, 4951, 4867, 4951, 4938, 4870, 4865, 4870, 4868, 4938,
		4950, 4950, 4867, 4866, 4938, 4959, 4870, 4948, 4958, 4938, 4951, 4959, 4951, 4951, 4949, 4951, 4951, 4868,
		4958, 4870, 4945, 4945, 3969, 3984, 3974, 3969, 8104, 8127, 8105, 8111, 8118, 8110, 8160, 8186, 5261, 5276,
		5258, 5261, 11680, 11685, 11682, 11689, 11766, 11756, 24168, 24191, 24185, 24179, 24168, 24165, 24178,
		24106, 24163, 24172, 24169, 24165, 24164, 24172, 24163, 24173, 30505, 30518, 30464, 30469, 30469, 30483,
		244, 377, 11871, -5444, -32599, -2990, 5989, 6208, 244, 377, 31531, 31540, 31490, 31495, 31495, 31505,
		32084, 32075, 32125, 32120, 32120, 32110, 32551, 32566, 32544, 32551, 24284, 24304, 24306, 24235, 26101,
		26008, 26036, 26038, 26107, 26041, 26032, 26043, 26034, 26017, 26045, 26095, 26101, 24091, 28750, 25281,
		25296, 25286, 25281, 23521, 23475, 23460, 23474, 23476, 23469, 23477, 23535, 23469, 23460, 23471, 23462,
		23477, 23465, 23547, 23521, -13246, 8656, 9377, 9652, 3478, 9652, 3478, 9908, 8346, -14522, 12738, 5841,
		17316, 26494, 26472, 26489, 26441, 26468, 26494, 26478, 26466, 26491, 26472, 26495, 26476, 26479, 26465,
		26472, 26457, 26468, 26464, 26472, 26466, 26488, 26489, 28183, 28161, 28176, 28215, 28167, 28165, 28170,
		28201, 28171, 28160, 28161, -32357, -32364, -32354, -32376, -32363, -32365, -32354, -32294, -32375, -32370,
		-32357, -32376, -32370, -32343, -32353, -32376, -32372, -32353, -32376, -32294, -32376, -32369, -32364,
		-28563, -28574, -28568, -28546, -28573, -28571, -28568, -28638, -28562, -28576, -28551, -28567, -28552,
		-28573, -28573, -28552, -28572, -28638, -28563, -28568, -28563, -28548, -28552, -28567, -28546, -28638,
		-28563, -28561, -28552, -28571, -28573, -28574, -28638, -28578, -28599, -28579, -28583, -28599, -28577,
		-28584, -28589, -28600, -28603, -28577, -28593, -28605, -28582, -28599, -28578, -28595, -28594, -28608,
		-28599, -29193, -29192, -29198, -29212, -29191, -29185, -29198, -29256, -29196, -29190, -29213, -29197,
		-29214, -29191, -29191, -29214, -29186, -29256, -29193, -29198, -29193, -29210, -29214, -29197, -29212,
		-29256, -29197, -29202, -29214, -29212, -29193, -29256, -29230, -29217, -29243, -29227, -29223, -29248,
		-29229, -29244, -29225, -29228, -29222, -29229, -29239, -29230, -29245, -29244, -29225, -29246, -29217,
		-29223, -29224, -24421, -24395, -24404, -24388, -24435, -24394, -24394, -24403, -24399, -24438, -24388,
		-24405, -24401, -24388, -24405, -22502, -22497, -22524, -22503, -22520, -22487, -22516, -22503, -22516,
		-22451, -22497, -22504, -22525, -26815, -26810, -26816, -26852, -26786, -26793, -26788, -26795, -26810,
		-26790, -26862, -26865, -26862
	};
	/**
	 * Each char is the table entry XOR the key, cast to char so only the low 16 bits stay; e.g.
	 * entry -2 with key 1 gives -1, which becomes char 65535. end must not be below offset or past
	 * the table.
	 */
	private static String decodeString(int offset,int end, int xorkey){
   	 	char[] c=new char[end-offset];
   	 	for(int i=0;i<end-offset;i++){
   	 		c[i]=(char)(encodedStrings[offset+i]^xorkey);
   	 	}
   	 	return new String(c);
   }
}
