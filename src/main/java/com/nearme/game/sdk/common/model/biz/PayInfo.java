/*
 * Describes one purchase. The constructor fixes order, attach and amount, while the product and
 * channel fields stay null or false unless their setters are called. Only amount and product name
 * can be read back here. It implements Serializable so it can travel as the serialized params of a
 * pay request.
 */
package com.nearme.game.sdk.common.model.biz;

import java.io.Serializable;

/**
 * One purchase: the order id, the developer's attach text and the amount, with the product and
 * channel options sent along with the pay request.
 */
public class PayInfo implements Serializable {
    private String order;
    private String attach;
    /**
     * Passed through as given; this class sets no unit and no range.
     */
    private int amount;
    private String productName;
    private String productDesc;
    /**
     * False unless setShowCpSmsChannel(true) is called.
     */
    private boolean showCpSmsChannel;
    private boolean useCachedChannel;
    /**
     * Null unless setCallbackUrl is called.
     */
    private String callbackUrl;

    public PayInfo(String order, String attach, int amount) {
        this.order = order;
        this.attach = attach;
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setShowCpSmsChannel(boolean showCpSmsChannel) {
        this.showCpSmsChannel = showCpSmsChannel;
    }

    public void setUseCachedChannel(boolean useCachedChannel) {
        this.useCachedChannel = useCachedChannel;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }
}
