package com.dalralio.framework;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity base: Unity's player activity, which the framework's activity extends.
 */
public class SkyUnityActivity extends UnityPlayerActivity {
}
