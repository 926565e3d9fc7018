package com.nearme.game.sdk.common.model;

import java.io.Serializable;

/**
 * One request to ProxyApiService. params is the serialized request object, and seq finds the
 * callback that waits for the answer.
 */
public class ApiRequest implements Serializable {
    public int requestCode;
    public byte[] params;
    public long seq;
}
