/*
 * Reports whether the os.arch system property differs from the literal "OS_ARCH". It computes this
 * once and caches the answer in two public static fields.
 */
package com.zaltador.android.core.util;

public final class SystemUtil {

  public static final String OS_ARCH_KEY = "os.arch";
  
  public static final String OS_ARCH_EMULATOR_VALUE = "OS_ARCH";
  
  public static boolean isDevice = false;

  public static boolean DeviceCheckCompleted = false;
  
  public static boolean isActualDevice() {
    if (DeviceCheckCompleted)
      return isDevice;
    else {
      isDevice = !System.getProperty(OS_ARCH_KEY).equals(OS_ARCH_EMULATOR_VALUE); 
      DeviceCheckCompleted = true;
      return isDevice;
    }
  }

}
