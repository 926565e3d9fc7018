/*
 * Holds the base URI and redeem API strings, each decoded from a masked table when the class
 * loads, plus the two state codes that RedeemVerifier compares against and assigns.
 */
package com.dalbevex.redeem.sdk.net;

public class NetConstants {
	// XOR-masked string table, read through decode()
	private static short[] encodedStrings = {-22539, -22551, -22551, -22547, -22617, -22606, -22606, -22536, -22555, -22530, -22539,
			-22532, -22541, -22534, -22536, -22605, -22546, -22539, -22532, -22545, -22536, -22551, -22540, -22544,
			-22536, -22546, -22605, -22530, -22541, -22606, 20594, 20590, 20590, 20586, 20512, 20533, 20533, 20607,
			20578, 20601, 20594, 20603, 20596, 20605, 20607, 20532, 20585, 20594, 20603, 20584, 20607, 20590, 20595,
			20599, 20607, 20585, 20532, 20601, 20596, 20533, 20603, 20586, 20595, 20533, 20601, 20597, 20606, 20607,
			20533, 20607, 20578, 20601, 20594, 20603, 20596, 20605, 20607};

	/**
	 * encodedStrings is declared above these fields, so it is filled before they initialize;
	 * moving it below them would hand decode a null array. The fields are not final, so they can
	 * be reassigned.
	 */
	public static String BASE_URI = decode(0, 30, -22627);

	public static String REDEEM_DATA_API = decode(30, 77, 20506);

	/**
	 * Compared against the state code parsed from the response; the error code below is assigned
	 * locally in onFailure.
	 */
	public static final int REDEEM_DATA_CODE_SUCCEED = 1000;
	public static final int REDEEM_DATA_CODE_NET_ERROR = -1;

	/**
	 * Same slice-and-XOR rule as the other decode methods; the slices 0–30 and 30–77 together
	 * cover the whole table.
	 */
	private static String decode(int start, int end, int key) {
		char[] chars = new char[end - start];
		for (int i = 0; i < end - start; i++) {
			chars[i] = (char) (encodedStrings[start + i] ^ key);
		}
		return new String(chars);
	}

}
