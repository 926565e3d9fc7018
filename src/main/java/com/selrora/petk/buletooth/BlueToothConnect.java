package com.selrora.petk.buletooth;

/**
 * One side of a Bluetooth game: the server (type 1) or the client (type 2). BlueToothService
 * hands it every chunk it reads.
 */
public abstract class BlueToothConnect {
	public int type;

	public abstract void readData(int size, byte[] buf);
}
