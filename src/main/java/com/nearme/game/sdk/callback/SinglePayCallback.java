package com.nearme.game.sdk.callback;

import com.nearme.game.sdk.common.model.biz.PayInfo;

/**
 * Answer to a single-player purchase; onCallCarrierPay means the game is to charge through the
 * carrier's SMS pay itself.
 */
public interface SinglePayCallback extends ApiCallback {
    void onCallCarrierPay(PayInfo payInfo, boolean bySelectSMSPay);
}
