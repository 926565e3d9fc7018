/*
 * Verifies a redeem code against a remote service and passes the parsed result to a
 * caller-supplied callback. init stores the context and creates the single instance, whose
 * constructor builds the shared dialog, so the dialog methods and the requestRedeem overloads
 * depend on init having run first. The three-argument requestRedeem reads an app id and secret
 * from the app's manifest metadata, signs them together with the code, and posts the parameters
 * through NetClient. The anonymous response handler fills a ResultRedeemMessage, increments a
 * per-content counter in shared preferences on success, and calls the optional dialog callback
 * before the SDK callback.
 */
package com.dalbevex.redeem;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dalbevex.redeem.sdk.RedeemCallback;
import com.dalbevex.redeem.sdk.bean.Item;
import com.dalbevex.redeem.sdk.bean.ResultRedeemMessage;
import com.dalbevex.redeem.sdk.net.NetClient;
import com.dalbevex.redeem.sdk.net.NetConstants;
import com.dalbevex.redeem.sdk.utils.SharedPreferencesUtils;
import com.dalbevex.redeem.sdk.utils.Utils;
import com.dalbevex.redeem.ui.RedeemDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemVerifier {
	/**
	 * Assigned lazily by getInstance, so the constructor, and with it the dialog creation, runs
	 * only on the first call.
	 */
	public static RedeemVerifier instance;
	/**
	 * Static so the static dialog methods can reach it; it stays null until getInstance first
	 * runs, which is why showRedeemDialog and dismisRedeemDialog need init first.
	 */
	static RedeemDialog redeemDialog;
	/**
	 * Set by init and read on every request path for metadata lookups, preference counters and the
	 * failure toast.
	 */
	private static Context mContext;
	// XOR-masked string table, read through decode()
	private static short[] encodedStrings = {15581, 15558, 15567, 15580, 15563, 15578, 15559, 15555, 15563, 15581, 15569, 15580,
			15563, 15562, 15563, 15563, 15555, 15569, 15567, 15582, 15582, 15569, 15559, 15562, 15827, 15816, 15809,
			15826, 15813, 15828, 15817, 15821, 15813, 15827, 15839, 15826, 15813, 15812, 15813, 15813, 15821, 15839,
			15809, 15824, 15824, 15839, 15827, 15813, 15811, 15826, 15813, 15828, 8894, 8879, 8879, 8832, 8886, 8891,
			8930, 16115, 16052, 16037, 16037, 16010, 16038, 16048, 16054, 16039, 16048, 16033, 16104, 10227, 10151,
			10160, 10161, 10160, 10160, 10168, 10122, 10166, 10170, 10161, 10160, 10216, 14522, 14509, 14508, 14509,
			14509, 14501, 14487, 14507, 14503, 14508, 14509, 8558, 8575, 8575, 8528, 8550, 8555, 12116, 12108, 12107,
			12106, 12097, 14845, 14832, 14761, 14765, 14845, 14843, 14843, 14842, 14843, 14832, 14843, 14846, 14764,
			4626, 4616, 4614, 4623, 15391, 15363, 15363, 15367, 15437, 15448, 15448, 15378, 15375, 15380, 15391, 15382,
			15385, 15376, 15378, 15449, 15364, 15391, 15382, 15365, 15378, 15363, 15390, 15386, 15378, 15364, 15449,
			15380, 15385, 15448, 15382, 15367, 15390, 15448, 15380, 15384, 15379, 15378, 15448, 15378, 15375, 15380,
			15391, 15382, 15385, 15376, 15378};

	/**
	 * Private so instances come only from getInstance; creating the dialog here ties it to the
	 * single instance.
	 */
	private RedeemVerifier() {
		redeemDialog = new RedeemDialog();
	}

	/**
	 * Not synchronized: the first call creates the instance and later calls return that same
	 * object.
	 */
	private static RedeemVerifier getInstance() {
		if (instance == null) {
			instance = new RedeemVerifier();
		}

		return instance;
	}

	/**
	 *
	 * @param context :Processing context of Activity.
	 */
	public static void init(Context context) {
		// Must run before any request, because requestRedeem reads metadata and preferences
		// through this context.
		mContext = context;

		// Called only to build the instance and its dialog; the returned value is not kept here.
		getInstance();
	}

	/**
	 * showRedeemDialog
	 * @param context :Processing context of Activity.
	 * @param redeemCallback :Processing results callback.
	 */
	public static void showRedeemDialog(Activity context, final RedeemCallback redeemCallback) {
		// The listener is replaced on every call, so only the callback from the latest
		// showRedeemDialog receives the entered code.
		redeemDialog.dialogOnClickListener(new RedeemDialog.CustomeDialogOnClickListener(){
			@Override
			public void confirmCallback(String code) {
				// Passes null as the dialog callback, so only redeemCallback is told the result.
				requestRedeem(code, redeemCallback, null);
			}
		});
		redeemDialog.showCustomizeDialog(context);
	}

	public static void dismisRedeemDialog() {
		redeemDialog.dismiss();
	}

	public static void requestRedeem(String redeemCode, final RedeemCallback sdkCallback) {
		requestRedeem(redeemCode, sdkCallback, null);
	}

	public static void requestRedeem(String redeemCode, final RedeemCallback sdkCallback, DialogNetCallback dialogNetCallback) {
		// Each decode call XORs a slice of encodedStrings with its key to produce a metadata key
		// name; getMetaData returns an empty string when metadata or the key is absent, and the
		// request is still sent with that value.
		String appid = Utils.getMetaData(mContext, decode(0, 24, 15502));
		String appsecret = Utils.getMetaData(mContext, decode(24, 52, 15744));

		// Both public overloads end here; they differ only in whether a dialog callback is
		// supplied.
		requestRedeem(redeemCode, appid, appsecret, sdkCallback, dialogNetCallback);
	}

	/**
	 * Core request method (private)
	 */
	private static void requestRedeem(final String redeemCode, String appid, String appsecret, final RedeemCallback sdkCallback, final DialogNetCallback dialogNetCallback) {
		final RequestParams requestParams = new RequestParams();
		// The signed text joins three decoded fragments with appid, appsecret and the code, and
		// stringToMD5 turns it into lowercase hex; the secret is never sent as a parameter, only
		// this digest.
		String redeemMd5 = Utils.stringToMD5(decode(52, 59, 8927) + appid + decode(59, 71, 16085) + appsecret + decode(71, 84, 10197) + redeemCode);
		// Four parameters are sent: the code, the app id, a fixed decoded value and the digest.
		requestParams.put(decode(84, 95, 14536), redeemCode);
		requestParams.put(decode(95, 101, 8463), appid);
		requestParams.put(decode(101, 106, 12068), decode(106, 119, 14792));
		requestParams.put(decode(119, 123, 4705), redeemMd5);

		// The post target comes from this class's own table; the anonymous handler below runs when
		// the request completes.
		NetClient.post(decode(123, 170, 15479), requestParams, new AsyncHttpResponseHandler() {
			// XOR-masked string table, read through decodeMessage()
			private final short[] encodedMessages = {12052, 12069, 12083, 12084, 12073, 14090, 14091, 14115, 14084, 14092, 14089,
					14096, 14103, 14080, 14175, 11562, 11563, 11523, 11556, 11564, 11561, 11568, 11575, 11552, 11647,
					19480, 16646, 27674, 28055, 23878, 16548, 26211, 4967, -26436, -32122, -26466, 18443, 18490, 18476,
					18475, 18486, 18664, 18665, 18644, 18674, 18660, 18660, 18658, 18676, 18676, 18621, 25099, 25098,
					25112, 25203, 25190, 17534, 17487, 17497, 17502, 17475, 16456, 16395, 16391, 16390, 16412, 16397,
					16390, 16412, 16466, 25525, 25506, 25524, 25522, 25515, 25523, 25476, 25512, 25513, 25523, 25506,
					25513, 25523, 25833, 25836, 25849, 25836, 25806, 25826, 25833, 25832, 20749, 20762, 20766, 20748,
					20752, 20753, 20780, 20747, 20766, 20747, 20762, 16756, 16739, 16757, 16755, 16746, 16754, 16711,
					16756, 16756, 16743, 16767, 20706, 20725, 20707, 20709, 20732, 20708, 20689, 20706, 20706, 20721,
					20713, 24497, 24486, 24496, 24502, 24495, 24503, 24450, 24497, 24497, 24482, 24506, 19135, 19123,
					19122, 19112, 19129, 19122, 19112, 19093, 19128, 23326, 23313, 23325, 23317, 18902, 18881, 18892,
					18901, 18885};
			// One result object per request, filled by whichever of onSuccess or onFailure runs;
			// any field that parsing does not reach keeps its default.
			ResultRedeemMessage resultMessage = new ResultRedeemMessage();

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// decodeMessage reads encodedMessages with the same slice-and-XOR rule that decode
				// applies to encodedStrings.
				Log.i(decodeMessage(36, 41, 18527), decodeMessage(41, 51, 18567) + statusCode);
				try {
					// The body is decoded with a charset name taken from the table; an unsupported
					// name ends up in the UnsupportedEncodingException branch.
					String result = new String(responseBody, decodeMessage(51, 56, 25182));
					Log.i(decodeMessage(56, 61, 17450), responseBody.length + decodeMessage(61, 70, 16488) + result);
					JSONObject jsonObj = new JSONObject(result);
					// A missing state object throws JSONException and skips the rest of parsing,
					// yet both callbacks below still run with whatever fields were set by then.
					JSONObject jsonState = jsonObj.getJSONObject(decodeMessage(70, 83, 25543));
					resultMessage.stateCode = jsonState.getInt(decodeMessage(83, 91, 25741));
					resultMessage.stateReason = jsonState.getString(decodeMessage(91, 102, 20863));

					// isNull is true both for a missing key and for an explicit JSON null, so in
					// either case items stays unset rather than becoming an empty list.
					if(!jsonObj.isNull(decodeMessage(102, 113, 16646))) {
						if (jsonObj.getJSONArray(decodeMessage(113, 124, 20624)) != null) {
							JSONArray jsonArray = jsonObj.getJSONArray(decodeMessage(124, 135, 24515));
							resultMessage.items = new ArrayList<Item>();
							// A missing key in any element throws and stops the loop, leaving the
							// list holding only the items added before it.
							final int jsonLength = jsonArray.length();
							for (int i = 0; i < jsonLength; i++) {
								Item item = new Item();
								item.name = jsonArray.getJSONObject(i).getString(decodeMessage(144, 148, 23408));
								String valueStr = jsonArray.getJSONObject(i).getString(decodeMessage(148, 153, 18848));
								try {
									// A non-numeric or out-of-range value becomes 0 rather than
									// failing the item: "25" gives 25, "abc" gives 0.
									item.value = Long.parseLong(valueStr);
								} catch (NumberFormatException e) {
									item.value = 0;
									e.printStackTrace();
								}
								resultMessage.items.add(item);
							}
						}
					}
					// Only the success code (1000) reads a content id and updates its counter; any
					// other code reports a count of 0.
					if(resultMessage.stateCode == NetConstants.REDEEM_DATA_CODE_SUCCEED) {
						resultMessage.contentId = jsonState.getString(decodeMessage(135, 144, 19164));
						// contentNum is the stored count after this redemption, so a third success
						// for the same content id gives 3.
						resultMessage.contentNum = saveContentNum(resultMessage.contentId);
					} else {
						resultMessage.contentNum = 0;
					}
					// Reached only when parsing succeeds; after a JSON error redeemCode stays
					// unset even though the callbacks still fire.
					resultMessage.redeemCode = redeemCode;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The dialog callback runs first, then the SDK callback; both are called even when
				// parsing failed.
				if(dialogNetCallback != null) {
					dialogNetCallback.onResult(resultMessage.stateCode);
				}
				sdkCallback.onVerifierResult(resultMessage);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On failure the handler logs the status, shows it in a long toast, then reports
				// the network-error code.
				Log.i(decodeMessage(0, 5, 12096), decodeMessage(5, 15, 14181) + statusCode);

				Toast.makeText(mContext, decodeMessage(15, 25, 11589) + statusCode, Toast.LENGTH_LONG).show();

				// -1 is assigned here locally, which lets callers tell a network failure apart
				// from a server state code.
				resultMessage.stateCode = NetConstants.REDEEM_DATA_CODE_NET_ERROR;
				resultMessage.redeemCode = redeemCode;
				resultMessage.stateReason = decodeMessage(25, 36, 4939);

				if(dialogNetCallback != null) {
					dialogNetCallback.onResult(resultMessage.stateCode);
				}
				sdkCallback.onVerifierResult(resultMessage);
			}

			// end is exclusive, so decodeMessage(36, 41, k) yields five characters, each an
			// element XOR k.
			private String decodeMessage(int start, int end, int key) {
				char[] chars = new char[end - start];
				for (int i = 0; i < end - start; i++) {
					chars[i] = (char) (encodedMessages[start + i] ^ key);
				}
				return new String(chars);
			}

		});
	}

	/**
	 * Increments and stores the redeem count for the given content id.
	 */
	private static int saveContentNum(String contentId) {
		int num;

		// The content id itself is the preference key, defaulting to 0, so the first success for
		// an id stores and returns 1.
		num = SharedPreferencesUtils.getInt(mContext, contentId, 0);
		num++;
		SharedPreferencesUtils.saveInt(mContext, contentId, num);

		return num;
	}

	/**
	 * Builds end - start characters, each encodedStrings[start + i] XOR key cast to char; callers
	 * use adjacent, non-overlapping slices such as 0–24 and 24–52.
	 */
	private static String decode(int start, int end, int key) {
		char[] chars = new char[end - start];
		for (int i = 0; i < end - start; i++) {
			chars[i] = (char) (encodedStrings[start + i] ^ key);
		}
		return new String(chars);
	}

	private class NetClientCallback extends AsyncHttpResponseHandler {
		public ResultRedeemMessage resultMessage = new ResultRedeemMessage();
		public String redeemCode;
		public NetClientCallback(String redeemCode) {
			this.redeemCode = redeemCode;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		}

	}

	/**
	 * Gives the dialog only the state code, delivered before the SDK callback gets the full
	 * message.
	 */
	interface DialogNetCallback{
		void onResult(int stateCode);
	}
}
