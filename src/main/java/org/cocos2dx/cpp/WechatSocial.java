/*
 * Keeps one shared link to the WeChat SDK for the native side. getInstance creates the instance
 * lazily and registers it with an IWXAPI built from AppActivity's context. sendMassage wraps a
 * string in a text-message request and sends it through that link. When WeChat answers,
 * WXEntryActivity calls sendMessageRespond, which forwards the flag to
 * NativeCallBacks.onSendWXMessage. Strings come from an XOR-decoded table, as in WXEntryActivity.
 */
package org.cocos2dx.cpp;

import android.graphics.Bitmap;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.selrora.petk.wxapi.WXEntryActivity;

import java.io.ByteArrayOutputStream;

public class WechatSocial {
	private static short[] encoded = {-14311, -14293, -14291, -14298, -14289, -14278, -14307, -14303, -14291, -14297, -14289,
			-14302, -14226, -14295, -14293, -14278, -14329, -14304, -14275, -14278, -14289, -14304, -14291, -14293,
			-14234, -14233, -14226, -14276, -14277, -14304, 10672, 10687, 10740, 10660, 10750, 10661, 10739, 10740,
			10739, 10737, 10658, 10751, 10750, 10739, 10662, 10741, 10658, 10743, 13153, 13166, 13093, 13173, 13103,
			13172, 13090, 13093, 13090, 13088, 13171, 13102, 13103, 13090, 13175, 13092, 13171, 13094, 14209, 14222,
			14277, 14229, 14287, 14228, 14274, 14277, 14274, 14272, 14227, 14286, 14287, 14274, 14231, 14276, 14227,
			14278};
	public static String APP_ID = decode(66, 84, 14326);
	private static WechatSocial instance;
	private IWXAPI api;
	static WXEntryActivity activity;

	public static WechatSocial getInstance(){
		if (instance == null){
			System.out.println(decode(0, 30, -14258));
			instance = new WechatSocial();
			// Registration runs before the instance is returned, so api is set for every later
			// caller.
			instance.regToWx();
		}
		return instance;
	}
	
	private void regToWx(){
		// AppActivity must already supply a context when the first getInstance call happens.
		api = WXAPIFactory.createWXAPI(AppActivity.getContext(), decode(30, 48, 10695), true);
		api.registerApp(decode(48, 66, 13078));
	}
	
	private static byte[] bmpToByteArray(final Bitmap bmp) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 does not change the output.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		byte[] result = output.toByteArray();
		try{
			// The bytes are already copied out, so a failure here is only logged and the result is
			// still returned.
			output.close();
		}catch (Exception e){
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static void sendMassage(String str){
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = new WXMediaMessage(new WXTextObject(str));
		// Calling getInstance first means the request goes through an api that is already
		// registered, even if this is the first call.
		getInstance().api.sendReq(req);
	}

	public void sendMessageRespond (boolean respond){
		NativeCallBacks.onSendWXMessage(respond);
	}

	// Decodes the slice [start, end) of the encoded table by XOR with key.
	private static String decode(int start, int end, int key) {
		// Same slice-and-XOR scheme as in WXEntryActivity, applied to this class's own table.
		char[] chars = new char[end - start];
		for (int j = 0; j < end - start; j++) {
			chars[j] = (char) (encoded[start + j] ^ key);
		}
		return new String(chars);
	}
}
