package com.selrora.petk.buletooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;

/**
 * The RFCOMM link between the two phones. The client connects to a found device, the server
 * listens and accepts one client; both sides then read on their own thread and hand every chunk
 * to their BlueToothConnect.
 */
@SuppressLint("MissingPermission")
public class BlueToothService {
	private static BlueToothService instance;
	private final BlueToothConnect connect;
	private BluetoothSocket socket;

	private BlueToothService(BlueToothConnect connect) {
		this.connect = connect;
	}

	public static void createInstance(BlueToothConnect connect) {
		instance = new BlueToothService(connect);
	}

	public static BlueToothService getInstance() {
		return instance;
	}

	/**
	 * Client side: connects to the device on the client's uuid, off the main thread.
	 */
	public void connect(final BluetoothDevice device) {
		new Thread() {
			@Override
			public void run() {
				try {
					BluetoothSocket clientSocket = device.createRfcommSocketToServiceRecord(((BlueToothClient) connect).uuid);
					clientSocket.connect();
					BlueToothClient.clientSocket = clientSocket;
					read(clientSocket);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Server side: listens on the server's uuid now and accepts one client off the main thread.
	 */
	public void start() throws IOException {
		final BlueToothServer server = (BlueToothServer) connect;
		BlueToothServer.serverSocket = server.adapter.listenUsingRfcommWithServiceRecord("BlueToothServer", server.uuid);
		new Thread() {
			@Override
			public void run() {
				try {
					server.socket = BlueToothServer.serverSocket.accept();
					read(server.socket);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void write(byte[] buf) {
		try {
			socket.getOutputStream().write(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void read(BluetoothSocket connected) throws IOException {
		socket = connected;
		InputStream in = connected.getInputStream();
		while (true) {
			// A new buffer each time: readData reads it later, on the UI thread.
			byte[] buffer = new byte[1024];
			int size = in.read(buffer);
			if (size <= 0) {
				break;
			}
			connect.readData(size, buffer);
		}
	}
}
