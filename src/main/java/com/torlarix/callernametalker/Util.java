/*
 * Holds the application's package name as a shared constant.
 */
package com.torlarix.callernametalker;

public class Util {

    public static final String PACKAGE_NAME = "com.torlarix.callernametalker";
}
