package com.nearme.game.sdk.component.proxy;

import android.app.Activity;

/**
 * Stand-in, not the real thing: the game-center plugin's page host, which
 * BaseSdkProxy.doStartPluginActivity opens. The plugin and its pages are a billing and sign-in
 * service that is not rebuilt here, so this is a plain activity that shows nothing.
 */
public class ProxyActivity extends Activity {
}
