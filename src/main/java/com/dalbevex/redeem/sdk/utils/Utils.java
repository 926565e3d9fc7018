/*
 * Helpers for a formatted current date, manifest metadata lookup and a hex digest, which
 * RedeemVerifier uses to read its credentials and sign requests.
 */
package com.dalbevex.redeem.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
	// XOR-masked string table, read through decode()
	private static short[] encodedStrings = {-21600, -21600, -21600, -21600, -21612, -21612, -21571, -21571, 23637, 23644, 23597,
			29362, 29363, 29345, 29386, 29407, 17517};

	public static String getDateOrder() {
		// The eight-character pattern is decoded from the table, and the current time is formatted
		// with the default locale and time zone.
		SimpleDateFormat sDateFormat = new SimpleDateFormat(decode(0, 8, -21543));
		return sDateFormat.format(new Date());
	}

	public static String getMetaData(Context context, String name) {
		// Starts as an empty string, so missing metadata, a missing key or an unknown package all
		// return "" instead of throwing.
		String id = "";
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData == null)
				return id;

			if(!ai.metaData.containsKey(name)) {
				return id;
			}


			id = ai.metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return id;
	}
	public static String stringToMD5(String plainText) {
		// Returns null when either the algorithm name or the charset decoded from the table is
		// unsupported.
		byte[] secretBytes = null;
		try {
			secretBytes = MessageDigest.getInstance(decode(8, 11, 23576)).digest(
					plainText.getBytes(decode(11, 16, 29415)));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		// & 0xff turns a signed byte such as -1 into 255 ("ff"), and values below 0x10 get a
		// one-character prefix, so 0x0a also yields two characters and the result is twice the
		// digest length.
		StringBuilder md5code = new StringBuilder(2 * secretBytes.length);
		for (int i = 0; i < secretBytes.length; i++) {
			int tmp = secretBytes[i] & 0xff;
			if (tmp < 0x10) {
				md5code.append(decode(16, 17, 17501));
			}

			md5code.append(Integer.toHexString(tmp));
		}

		return md5code.toString();
	}

	/**
	 * Same slice-and-XOR rule as the other classes: decode(11, 16, k) yields five characters, and
	 * decode(16, 17, k) yields one.
	 */
	private static String decode(int start, int end, int key) {
		char[] chars = new char[end - start];
		for (int i = 0; i < end - start; i++) {
			chars[i] = (char) (encodedStrings[start + i] ^ key);
		}
		return new String(chars);
	}
}
