/*
 * An empty public class declaring no fields, methods or nested types.
 */
package com.samsung.android.app.scharm.manager;

public class ManagerDefine {
}
