package com.dalbevex.redeem.sdk.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The verdict on one redeem code. stateCode 1000 is success; items stays empty unless the server
 * sent rewards.
 */
public class ResultRedeemMessage {
	public int stateCode;
	public String stateReason;
	public String redeemCode;
	public List<Item> items = new ArrayList<Item>();
	public String contentId;
	public int contentNum;
}
