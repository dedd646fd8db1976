/*
 * Holds the name string of a custom permission for this package.
 */
package com.samsung.android.app.scharm;

public final class Manifest {
  public static final class permission {
    public static final String WRITE_DATA = "com.samsung.android.app.scharm.permission.WRITE_DATA";
  }
}
