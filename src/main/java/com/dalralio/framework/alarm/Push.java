package com.dalralio.framework.alarm;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Local push state shared by the notification paths and KS.
 */
public class Push {
    /**
     * The info of the notification the game was opened with, until KS.GetNotificationInfo hands
     * it over.
     */
    public static String notificationInfo = "";

    /**
     * The Types already reported as "PushDisplaySuccessful".
     */
    public static final Set<String> isSendDisPlaySuccessfulEs = Collections.synchronizedSet(new HashSet<String>());
}
