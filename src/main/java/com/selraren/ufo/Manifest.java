/*
 * Holds the custom C2D_MESSAGE permission name under Manifest.permission.
 */
package com.selraren.ufo;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.selraren.ufo.permission.C2D_MESSAGE";
  }
}
