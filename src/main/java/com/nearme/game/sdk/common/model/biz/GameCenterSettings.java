package com.nearme.game.sdk.common.model.biz;

import java.io.Serializable;

/**
 * The game's settings, sent with the init request (7001).
 */
public class GameCenterSettings implements Serializable {
    public boolean isDebugModel;
    public boolean isSingleGame;
    public String appSecret;
}
