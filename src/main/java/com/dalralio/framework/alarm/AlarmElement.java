package com.dalralio.framework.alarm;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.OutputType;
import com.dalralio.framework.unity.UnityParams;

/**
 * One local alarm, built from the params the game gives for it.
 */
public class AlarmElement {
    public int notifyType;
    public String title;
    public String content;
    public long startTime;
    public boolean repeat;
    public long repeatInterval;
    /**
     * The game's params of this alarm as JSON; read back with new UnityParams(userInfo).
     */
    public String userInfo;

    /**
     * For Json.fromJson, which fills the fields.
     */
    public AlarmElement() {
        this.userInfo = "{}";
    }

    /**
     * The start is "Delay" seconds from now when that is above 0, otherwise the next "Hour":"Minute".
     * "RepeatInterval" is in seconds.
     */
    public AlarmElement(UnityParams params) {
        notifyType = params.getInt("NotifyType");
        title = params.getString("Title");
        content = params.getString("AlertBody");
        long delaySeconds = params.getLong("Delay");
        if (delaySeconds > 0) {
            startTime = System.currentTimeMillis() + delaySeconds * KSAlarm.MIAO;
        } else {
            startTime = KSAlarm.calculateAlarm(params.getInt("Hour"), params.getInt("Minute"));
        }
        repeat = params.getBoolean("Repeat");
        repeatInterval = params.getLong("RepeatInterval") * KSAlarm.MIAO;
        userInfo = params.toString();
    }

    @Override
    public String toString() {
        return new Json(OutputType.json).toJson(this);
    }
}
