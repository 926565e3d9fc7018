/*
 * Receives what the WeChat app sends back to this app and passes the outcome on as a true/false
 * flag. On creation it builds and registers its own IWXAPI, then hands the launching intent to
 * handleIntent with itself as the event handler. The SDK then calls onReq or onResp, which report
 * through the shared WechatSocial singleton. onResp then closes the activity. Every string it uses
 * is rebuilt at run time from one XOR-encoded table.
 */
package com.selrora.petk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.cocos2dx.cpp.WechatSocial;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static short[] encoded = {25232, 25247, 25218, 25257, 25267, 25250, 25269, 25222, 25252, 25267, 25262, 25265,
			25262, 25267, 25278, 25319, 25256, 25257, 25220, 25269, 25250, 25254, 25267, 25250, 25319, 25237, 25266,
			25257, 24966, 24969, 25026, 24978, 25032, 24979, 25029, 25026, 25029, 25031, 24980, 25033, 25032, 25029,
			24976, 25027, 24980, 25025, 22163, 22172, 22231, 22151, 22237, 22150, 22224, 22231, 22224, 22226, 22145,
			22236, 22237, 22224, 22149, 22230, 22145, 22228, 30593, 30612, 30597, 22423, 22422, 22442, 22429, 22409,
			-13213, -13194, -13209, -11606, -11605, -11625, -11616, -11594, -11595, -11547, -11593, -11600, -11605,
			14670, 14657, 14602, 14682, 14592, 14683, 14605, 14602, 14605, 14607, 14684, 14593, 14592, 14605, 14680,
			14603, 14684, 14601};

	/**
	 * Built once, at class load, from the 18-entry slice starting at 85.
	 */
	public static String APP_ID = decode(85, 103, 14649);

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println(decode(0, 28, 25287));
		super.onCreate(savedInstanceState);
		
	    api = WXAPIFactory.createWXAPI(this, decode(28, 46, 25073), false);
	    api.registerApp(decode(46, 64, 22244));
        // This dispatches the intent that started the activity, so onReq or onResp can run before
        // onCreate returns.
        api.handleIntent(getIntent(), this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the first launch intent, and
        // handleIntent would process that one again.
        setIntent(intent);
        // api is set in onCreate, which runs before any new intent arrives.
        api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		
		Log.v(decode(64, 67, 30705), decode(67, 72, 22520));
        // Every incoming request reports success, and unlike onResp it leaves the activity open.
        WechatSocial.getInstance().sendMessageRespond(true);
	}

	@Override
	public void onResp(BaseResp resp) {
		
		Log.v(decode(72, 75, -13293), decode(75, 85, -11579));

		// Only ERR_OK reports true; any other code, a cancel included, reports false.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
		    WechatSocial.getInstance().sendMessageRespond(true);
			break;
		default:
		    WechatSocial.getInstance().sendMessageRespond(false);
			break;
		}
		// Closes the activity after each response, whatever its code.
		finish();
	}

	// Decodes the slice [start, end) of the encoded table by XOR with key.
	private static String decode(int start, int end, int key) {
		// The result has end - start chars, so decode(64, 67, k) gives 3 and start == end gives an
		// empty string; the slice must lie inside the table.
		char[] chars = new char[end - start];
		for (int j = 0; j < end - start; j++) {
			// Only the low 16 bits survive the cast to char, so negative keys such as -13293 work
			// like any other.
			chars[j] = (char) (encoded[start + j] ^ key);
		}
		return new String(chars);
	}
}
