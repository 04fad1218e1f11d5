/*
 * Computes the next firing time of a repeating schedule, built either through chained setters or
 * from XML attributes by createFromXml. A schedule has an interval made of unit steps and optional
 * sorted lists of allowed values per calendar field. getNextEpochMilli turns an instant into local
 * time in fZoneId. It then optionally adds the interval and snaps each restricted field forward
 * with restrictField, from milliseconds up to months. The result goes back to epoch milliseconds.
 * The other getNextEpochMilli overloads and getNextDelay all funnel into the Instant version.
 */
package eu.velvevo.core.executor;

import eu.velvevo.commons.util.lang.ScException;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class PeriodicTimer {

  /**
   * Reads "zone", "repeat" and the per-field list attributes. "repeat" must match REPEAT or an
   * ScException is thrown. Every group of REPEAT is optional, so an empty or blank repeat is
   * accepted and leaves no interval; addInterval then falls back to one minute. For example "1d
   * 12h" adds 1 DAYS then 12 HOURS.
   */
  public static PeriodicTimer createFromXml(Attributes pAtts) {
    String vZoneId = pAtts.getValue("zone");
    // ZoneId.SHORT_IDS lets abbreviations such as "EST" be given as well as region ids; without a
    // zone attribute the system default is used.
    PeriodicTimer vTimer = new PeriodicTimer(vZoneId != null ? ZoneId.of(vZoneId, ZoneId.SHORT_IDS) : ZoneId.systemDefault());
    String vRepeat = pAtts.getValue("repeat");
    Matcher vMatcher = REPEAT.matcher(vRepeat);
    String vGroup;
    if (vMatcher.matches()) {
      vGroup = vMatcher.group(1);
      if (vGroup != null) {
        vTimer.addIntervalField(Integer.parseInt(vGroup), ChronoUnit.MONTHS);
      }
      vGroup = vMatcher.group(2);
      if (vGroup != null) {
        vTimer.addIntervalField(Integer.parseInt(vGroup), ChronoUnit.DAYS);
      }
      vGroup = vMatcher.group(3);
      if (vGroup != null) {
        vTimer.addIntervalField(Integer.parseInt(vGroup), ChronoUnit.HOURS);
      }
      vGroup = vMatcher.group(4);
      if (vGroup != null) {
        vTimer.addIntervalField(Integer.parseInt(vGroup), ChronoUnit.MINUTES);
      }
      vGroup = vMatcher.group(5);
      if (vGroup != null) {
        vTimer.addIntervalField(Integer.parseInt(vGroup), ChronoUnit.SECONDS);
      }

      // Absent or empty list attributes give null, which leaves that field unrestricted in
      // getNextEpochMilli.
      vTimer.setMillisOfSecond(parseIntList(pAtts.getValue("millis")));
      vTimer.setSecondsOfMin(parseIntList(pAtts.getValue("seconds")));
      vTimer.setMinutesOfHour(parseIntList(pAtts.getValue("minutes")));
      vTimer.setHoursOfDay(parseIntList(pAtts.getValue("hours")));
      vTimer.setDaysOfMonth(parseIntList(pAtts.getValue("daysOfMonth")));
      vTimer.setDaysOfWeek(parseDaysOfWeek(pAtts.getValue("daysOfWeek")));
      vTimer.setMonthOYear(parseMonths(pAtts.getValue("months")));

    } else {
      throw new ScException("repeat attribute invalid: " + vRepeat);
    }
    return vTimer;
  }

  /**
   * One step of the interval; the constructor rejects zero and negative quantities, so every step
   * moves time forward.
   */
  public static class QuantifiedField {
    public ChronoUnit unit;

    public int quantity;

    public QuantifiedField(int pQuantity, ChronoUnit pUnit) {
      if (pQuantity <= 0) {
        throw new IllegalArgumentException("Quantity must be > 0");
      }
      this.quantity = pQuantity;
      this.unit = pUnit;
    }

    @Override
    public String toString() {
      return "" + quantity + unit.toString();
    }
  }

  /**
   * Groups in fixed order: months (M), days (d), hours (h), minutes (m), seconds (s); upper-case M
   * is months and lower-case m is minutes.
   */
  protected static final Pattern REPEAT = Pattern.compile("(?:\\s*(\\d+)M)?(?:\\s*(\\d+)d)?(?:\\s*(\\d+)h)?(?:\\s*(\\d+)m)?(?:\\s*(\\d+)s)?\\s*");

  protected ZoneId fZoneId;

  /**
   * Interval steps, applied in insertion order; null until addIntervalField is first called.
   */
  protected List<QuantifiedField> fInterval;

  /**
   * Allowed values per field, which must be in ascending order for restrictField; null means the
   * field is not restricted.
   */
  protected int[] fMillisOfSecond;

  protected int[] fSecondsOfMin;

  protected int[] fMinutesOfHour;

  protected int[] fHoursOfDay;

  protected int[] fDaysOfMonth;

  protected int[] fDaysOfWeek;

  protected int[] fMonthOYear;

  public PeriodicTimer() {
    fZoneId = ZoneId.systemDefault();
  }

  public PeriodicTimer(ZoneId pZoneId) {
    fZoneId = pZoneId;
  }

  /**
   * With pCountInterval > 0 the interval is added that many times, the result is snapped to the
   * allowed values and returned without comparing to pFrom. With 0 the start itself is snapped
   * first. Example, hours {9,14}, minutes {0}, seconds {0}, millis {0}, from 10:07:30.500: millis
   * gives 10:07:31.000, seconds gives 10:08:00, minutes gives 11:00:00, hours gives 14:00:00.000,
   * which is after the start and is returned.
   */
  public long getNextEpochMilli(Instant pFrom, int pCountInterval) {
    // Converts the instant to wall-clock time using the zone offset in force at that instant.
    LocalDateTime vFrom = LocalDateTime.ofEpochSecond(pFrom.getEpochSecond(), pFrom.getNano(), fZoneId.getRules().getOffset(pFrom));
    LocalDateTime vTarget = vFrom;
    while (true) {
      if (pCountInterval > 0) {
        vTarget = addInterval(vTarget, pCountInterval);
      }
      if (fMillisOfSecond != null) {
        vTarget = restrictField(vTarget, ChronoField.MILLI_OF_SECOND, fMillisOfSecond);
      }
      if (fSecondsOfMin != null) {
        vTarget = restrictField(vTarget, ChronoField.SECOND_OF_MINUTE, fSecondsOfMin);
      }
      if (fMinutesOfHour != null) {
        vTarget = restrictField(vTarget, ChronoField.MINUTE_OF_HOUR, fMinutesOfHour);
      }
      if (fHoursOfDay != null) {
        vTarget = restrictField(vTarget, ChronoField.HOUR_OF_DAY, fHoursOfDay);
      }
      if (fDaysOfMonth != null) {
        vTarget = restrictField(vTarget, ChronoField.DAY_OF_MONTH, fDaysOfMonth);
      }
      if (fDaysOfWeek != null) {
        vTarget = restrictField(vTarget, ChronoField.DAY_OF_WEEK, fDaysOfWeek);
      }
      if (fMonthOYear != null) {
        vTarget = restrictField(vTarget, ChronoField.MONTH_OF_YEAR, fMonthOYear);
      }
      // Test si il faut avancer
      if (pCountInterval == 0 && !vTarget.isAfter((vFrom))) {
        vTarget = addInterval(vTarget, 1);
      } else {
        // Converts back with the offset valid at the target local time and re-adds the millisecond
        // part that toEpochSecond drops.
        return vTarget.toEpochSecond(fZoneId.getRules().getOffset(vTarget)) * 1000L + vTarget.get(ChronoField.MILLI_OF_SECOND);
      }
    }
  }

  public long getNextEpochMilli(long pFrom, int pCountInterval) {
    return getNextEpochMilli(Instant.ofEpochMilli(pFrom), pCountInterval);
  }

  public long getNextEpochMilli(int pCountInterval) {
    return getNextEpochMilli(Instant.now(), pCountInterval);
  }

  /**
   * The difference is in milliseconds; TimeUnit.convert truncates toward zero, so e.g. 1999 ms in
   * SECONDS gives 1.
   */
  public long getNextDelay(long pFrom, int pCountInterval, TimeUnit pDelayUnit) {
    return pDelayUnit.convert(getNextEpochMilli(pFrom, pCountInterval) - pFrom, TimeUnit.MILLISECONDS);
  }

  public PeriodicTimer setZoneId(ZoneId pZoneId) {
    fZoneId = pZoneId;
    return this;
  }

  /**
   * Steps accumulate: calling it twice adds two steps, not a replacement.
   */
  public PeriodicTimer addIntervalField(int pQuantity, ChronoUnit pUnit) {
    if (fInterval == null) {
      fInterval = new ArrayList<>(3);
    }
    fInterval.add(new QuantifiedField(pQuantity, pUnit));
    return this;
  }

  /**
   * Values are stored as given and not sorted, unlike the parse helpers; restrictField expects
   * ascending order.
   */
  public PeriodicTimer setMillisOfSecond(int... pMillisOfSecond) {
    this.fMillisOfSecond = pMillisOfSecond;
    return this;
  }

  public PeriodicTimer setSecondsOfMin(int... pSecondsOfMin) {
    this.fSecondsOfMin = pSecondsOfMin;
    return this;
  }

  public PeriodicTimer setMinutesOfHour(int... pMinutesOfHour) {
    this.fMinutesOfHour = pMinutesOfHour;
    return this;
  }

  public PeriodicTimer setHoursOfDay(int... pHoursOfDay) {
    this.fHoursOfDay = pHoursOfDay;
    return this;
  }

  public PeriodicTimer setDaysOfMonth(int... pDaysOfMonth) {
    this.fDaysOfMonth = pDaysOfMonth;
    return this;
  }

  public PeriodicTimer setDaysOfWeek(int... pDaysOfWeek) {
    this.fDaysOfWeek = pDaysOfWeek;
    return this;
  }

  public PeriodicTimer setMonthOYear(int... pMonthOYear) {
    this.fMonthOYear = pMonthOYear;
    return this;
  }

  public int[] getMillisOfSecond() {
    return fMillisOfSecond;
  }

  public int[] getSecondsOfMin() {
    return fSecondsOfMin;
  }

  public int[] getMinutesOfHour() {
    return fMinutesOfHour;
  }

  public int[] getHoursOfDay() {
    return fHoursOfDay;
  }

  public int[] getDaysOfMonth() {
    return fDaysOfMonth;
  }

  public int[] getDaysOfWeek() {
    return fDaysOfWeek;
  }

  public int[] getMonthOYear() {
    return fMonthOYear;
  }

  public List<QuantifiedField> getInterval() {
    return fInterval;
  }

  /**
   * Each repetition applies all steps in order, e.g. interval [1 MONTHS, 2 DAYS] with
   * pCountInterval 2 adds month, days, month, days. With no interval set, a one-minute step is
   * added to fInterval itself, so later calls see it too.
   */
  protected LocalDateTime addInterval(LocalDateTime pFrom, int pCountInterval) {
    LocalDateTime vTarget = pFrom;
    if (fInterval == null) {
      addIntervalField(1, ChronoUnit.MINUTES);
    }
    for (int i = 0; i < pCountInterval; i++) {
      for (QuantifiedField vQF : fInterval) {
        vTarget = vTarget.plus(vQF.quantity, vQF.unit);
      }
    }
    return vTarget;
  }

  /**
   * Returns the first date at or after pDate whose field is in pValues, scanning the ascending
   * values for the first one not below the current value. Finer fields already set are kept. For
   * example DAY_OF_MONTH 31 in April is valid for the field but not for that month, so the scan
   * stops. The date then moves to May 1 and is checked again.
   */
  protected LocalDateTime restrictField(LocalDateTime pDate, ChronoField pField, int[] pValues) {
    int vMin = pDate.get(pField);
    for (int vFixVal : pValues) {
      if (vMin < vFixVal) {
        if (pField.range().isValidValue(vFixVal) && !pDate.range(pField).isValidValue(vFixVal)) {
          break;
        }
        return pDate.with(pField, vFixVal);
      } else if (vMin == vFixVal) {
        return pDate;
      }
    }
    // Passage à la période suivante du champ, valeur remise au minimum
    return restrictField(pDate.plus(1, pField.getRangeUnit()).with(pField, pField.range().getMinimum()), pField, pValues);
  }

  /**
   * Splits on commas and spaces, so "0, 30" and "0,30" both give [0, 30]; the result is sorted for
   * restrictField. A non-number throws NumberFormatException.
   */
  protected static int[] parseIntList(String pValue) {
    if (pValue == null || pValue.length() == 0) {
      return null;
    }
    StringTokenizer vStk = new StringTokenizer(pValue, ", ");
    int[] vResult = new int[vStk.countTokens()];
    for (int i = 0; i < vResult.length; i++) {
      vResult[i] = Integer.parseInt(vStk.nextToken());
    }
    Arrays.sort(vResult);
    return vResult;
  }

  protected static int[] parseMonths(String pValue) {
    if (pValue == null || pValue.length() == 0) {
      return null;
    }
    StringTokenizer vStk = new StringTokenizer(pValue, ", ");
    int[] vResult = new int[vStk.countTokens()];
    for (int i = 0; i < vResult.length; i++) {
      vResult[i] = parseMonth(vStk.nextToken());
    }
    Arrays.sort(vResult);
    return vResult;
  }

  /**
   * Lower-case three-letter names only; the numbers match ChronoField.MONTH_OF_YEAR (1 to 12).
   */
  protected static int parseMonth(String pMonth) {
    switch (pMonth) {
    case "jan":
      return 1;
    case "feb":
      return 2;
    case "mar":
      return 3;
    case "apr":
      return 4;
    case "may":
      return 5;
    case "jun":
      return 6;
    case "jul":
      return 7;
    case "aug":
      return 8;
    case "sep":
      return 9;
    case "oct":
      return 10;
    case "nov":
      return 11;
    case "dec":
      return 12;
    default:
      throw new ScException("Month unknown: " + pMonth);
    }
  }

  protected static int[] parseDaysOfWeek(String pValue) {
    if (pValue == null || pValue.length() == 0) {
      return null;
    }
    StringTokenizer vStk = new StringTokenizer(pValue, ", ");
    int[] vResult = new int[vStk.countTokens()];
    for (int i = 0; i < vResult.length; i++) {
      vResult[i] = parseDayOfWeek(vStk.nextToken());
    }
    Arrays.sort(vResult);
    return vResult;
  }

  /**
   * Numbering 1 = Monday to 7 = Sunday matches ChronoField.DAY_OF_WEEK.
   */
  protected static int parseDayOfWeek(String pDay) {
    switch (pDay) {
    case "mon":
      return 1;
    case "tue":
      return 2;
    case "wed":
      return 3;
    case "thu":
      return 4;
    case "fri":
      return 5;
    case "sat":
      return 6;
    case "sun":
      return 7;
    default:
      throw new ScException("Week day unknown: " + pDay);
    }
  }
}
