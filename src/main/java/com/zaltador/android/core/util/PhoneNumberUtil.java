package com.zaltador.android.core.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zaltador.logging.Log;

/**
 * Helpers for ten-digit domestic numbers.
 */
public final class PhoneNumberUtil {

  private static final String TAG = PhoneNumberUtil.class.getSimpleName();

  
  /***
   *
   * @return The last (up to) 10 characters of the line number, or "" if there is none.
   ***/
  
  public static String getDevicePhoneNumberUnformatted () {
    String s;
    TelephonyManager tm = (TelephonyManager)AppManager.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    s = tm.getLine1Number();
    Log.d(TAG, "phoneNo="+s);
    if (s == null)
      s = "";
    else {
      // Keeps the last ten characters, which drops a leading country code; for example
      // "+15551234567" gives "5551234567".
      int beginIndex = s.length()-10;
      if (beginIndex < 0) beginIndex = 0;
      s = s.substring(beginIndex);
    }
    return s;
  }
  
  /***
   * Tests if string represents US/domestic phone number.
   *  
   * @param phoneNumber Ten digits only.
   ***/
  
  public static boolean isPhoneNumber (String phoneNumber) {
    // "BLOCKED" has only seven characters, so it already fails the length test.
    return ((phoneNumber != null) && (phoneNumber.length() == 10) && (!phoneNumber.equals("BLOCKED"))) ? isAllDigits(phoneNumber) : false;
  }

  /***
   * Tests if String is entirely numeric.
   ***/
  
  static boolean isAllDigits(String s) {
    char[] ca = s.toCharArray();
    for (int i = 0; i < ca.length; i++) {
      if ((ca[i] < '0') || (ca[i] > '9')) return false;
    }
    return true;
  }

  /***
   * Format naked US/domestic phone number.
   * 
   * @param s String representing raw phone number
   * @return "No Caller Id" if null or empty; the receiver if not 10 characters or not all digits;
   *         else formatted phone number, i.e. "(123) 456-7890"
   ***/

  public static String formatPhoneNumber (String s) {
    if (s == null) {
      s = "No Caller Id";
    }
    else if (s.length() == 0) {
      s = "No Caller Id";
    }
    else if (s.length() == 10) {
      // A ten-character string never equals "BLOCKED", so this branch never runs.
      if (s.equals("BLOCKED")) {
        s = "Caller Id Blocked";
      }
      else if (isAllDigits(s)) {
        String originalS = s;
        try {
          // Example: "1234567890" gives "(123) 456-7890". The length check before this makes the
          // catch unreachable.
          s = "(" + s.substring(0, 3) + ") " + s.substring(3, 6) + "-" + s.substring(6);
        }
        catch (IndexOutOfBoundsException ioobex) {
          Log.e(TAG, ioobex.getMessage());
          s = originalS;
        }
      }
    }
    return s;
  }

}
