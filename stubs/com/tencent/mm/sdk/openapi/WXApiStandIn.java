/*
 * Stand-in, not the real thing: what the WeChat app does with the old WeChat SDK's calls. WeChat
 * is a host app and a share service and is not rebuilt. A request sent by a registered app is
 * answered at once with ERR_OK, by starting the app's <package>.wxapi.WXEntryActivity with the
 * answer in its intent, as WeChat does after a share.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXApiStandIn implements IWXAPI {
	/** An intent extra holding a response's errCode. */
	public static final String EXTRA_RESP_ERR_CODE = "wxapi_resp_err_code";
	/** An intent extra marking a request from WeChat. */
	public static final String EXTRA_REQ = "wxapi_req";

	private final Context context;
	private String appId;

	WXApiStandIn(Context context) {
		this.context = context;
	}

	@Override
	public boolean registerApp(String appId) {
		this.appId = appId;
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent.hasExtra(EXTRA_RESP_ERR_CODE)) {
			BaseResp resp = new BaseResp();
			resp.errCode = intent.getIntExtra(EXTRA_RESP_ERR_CODE, 0);
			handler.onResp(resp);
			return true;
		}
		if (intent.hasExtra(EXTRA_REQ)) {
			handler.onReq(new BaseReq());
			return true;
		}
		return false;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		if (appId == null) {
			return false;
		}
		Intent answer = new Intent()
				.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
				.putExtra(EXTRA_RESP_ERR_CODE, BaseResp.ErrCode.ERR_OK)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(answer);
		return true;
	}
}
