package com.dalbevex.redeem.sdk.bean;

/**
 * One reward of a redeemed code.
 */
public class Item {
	public String name;
	public long value;
}
