/*
 * Turns loosely typed values such as null, Number, Date, arrays, collections or text into
 * primitives, two-element bounds, regex patterns, enum constants and string or int arrays. Each
 * method first handles null and then the types it can take directly. For anything else it falls
 * back to the value's toString(), which the Java parser of the target type then parses, and bad
 * text raises that parser's exception. Date texts are parsed in GMT through one SimpleDateFormat
 * per thread, since a SimpleDateFormat keeps mutable state while parsing.
 */
package eu.velvevo.commons.util.coder;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Classe permettant de convertir des Object en types primitifs. Null = 0
 */
public class ObjectConverter
{
   /**
    * Date-only pattern used by getDate and getBoundDate.
    */
   public static final String DATEFORMAT = "yyyy-MM-dd"; //$NON-NLS-1$
   /**
    * The T is a quoted literal, and the pattern has neither milliseconds nor a time zone, so the
    * texts are read as GMT.
    */
   public static final String DATETIMEFORMAT = "yyyy-MM-dd'T'HH:mm:ss"; //$NON-NLS-1$
   /**
    * These arrays have zero length, so one instance can be shared by every caller that gets null
    * or empty input.
    */
   protected static final String EMPTY_LIST[] = new String[0];
   protected static final int INT_EMPTY_LIST[] = new int[0];

   /**
    * Each thread lazily builds its own formatter, so concurrent parsing does not share one
    * SimpleDateFormat, and GMT makes a date-only text map to midnight GMT whatever the default
    * zone is.
    */
   public static ThreadLocal<SimpleDateFormat> sDateFormat = new ThreadLocal<SimpleDateFormat>()
   {
      @Override
      protected SimpleDateFormat initialValue()
      {
         final SimpleDateFormat vDf = new SimpleDateFormat(DATEFORMAT);
         vDf.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
         return vDf;
      }
   };

   public static ThreadLocal<SimpleDateFormat> sDateTimeFormat = new ThreadLocal<SimpleDateFormat>()
   {
      @Override
      protected SimpleDateFormat initialValue()
      {
         final SimpleDateFormat vDf = new SimpleDateFormat(DATETIMEFORMAT);
         vDf.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
         return vDf;
      }
   };

   /***********************************************************************************************
    * Valoir un double/int/long
    */
   public static int getInt(Object pObject)
   {
      return getInt(pObject, 0);
   }

   /**
    * Checks run in this order: null, then Number, then text. A Number is narrowed by intValue(),
    * so Double 3.9 gives 3. Empty text also gives pDefault, while text such as "1.5" or " 3" makes
    * parseInt throw NumberFormatException.
    */
   public static int getInt(Object pObject, int pDefault)
   {
      if (pObject == null)
      {
         return pDefault;
      }
      if (pObject instanceof Number)
      {
         return ((Number) pObject).intValue();
      }
      final String vStr = pObject.toString();
      if (vStr.length() == 0)
      {
         return pDefault;
      }
      return Integer.parseInt(vStr);
   }

   public static long getLong(Object pObject)
   {
      return getLong(pObject, 0);
   }

   /**
    * Unlike getInt, it also accepts a Date, which gives its epoch milliseconds.
    */
   public static long getLong(Object pObject, long pDefault)
   {
      if (pObject == null)
      {
         return pDefault;
      }
      if (pObject instanceof Number)
      {
         return ((Number) pObject).longValue();
      }
      if (pObject instanceof Date)
      {
         return ((Date) pObject).getTime();
      }
      final String vStr = pObject.toString();
      if (vStr.length() == 0)
      {
         return pDefault;
      }
      return Long.parseLong(vStr);
   }

   public static double getDouble(Object pObject)
   {
      return getDouble(pObject, 0);
   }

   public static double getDouble(Object pObject, double pDefault)
   {
      // An Integer 2 gives 2.0, and empty text gives pDefault rather than an exception.
      if (pObject == null)
      {
         return pDefault;
      }
      if (pObject instanceof Number)
      {
         return ((Number) pObject).doubleValue();
      }
      final String vStr = pObject.toString();
      if (vStr.length() == 0)
      {
         return pDefault;
      }
      return Double.parseDouble(vStr);
   }

   /***********************************************************************************************
    * Valoir une date
    */
   public static long getDate(Object pObject) throws Exception
   {
      // Null or empty text gives 0, and a Number is taken as epoch milliseconds as it is. Other
      // text must begin with yyyy-MM-dd, read in GMT, or parse throws ParseException.
      if (pObject == null)
      {
         return 0;
      }
      if (pObject instanceof Number)
      {
         return ((Number) pObject).longValue();
      }
      if (pObject instanceof Date)
      {
         return ((Date) pObject).getTime();
      }
      final String vStr = pObject.toString();
      if (vStr.length() == 0)
      {
         return 0;
      }
      return sDateFormat.get().parse(vStr).getTime();
   }

   public static long getDateTime(Object pObject) throws Exception
   {
      // Same as getDate, but the text must match yyyy-MM-dd'T'HH:mm:ss, so a text holding only a
      // date fails to parse.
      if (pObject == null)
      {
         return 0;
      }
      if (pObject instanceof Number)
      {
         return ((Number) pObject).longValue();
      }
      if (pObject instanceof Date)
      {
         return ((Date) pObject).getTime();
      }
      final String vStr = pObject.toString();
      if (vStr.length() == 0)
      {
         return 0;
      }
      return sDateTimeFormat.get().parse(vStr).getTime();
   }

   /***********************************************************************************************
    * Valoir un int[2]/long[2]/double[2]/date[2]
    */
   public static int[] getBoundInt(Object pObject)
   {
      // The result is a pair, with the first bound at index 0 and the second at index 1. An int[]
      // is returned as the same array, with no check of its length. Number[] is tested before
      // Object[], because a Number[] is also an Object[]. For either array only the first two
      // elements are used. Text is split at the first comma, so "3,7" gives {3, 7}. Text with no
      // comma makes substring(0, -1) throw, and " 7" after the comma fails in parseInt.
      if (pObject == null)
      {
         return new int[] { 0, 0 };
      }
      if (pObject instanceof int[])
      {
         return (int[]) pObject;
      }
      if (pObject instanceof Number[])
      {
         return new int[] { ((Number[]) pObject)[0].intValue(), ((Number[]) pObject)[1].intValue() };
      }
      if (pObject instanceof Object[])
      {
         return new int[] { Integer.parseInt(((Object[]) pObject)[0].toString()), Integer.parseInt(((Object[]) pObject)[1].toString()) };
      }
      final String vValue = pObject.toString();
      final int vSep = vValue.indexOf(',');
      return new int[] { Integer.parseInt(vValue.substring(0, vSep)),
            Integer.parseInt(vValue.substring(vSep + 1)) };
   }

   public static long[] getBoundLong(Object pObject)
   {
      // Same steps as getBoundInt, using long values and Long.parseLong.
      if (pObject == null)
      {
         return new long[] { 0, 0 };
      }
      if (pObject instanceof long[])
      {
         return (long[]) pObject;
      }
      if (pObject instanceof Number[])
      {
         return new long[] { ((Number[]) pObject)[0].longValue(), ((Number[]) pObject)[1].longValue() };
      }
      if (pObject instanceof Object[])
      {
         return new long[] { Long.parseLong(((Object[]) pObject)[0].toString()), Long.parseLong(((Object[]) pObject)[1].toString()) };
      }
      final String vValue = pObject.toString();
      final int vSep = vValue.indexOf(',');
      return new long[] { Long.parseLong(vValue.substring(0, vSep)),
            Long.parseLong(vValue.substring(vSep + 1)) };
   }

   public static double[] getBoundDouble(Object pObject)
   {
      // Same steps as getBoundInt, using double values and Double.parseDouble.
      if (pObject == null)
      {
         return new double[] { 0, 0 };
      }
      if (pObject instanceof double[])
      {
         return (double[]) pObject;
      }
      if (pObject instanceof Number[])
      {
         return new double[] { ((Number[]) pObject)[0].doubleValue(), ((Number[]) pObject)[1].doubleValue() };
      }
      if (pObject instanceof Object[])
      {
         return new double[] { Double.parseDouble(((Object[]) pObject)[0].toString()), Double.parseDouble(((Object[]) pObject)[1].toString()) };
      }

      final String vValue = pObject.toString();
      final int vSep = vValue.indexOf(',');
      return new double[] { Double.parseDouble(vValue.substring(0, vSep)),
            Double.parseDouble(vValue.substring(vSep + 1)) };
   }

   public static long[] getBoundDate(Object pObject) throws Exception
   {
      // Arrays and numbers are taken as epoch milliseconds. Only text goes through the date
      // format, as "yyyy-MM-dd,yyyy-MM-dd", split at its first comma.
      if (pObject == null)
      {
         return new long[] { 0, 0 };
      }
      if (pObject instanceof long[])
      {
         return (long[]) pObject;
      }
      if (pObject instanceof Number[])
      {
         return new long[] { ((Number[]) pObject)[0].longValue(), ((Number[]) pObject)[1].longValue() };
      }
      if (pObject instanceof Object[])
      {
         return new long[] { Long.parseLong(((Object[]) pObject)[0].toString()), Long.parseLong(((Object[]) pObject)[1].toString()) };
      }
      final String vValue = pObject.toString();
      final int vSep = vValue.indexOf(',');
      return new long[] { sDateFormat.get().parse(vValue.substring(0, vSep)).getTime(),
            sDateFormat.get().parse(vValue.substring(vSep + 1)).getTime() };
   }

   public static long[] getBoundDateTime(Object pObject) throws Exception
   {
      // Same as getBoundDate, but each text half must match the date-time pattern.
      if (pObject == null)
      {
         return new long[] { 0, 0 };
      }
      if (pObject instanceof long[])
      {
         return (long[]) pObject;
      }
      if (pObject instanceof Number[])
      {
         return new long[] { ((Number[]) pObject)[0].longValue(), ((Number[]) pObject)[1].longValue() };
      }
      if (pObject instanceof Object[])
      {
         return new long[] { Long.parseLong(((Object[]) pObject)[0].toString()), Long.parseLong(((Object[]) pObject)[1].toString()) };
      }
      final String vValue = pObject.toString();
      final int vSep = vValue.indexOf(',');
      return new long[] { sDateTimeFormat.get().parse(vValue.substring(0, vSep)).getTime(),
            sDateTimeFormat.get().parse(vValue.substring(vSep + 1)).getTime() };
   }

   public static Pattern getPattern(Object pObject)
   {
      // A given Pattern keeps its own flags. Any other value's text is compiled, and bad syntax
      // throws PatternSyntaxException.
      if (pObject == null)
      {
         return null;
      }
      if (pObject instanceof Pattern)
      {
         return (Pattern) pObject;
      }
      return Pattern.compile(pObject.toString());
   }

   /**
    * Same as getPattern(Object), a text being compiled with pFlags (e.g. Pattern.CASE_INSENSITIVE).
    */
   public static Pattern getPattern(Object pObject, int pFlags)
   {
      // A Pattern passed in keeps its own flags, and pFlags is then ignored.
      if (pObject == null || pObject instanceof Pattern)
      {
         return getPattern(pObject);
      }
      return Pattern.compile(pObject.toString(), pFlags);
   }

   /**
    * The constant of pClass named by the text of pObject; pDefault for null.
    */
   public static <E extends Enum<E>> E getEnum(Object pObject, Class<E> pClass, E pDefault)
   {
      // Only null gives pDefault. valueOf matches the exact, case-sensitive constant name, so
      // empty or unknown text throws IllegalArgumentException.
      if (pObject == null)
      {
         return pDefault;
      }
      if (pClass.isInstance(pObject))
      {
         return pClass.cast(pObject);
      }
      return Enum.valueOf(pClass, pObject.toString());
   }

   /***********************************************************************************************
    * Valoir une liste de chaines de caractere
    */
   public static String[] getStringList(Object pObject)
   {
      // A single space is the default separator.
      return getStringList(pObject, " "); //$NON-NLS-1$
   }

   public static String[] getStringList(Object pObject, String pSeparators)
   {
      // A String[] is returned as the same array. A Collection is copied in iteration order, with
      // null entries kept as null. Text is split by StringTokenizer, where each character of
      // pSeparators is a separator and empty tokens are dropped, so "a,,b" with "," gives {"a",
      // "b"}.
      if (pObject == null)
      {
         return EMPTY_LIST;
      }
      if (pObject instanceof String[])
      {
         return (String[]) pObject;
      }
      if (pObject instanceof Collection)
      {
         final Collection vColl = (Collection) pObject;
         final String vRes[] = new String[vColl.size()];
         int vIndex = 0;
         for (final Object vEntry : vColl)
         {
            vRes[vIndex++] = vEntry != null ? vEntry.toString() : null;
         }
         return vRes;
      }

      final String vList = pObject.toString();
      if (vList.length() == 0)
      {
         return EMPTY_LIST;
      }
      final StringTokenizer vStk = new StringTokenizer(vList, pSeparators);
      // countTokens is read before nextToken is called, so it sizes the array for the whole list.
      final String[] vResult = new String[vStk.countTokens()];
      for (int vIndex = 0; vIndex < vResult.length; ++vIndex)
      {
         vResult[vIndex] = vStk.nextToken();
      }
      return vResult;
   }

   public static int[] getIntList(Object pObject)
   {
      return getIntList(pObject, " "); //$NON-NLS-1$
   }

   public static int[] getIntList(Object pObject, String pSeparators)
   {
      // An int[] is returned as the same array. Text is tokenized like getStringList, and each
      // token goes through Integer.parseInt, so "1 2  3" gives {1, 2, 3} while "1 x" throws
      // NumberFormatException.
      if (pObject == null)
      {
         return INT_EMPTY_LIST;
      }
      if (pObject instanceof int[])
      {
         return (int[]) pObject;
      }

      final String vList = pObject.toString();
      if (vList.length() == 0)
      {
         return INT_EMPTY_LIST;
      }
      final StringTokenizer vStk = new StringTokenizer(vList, pSeparators);
      final int[] vResult = new int[vStk.countTokens()];
      for (int vIndex = 0; vIndex < vResult.length; ++vIndex)
      {
         vResult[vIndex] = Integer.parseInt(vStk.nextToken());
      }
      return vResult;
   }

   public static boolean stringListContain(String[] pList, String pValue)
   {
      // The search is linear, calling equals on each entry, so every entry of pList must be
      // non-null. The first match returns true.
      if (pList == null || pValue == null)
      {
         return false;
      }
      for (final String vString : pList)
      {
         if (vString.equals(pValue))
         {
            return true;
         }
      }
      return false;
   }
}
