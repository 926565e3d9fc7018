package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * The game's launcher activity. The cocos2d-x engine that draws the game is not part of this
 * source; every Java class reaches the running activity through getInstance().
 */
public class AppActivity extends Activity {
    private static AppActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    public static AppActivity getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }
}
