/*
 * Maps a translated setting to a Calendar weekday constant, defaulting to Sunday.
 */
package com.zenvalia.realtimebiz;

import java.util.Calendar;

public class Locales {
  public static int getFirstDayOfWeek() {
    String sDay = Translator.translate("$%StartingWeekDay");
    if (sDay == null || sDay.equals("$%StartingWeekDay")) {
      return Calendar.SUNDAY;
    }
    else {
      // The setting is zero-based while Calendar.SUNDAY is 1, so "0" gives Sunday and "1" gives
      // Monday.
      return Integer.parseInt(sDay) + 1;
    }
  }
}
