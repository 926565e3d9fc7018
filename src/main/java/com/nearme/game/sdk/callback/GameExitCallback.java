package com.nearme.game.sdk.callback;

/**
 * Called once the player confirmed the exit flow (answer 2001).
 */
public interface GameExitCallback {
    void exitGame();
}
