package com.dalralio.framework.alarm;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.OutputType;

import java.util.ArrayList;

/**
 * The scheduled local alarms, kept in preferences as JSON.
 */
public class AlarmInfos {
    public ArrayList<AlarmElement> LocalAlarmInfos = new ArrayList<>();

    @Override
    public String toString() {
        return new Json(OutputType.json).toJson(this);
    }
}
