// Stand-in for the Cocos engine's CocosActivity, the host of the game: a plain Activity, with no
// engine or renderer behind it.
package com.cocos.lib;

import android.app.Activity;

/**
 * Empty, unlike the engine's activity, which starts its renderer.
 */
public class CocosActivity extends Activity {
}
