/*
 * Formats a millisecond timestamp as a GMT string of the form year/month/day
 * hour:minute:second.millis followed by the zone id. The zone is looked up once in the static
 * initializer and shared by every call, while each call builds its own Calendar.
 */
package com.zaltador.logging;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Simple Date Utility helper class.
 *
 */
public final class DateUtil {
        private static TimeZone timezone = null;
        
        static {
                // Resolved once here; timeToString reads it for the Calendar and appends its
                // getID() to the end of each string.
                timezone = TimeZone.getTimeZone("GMT");
        }
        
        /**
         * Converts a timestamp to a readable String.
         *  
         * @param timestamp  Timestamp from System.currentTimeMillis()
         *
         * @return String formated date; e.g., 2011/10/26 16:10:57.894 GMT
         */
        public static String timeToString(long timestamp) {
                // A new Calendar on each call means callers never share this mutable object.
                Calendar cal = Calendar.getInstance(timezone);
                cal.setTimeInMillis(timestamp);

                StringBuilder sb = new StringBuilder(String.valueOf(cal.get(Calendar.YEAR)));   
                sb.append("/");
                // Calendar months count from 0, hence the +1. Only the month is padded to two
                // digits, so March gives "03" while day 5, hour 7 or 7 ms stay single digits.
                int month = cal.get(Calendar.MONTH) + 1;
                if (month < 10) {
                        sb.append("0");
                }
                sb.append(String.valueOf(month));
                sb.append("/");
                sb.append(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                sb.append(" ");
                sb.append(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
                sb.append(":");
                sb.append(String.valueOf(cal.get(Calendar.MINUTE)));
                sb.append(":");
                sb.append(String.valueOf(cal.get(Calendar.SECOND)));
                sb.append(".");
                sb.append(String.valueOf(cal.get(Calendar.MILLISECOND)));
                sb.append(" ");
                sb.append(timezone.getID());
                return sb.toString();
        }
}
