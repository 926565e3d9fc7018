package com.nearme.game.sdk.common.model;

import java.io.Serializable;

/**
 * The answer to an ApiRequest, carrying back its seq and requestCode. resultCode 1001 is success.
 */
public class ApiResult implements Serializable {
    public int resultCode;
    public String resultMsg;
    public long seq;
    public int requestCode;
}
