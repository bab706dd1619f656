/*
 * Bridges native calls to the Unity player. Short events are wrapped as JSON holding a method name
 * and argument list, then sent to the NativeFacade object's EmitEvent handler. Large payloads are
 * split into numbered chunks and posted with staggered delays to its OnBigMessage handler.
 * Failures while building or sending are reported to the crash reporter rather than thrown.
 */
package com.dalralio.framework.unity;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import app.report.CrashReporter;
import app.task.DelayedRunner;
import app.util.Logger2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UnityReflection {


    private static Class<?> unityPlayer;
    /**
     * Largest number of characters sent in one chunk by sendBigMessage: 10240.
     */
    private static int MAX_LENGTH = 1024 * 10;
    private static final String MESAGE_RECEIVER = "NativeFacade";
    private static final String BIG_MES_RECEIVER = "OnBigMessage";

    /**
     * Returns null instead of throwing when the Unity player's current activity can't be read.
     */
    public static Activity GetUnityActivity() {

        try {
            return UnityPlayer.currentActivity;
        } catch (Exception e) {
            Log.d(KS.TAG, e.toString());
        }
        return null;
    }

    public static void SendMessage(String obj, String method, String arg) {
        try {
            UnityPlayer.UnitySendMessage(obj, method, arg);
        } catch (Exception e) {
            Log.d(KS.TAG, e.toString());
            CrashReporter.logException(e);
        }
    }

    /**
     * The map becomes one JSON string, which is then chunked under the event name.
     */
    public static void sendBigMessage(String event, Map<String, Serializable> paramsMap) {
        try {
            JSONObject jsonObject = new JSONObject(paramsMap);
            sendBigMessage(MESAGE_RECEIVER, event, jsonObject.toString());
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public static void sendToUnity(String event, Object... args) {

        try {
            // The payload takes the form {"method": event, "args": [...]}, with the varargs kept
            // in call order.
            Map<String, Object> json = new HashMap<String, Object>();
            json.put("method", event);
            json.put("args", args);
            JSONObject jsonObject = new JSONObject(json);
            SendMessage(MESAGE_RECEIVER, "EmitEvent", jsonObject.toString());

        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public static void sendBigMessage(String event, String mapString) {
        try {
            sendBigMessage(MESAGE_RECEIVER, event, mapString);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * 发送bigMessage,超过MAX_LENGTH个字符，切割发送
     */
    private static void sendBigMessage(final String gameObject, final String method, String paramStr) {
        // Nothing is sent when the target, method or payload is null or empty.
        if (TextUtils.isEmpty(gameObject) || TextUtils.isEmpty(method) || TextUtils.isEmpty(paramStr)) {
            return;
        }
        // The method name leads the first chunk, separated from the payload by a comma.
        StringBuilder stringBuilder = new StringBuilder(method).append(",").append(paramStr);
        int index = 0;
        int sDKVersion = Build.VERSION.SDK_INT;
        Logger2.debug("Sharp: sendBigMessage start =" + paramStr.length() + " index:" + index);

        DelayedRunner runner = new DelayedRunner();
        Logger2.debug("Sharp: Android" + Build.VERSION.RELEASE + "(" + sDKVersion + ") MAX_LENGTH:" + MAX_LENGTH);
        Logger2.debug("Sharp: sendBigMessage ===============================>>>");

        while (!TextUtils.isEmpty(stringBuilder)) {

            String message = null;
            int nextIndex;
            // Only text longer than MAX_LENGTH is cut. A remainder of MAX_LENGTH or less becomes
            // the final chunk, marked with an "e" before its index. For example, method "Foo" with
            // a 25000-char payload gives 25004 chars, sent as "0," plus 10240, "1," plus 10240,
            // and "e2," plus 4524.
            if (stringBuilder.length() > MAX_LENGTH) {
                nextIndex = index + 1;
                message = index + "," + stringBuilder.substring(0, MAX_LENGTH);
                stringBuilder.delete(0, MAX_LENGTH);
            } else {
                message = "e" + index + "," + stringBuilder;
                stringBuilder = new StringBuilder();
                nextIndex = index;
            }

            Logger2.debug("Sharp: sendBigMessage =" + message.length() + " ------>> index:" + index);
            final String msg = message;
            final int i = index;
            // Chunk n is scheduled n*10 ms after the first, so the chunks are dispatched in index
            // order.
            runner.postDelayed(new Runnable() {
                public void run() {
                    UnityPlayer.UnitySendMessage(gameObject, BIG_MES_RECEIVER, msg);
                    Logger2.debug("Sharp: sendBigMessage ing =" + msg.length() + " =========>> index:" + i);
                    if(i>=52 && i <55){
                        Logger2.debug("Sharp: "+ i + "[[[" + msg + "]]]");
                    }
                }
            }, index * 10);
            index = nextIndex;


        }
        Logger2.debug("Sharp: sendBigMessage =============== succeed =" + paramStr.length() + " index:" + index);
    }

}
