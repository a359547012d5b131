/*
 * Declares a final class with an empty body.
 */
package com.zaltador.android.core.util;

public final class DeviceUtil {

}
