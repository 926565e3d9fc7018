package com.nearme.game.sdk.component.proxy;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened after the exit answer (2001), once the game's activities are finished; it closes at once.
 */
public class ExitActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
