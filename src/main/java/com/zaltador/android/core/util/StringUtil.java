/*
 * Holds one static helper that returns the text after a string's last '/', or all of the string
 * when it has none.
 */
package com.zaltador.android.core.util;

public final class StringUtil {

  private StringUtil () {}
  
  public static String basename(String s) {
    return  (s.substring(s.lastIndexOf('/') + 1, s.length()));
  }
  
  
}
