/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.solvevex.huiben.feature;

public class DeviceLogout {
}
