/*
 * Names three integer modes, 0, 1 and 2, which are shared as plain ints.
 */
package com.pelnevik.app.library.connection;

public class ConnectionModes {
    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
}
