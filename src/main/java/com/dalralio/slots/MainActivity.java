package com.dalralio.slots;

import com.hs.commom.HSUnityAcitivity;

/**
 * The launcher activity; notification intents open it by name as <package>.MainActivity.
 */
public class MainActivity extends HSUnityAcitivity {
}
