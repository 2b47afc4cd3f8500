// Stand-in for the Cocos engine's script bridge (com.cocos.lib.JsbBridge): the engine is not here,
// so the script side is played by whoever drives the run, through sendToNative and setScriptCallback.
package com.cocos.lib;

public class JsbBridge {
    public interface ICallback {
        void onScript(String event, String data);
    }

    private static ICallback nativeCallback;
    private static ICallback scriptCallback;

    /** Native side: the one callback that gets every message of the script. */
    public static void setCallback(ICallback callback) {
        nativeCallback = callback;
    }

    /** Native side: a message to the script. */
    public static void sendToScript(String event, String data) {
        // With no script callback set, the message is dropped here; in the engine, sendToScript
        // reaches the game's script.
        if (scriptCallback != null) {
            scriptCallback.onScript(event, data);
        }
    }

    /** Script side: a message to the native callback. */
    public static void sendToNative(String event, String data) {
        if (nativeCallback != null) {
            nativeCallback.onScript(event, data);
        }
    }

    /** Script side: the listener that sendToScript reaches. */
    public static void setScriptCallback(ICallback callback) {
        scriptCallback = callback;
    }
}
