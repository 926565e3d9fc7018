/*
 * Receives the server's verdict on one redeem code as a ResultRedeemMessage.
 */
package com.dalbevex.redeem.sdk;

import com.dalbevex.redeem.sdk.bean.ResultRedeemMessage;

public interface RedeemCallback {
	void onVerifierResult(ResultRedeemMessage resultMsg);
}
