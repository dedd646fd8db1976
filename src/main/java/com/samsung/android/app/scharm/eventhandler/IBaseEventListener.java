package com.samsung.android.app.scharm.eventhandler;

/**
 * Empty marker interface that each handler's listener interface extends, so setListener can accept
 * any of them.
 */
public interface IBaseEventListener {
}
