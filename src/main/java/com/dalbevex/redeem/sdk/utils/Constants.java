/*
 * Holds two metadata key names, each decoded at class load from a 52-element table by the same
 * slice-and-XOR rule used elsewhere.
 */
package com.dalbevex.redeem.sdk.utils;

public class Constants {
	// XOR-masked string table, read through decode()
	private static short[] encodedStrings = {26275, 26296, 26289, 26274, 26293, 26276, 26297, 26301, 26293, 26275, 26287, 26274,
			26293, 26292, 26293, 26293, 26301, 26287, 26289, 26272, 26272, 26287, 26297, 26292, -11134, -11111, -11120,
			-11133, -11116, -11131, -11112, -11108, -11116, -11134, -11122, -11133, -11116, -11115, -11116, -11116,
			-11108, -11122, -11120, -11135, -11135, -11122, -11134, -11116, -11118, -11133, -11116, -11131};

	/**
	 * Redeem SDK APP_ID metadata name.
	 */
	public static String DALBEVEX_REDEEM_APP_ID_META = decode(0, 24, 26352);

	/**
	 * Redeem SDK APP_SECRET metadata name.
	 */
	public static String DALBEVEX_REDEEM_APP_SECRET_META = decode(24, 52, -11055);

	/**
	 * Depends on encodedStrings being declared above the two fields so it is filled before they
	 * initialize; slices 0–24 and 24–52 split the table with no overlap.
	 */
	private static String decode(int start, int end, int key) {
		char[] chars = new char[end - start];
		for (int i = 0; i < end - start; i++) {
			chars[i] = (char) (encodedStrings[start + i] ^ key);
		}
		return new String(chars);
	}
}
