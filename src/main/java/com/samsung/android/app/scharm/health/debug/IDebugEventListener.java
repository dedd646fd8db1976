package com.samsung.android.app.scharm.health.debug;

/**
 * SHealth Debug Event Listener
 */
public interface IDebugEventListener {
}
