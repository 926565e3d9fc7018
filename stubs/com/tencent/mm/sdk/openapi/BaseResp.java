/*
 * Stand-in, not the real thing: part of the old WeChat SDK (com.tencent.mm.sdk.openapi), which no
 * registry here serves. WeChat is a host app and a share service and is not rebuilt; this
 * stand-in answers as the WeChat app would (see WXApiStandIn).
 */
package com.tencent.mm.sdk.openapi;

public class BaseResp {
	public int errCode;

	public interface ErrCode {
		int ERR_OK = 0;
	}
}
