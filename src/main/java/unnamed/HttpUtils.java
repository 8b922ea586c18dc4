/*
 * Static helpers for parsing HTTP-style text: taking the host and parent domain out of a URL,
 * turning three date layouts into a Calendar time, splitting header values into tokens and
 * name/value pairs, and splitting a reply body into lines. nextToken and parseHeaderPair share the
 * static remainder field. Each call stores the text after the token or pair it returned, and
 * getRemainder reads it back. A caller walks a header by calling getRemainder right after each
 * call and feeding it to the next one. parseHeaderPair calls nextToken itself, and parseDate uses
 * the MONTHS table to turn month abbreviations into Calendar month numbers.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

public final class HttpUtils {

   /**
    * Index i holds the three-letter name of Calendar month i, so "Mar" sits at 2.
    */
   private static String[] MONTHS = new String[12];

   static {
      MONTHS[0] = "Jan";
      MONTHS[1] = "Feb";
      MONTHS[2] = "Mar";
      MONTHS[3] = "Apr";
      MONTHS[4] = "May";
      MONTHS[5] = "Jun";
      MONTHS[6] = "Jul";
      MONTHS[7] = "Aug";
      MONTHS[8] = "Sep";
      MONTHS[9] = "Oct";
      MONTHS[10] = "Nov";
      MONTHS[11] = "Dec";
   }

   /**
    * Text after the delimiter that ended the last token or pair returned. It is empty when the
    * input ran out and null until the first call; being static, one value serves every caller.
    */
   private static String remainder;

   public HttpUtils() {
      MONTHS[0] = "Jan";
      MONTHS[1] = "Feb";
      MONTHS[2] = "Mar";
      MONTHS[3] = "Apr";
      MONTHS[4] = "May";
      MONTHS[5] = "Jun";
      MONTHS[6] = "Jul";
      MONTHS[7] = "Aug";
      MONTHS[8] = "Sep";
      MONTHS[9] = "Oct";
      MONTHS[10] = "Nov";
      MONTHS[11] = "Dec";
   }

   public static String getHost(String s) {
      if(s != null && s.length() > 0) {
         int hi = s.indexOf("//");
         if(hi < 0) {
            hi = 0;
            if(s.charAt(0)=='.'){
               hi += 1;
            }
         } else {
            hi += 2;
         }

         int li = s.indexOf('/', hi);
         if(li < 0) {
            li = s.length();
         }

         int qi = s.indexOf('?', hi);
         if(qi < 0) {
            qi = s.length();
         }

         if(qi < li) {
            li = qi;
         }

         int pi = s.indexOf(':', hi);
         if(pi < 0) {
            pi = s.length();
         }

         if(pi < li) {
            li = pi;
         }

         return s.substring(hi, li);
      } else {
         return null;
      }
   }

   public static String getParentDomain(String s) {
      if(s != null && s.length() > 0) {
         boolean isIp = UrlCodec.isIpAddress(s);
         if(isIp) {
            return null;
         }

         int hi = s.indexOf("//");
         if(hi < 0) {
            hi = 0;
         } else {
            hi += 2;
         }

         int li = s.indexOf('/', hi);
         if(li < 0) {
            li = s.length();
         }

         if(li - hi <= 0) {
            return null;
         }

         if(hi > 0 || li != s.length()) {
            s = s.substring(hi, li);
         }

         int di = s.indexOf('.');
         if(di <= 0) {
            return null;
         } else {
            return s.substring(di + 1);
         }
      } else {
         return null;
      }
   }

   /**
    * Matching goes through ByteUtil.matches; a name matching none of the twelve gives 0, the same
    * as January.
    */
   private static int monthIndex(String month) {
      for(int i = 0; i <= 11; ++i) {
         if(ByteUtil.matches(month, MONTHS[i])) {
            return i;
         }
      }

      return 0;
   }

   /**
    * Fields are read by the positions of their separators, then range-checked, and any value out
    * of range gives 0; a plain number is returned as parsed, without the check. Fields are set in
    * the default time zone, and any zone text after the seconds is never read.
    */
   public static long parseDate(String date) {
      if(date != null && date.length() > 0) {
         date = date.trim();
         int day = 0;
         int month = 0;
         int year = 0;
         int hour = 0;
         int minute = 0;
         int second = 0;
         Calendar c = Calendar.getInstance();
         char cdx = 32;
         int ci = date.indexOf(',', 0);
         boolean dix;
         int ddx;
         int mdx;
         if(ci >= 0) {
            // weekday followed by a comma, date parts separated by spaces or dashes
            ++ci;
            if(date.length() - ci < 18) {
               return 0L;
            } else {
               // A '-' after the comma and before the first ':' switches the day, month and year
               // separators to dashes.
               dix = date.indexOf('-', ci) > 0 && (date.indexOf(':', ci) < 0 || date.indexOf('-', ci) < date.indexOf(':', ci));
               cdx = (char)(dix?'-':' ');
               // The layout after the comma is day, month name and year joined by the separator,
               // then a space and hh:mm:ss; seconds are the two characters after the second colon.
               ddx = date.indexOf(cdx, ci);
               if(ddx > 0) {
                  // A NumberFormatException is printed and swallowed, leaving the fields not yet
                  // read at 0. A missing day or year then fails the range check, while a missing
                  // hour, minute or second counts as 0.
                  try {
                     day = Integer.parseInt(date.substring(ci, ddx).trim());
                     mdx = date.indexOf(cdx, ++ddx);
                     // The month must be given as a name, not a number.
                     month = monthIndex(date.substring(ddx, mdx).trim());
                     ddx = date.indexOf(' ', mdx + 1);
                     year = Integer.parseInt(date.substring(mdx + 1, ddx).trim());
                     mdx = date.indexOf(':', ddx + 1);
                     hour = Integer.parseInt(date.substring(ddx + 1, mdx).trim());
                     ddx = date.indexOf(':', mdx + 1);
                     minute = Integer.parseInt(date.substring(mdx + 1, ddx).trim());
                     second = Integer.parseInt(date.substring(ddx + 1, ddx + 1 + 2).trim());
                  } catch (NumberFormatException e) {
                     e.printStackTrace();
                  }
               }
            }
         } else {
            char c0 = date.charAt(0);
            if(c0 >= '0' && c0 <= '9') {
               // plain millisecond value, or year.month.dayThh:mm:ss
               ddx = date.indexOf('T');
               // Without a 'T' after the first character, the whole trimmed text must be a long;
               // otherwise Long.parseLong throws a NumberFormatException out of this method.
               if(ddx <= 0) {
                  return Long.parseLong(date);
               }

               if(date.length() < 21) {
                  return 0L;
               }

               // The layout here is year.month.dayThh:mm:ss, with dots between the date parts;
               // seconds are the two characters after the second colon.
               ddx = date.indexOf('.', 0);
               year = Integer.parseInt(date.substring(0, ddx).trim());
               mdx = date.indexOf('.', ddx + 1);
               // Calendar months are zero-based
               month = Integer.parseInt(date.substring(ddx + 1, mdx).trim()) - 1;
               ddx = date.indexOf('T', mdx + 1);
               day = Integer.parseInt(date.substring(mdx + 1, ddx).trim());
               mdx = date.indexOf(':', ddx + 1);
               hour = Integer.parseInt(date.substring(ddx + 1, mdx).trim());
               ddx = date.indexOf(':', mdx + 1);
               minute = Integer.parseInt(date.substring(mdx + 1, ddx).trim());
               second = Integer.parseInt(date.substring(ddx + 1, ddx + 1 + 2).trim());
            } else {
               // weekday, month name, day and time separated by spaces
               if(date.length() < 24) {
                  return 0L;
               }

               // The layout is weekday, month name, day and hh:mm:ss separated by single spaces,
               // with the year after the last space; any text between the seconds and the year is
               // skipped.
               mdx = date.indexOf(' ', 0) + 1;
               ddx = date.indexOf(' ', mdx);
               month = monthIndex(date.substring(mdx, ddx).trim());
               mdx = date.indexOf(' ', ddx + 1);
               day = Integer.parseInt(date.substring(ddx + 1, mdx).trim());
               ddx = date.indexOf(':', mdx + 1);
               hour = Integer.parseInt(date.substring(mdx + 1, ddx).trim());
               mdx = date.indexOf(':', ddx + 1);
               minute = Integer.parseInt(date.substring(ddx + 1, mdx).trim());
               second = Integer.parseInt(date.substring(mdx + 1, mdx + 1 + 2).trim());
               year = Integer.parseInt(date.substring(date.lastIndexOf(' ') + 1).trim());
            }
         }

         // The field numbers are Calendar constants: 1 YEAR, 2 MONTH, 5 DAY_OF_MONTH, 11 HOUR_OF_DAY,
         // 12 MINUTE, 13 SECOND. Fields not set here, such as milliseconds, keep the values of the
         // current time.
         if(second >= 0 && second <= 59 && minute >= 0 && minute <= 59 && hour >= 0 && hour <= 23 && day > 0 && day <= 31 && month >= 0 && month <= 11 && year >= 1970) {
            c.set(1, year);
            c.set(2, month);
            c.set(5, day);
            c.set(11, hour);
            c.set(12, minute);
            c.set(13, second);
            return c.getTime().getTime();
         } else {
            return 0L;
         }
      } else {
         return 0L;
      }
   }

   /**
    * Skips leading spaces, tabs, CR, LF, ',', ';' and '=', then takes one token. The token is the
    * inside of a "..." or <...> pair, or else plain text up to ';' when quoted is true, or up to
    * ',', ';' or '=' when it is false. The text after the closing delimiter goes into remainder.
    * For example, nextToken("a=b; c", false) returns "a" and leaves "b; c"; nextToken("b; c",
    * true) then returns "b" and leaves " c". Null, empty or all-separator input gives null and
    * leaves remainder unchanged.
    */
   public static String nextToken(String value, boolean quoted) {
      if(value != null && value.length() > 0) {
         String val = value.trim();
         int length = val.length();

         int end;
         int start;
         for(end = 0; end < length && (val.charAt(end) == 32 || val.charAt(end) == 9 || val.charAt(end) == 13 || val.charAt(end) == 10 || val.charAt(end) == 44 || val.charAt(end) == 59 || val.charAt(end) == 61); ++end) {
            ;
         }

         if(end >= length) {
            return null;
         }

         // Inside quotes or angle brackets, a backslash skips the next character, which stays in
         // the token. An unclosed quote runs to the end of the text, and remainder becomes empty.
         if(val.charAt(end) == 34) {
            start = ++end;

            while(end < length && val.charAt(end) != 34) {
               if(val.charAt(end) == 92 && end + 1 < length) {
                  ++end;
               }

               ++end;
            }
         } else if(val.charAt(end) == 60) {
            start = ++end;

            while(end < length && val.charAt(end) != 62) {
               if(val.charAt(end) == 92 && end + 1 < length) {
                  ++end;
               }

               ++end;
            }
         } else {
            // A (...) comment is dropped by restarting on the text after ')', so the token after
            // it is returned. An unclosed comment consumes the rest and gives null.
            if(val.charAt(end) == 40) {
               ++end;

               while(end < length && val.charAt(end) != 41) {
                  if(val.charAt(end) == 92 && end + 1 < length) {
                     ++end;
                  }

                  ++end;
               }

               // parsing goes on after the closing parenthesis
               return nextToken(val.substring(Math.min(end + 1, length), length), quoted);
            }

            start = end;
            if(quoted) {
               while(end < length && val.charAt(end) != 59) {
                  ++end;
               }
            } else {
               while(end < length && val.charAt(end) != 44 && val.charAt(end) != 59 && val.charAt(end) != 61) {
                  ++end;
               }
            }
         }

         String parsed = val.substring(start, end);
         if(end < length) {
            // end sits on the delimiter (closing quote, ';', ',' or '='), so end + 1 skips it.
            remainder = val.substring(end + 1, length);
         } else {
            remainder = "";
         }

         return parsed;
      } else {
         return null;
      }
   }

   /**
    * Reads one ';'-separated segment of a header and splits it into name and value with nextToken.
    * For "; path=/x; secure", the leading ';' is skipped and the segment is " path=/x", giving
    * name "path" and value "/x"; remainder becomes " secure". The value is read only when a name
    * is found, from what nextToken left after the name. An empty segment gives a pair with name
    * and value unset. Null, empty or all-';' input gives null.
    */
   static NameValue parseHeaderPair(String headerString) {
      if(headerString != null && headerString.length() > 0) {
         String valuestr = headerString.trim();
         int length = valuestr.length();

         int end;
         int start;
         for(end = 0; end < length && valuestr.charAt(end) == 59; ++end) {
            ;
         }

         if(end >= length) {
            return null;
         }

         if(valuestr.charAt(end) == 34) {
            start = ++end;

            while(end < length && valuestr.charAt(end) != 34) {
               if(valuestr.charAt(end) == 92 && end + 1 < length) {
                  ++end;
               }

               ++end;
            }
         } else if(valuestr.charAt(end) == 60) {
            start = ++end;

            while(end < length && valuestr.charAt(end) != 62) {
               if(valuestr.charAt(end) == 92 && end + 1 < length) {
                  ++end;
               }

               ++end;
            }
         } else {
            if(valuestr.charAt(end) == 40) {
               ++end;

               while(end < length && valuestr.charAt(end) != 41) {
                  if(valuestr.charAt(end) == 92 && end + 1 < length) {
                     ++end;
                  }

                  ++end;
               }

               // parsing goes on after the closing parenthesis
               return parseHeaderPair(valuestr.substring(Math.min(end + 1, length), length));
            }

            start = end;

            while(end < length && valuestr.charAt(end) != 59) {
               ++end;
            }
         }

         String current = valuestr.substring(start, end);
         NameValue pair = new NameValue();
         if(current.length() > 0) {
            pair.name = nextToken(current, false);
            if(pair.name != null && pair.name.length() > 0) {
               pair.value = nextToken(remainder, true);
            }
         }

         // Set after the nextToken calls, which overwrite remainder, so the caller sees the text
         // after this segment rather than the text after the value.
         if(end < length) {
            remainder = valuestr.substring(end + 1, length);
         } else {
            remainder = "";
         }

         return pair;
      } else {
         return null;
      }
   }

   /**
    * The lines of a plain-text reply body (UTF-8), without their line ends; a last empty line
    * after the final line end is not counted. Null data gives null.
    */
   public static String[] splitLines(byte[] data) {
      if (data == null) {
         return null;
      }
      String text = ByteUtil.decode(data, 0, data.length);
      Vector lines = new Vector();
      int start = 0;
      int len = text.length();
      while (start < len) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = len;
         }
         int lineEnd = end;
         // A CR right before the LF, or at the very end, is dropped, so "a\r\nb\n" gives "a" and
         // "b". Two LFs in a row give an empty line between them, and empty data gives an empty
         // array.
         if (lineEnd > start && text.charAt(lineEnd - 1) == '\r') {
            lineEnd--;
         }
         lines.addElement(text.substring(start, lineEnd));
         start = end + 1;
      }
      String[] out = new String[lines.size()];
      lines.copyInto(out);
      return out;
   }

   /**
    * Meaningful only right after a nextToken or parseHeaderPair call, since the next call replaces
    * it.
    */
   public static String getRemainder() {
      return remainder;
   }
}
