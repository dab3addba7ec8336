/*
 * Writes the current time as the 28-byte Common Log Format timestamp. In GMT mode the zone is a
 * fixed -0000; otherwise the JVM default zone is used with its signed hours-and-minutes offset.
 * Date fields come from the HttpDate superclass through setTime. Each formatter copies them to
 * locals inside a block synchronized on this object and writes the digits outside it, so
 * concurrent callers sharing one instance each get a consistent snapshot. The caller must supply a
 * buffer with at least 28 bytes free from the offset.
 */
package server.servlet.log;

import java.util.Date;
import java.util.TimeZone;

import jet.server.util.TypeUtil;

import server.servlet.http.HttpDate;

/**
 * CLF-compliant time format.
 */
class CommonLogFormatDate extends HttpDate
{
  private boolean gmt = true;  // use GMT or local time
  private long lastTime;       // time of the last update
  private int zoneOffset;      // time zone offset from GMT
  private static final byte[] DIGITS = { '0', '1', '2', '3', '4', '5', '6',
                                         '7', '8', '9' };
  private static final int DATE_LENGTH = 28;
  private static final int MILLIS_PER_SEC = 1000;
  private static final int MILLIS_PER_MIN = MILLIS_PER_SEC * SECS_PER_MIN;
  private static final int MILLIS_PER_HOUR = MILLIS_PER_MIN * 60;
  private static final int HOURS_PER_DAY = 24;
  /**
   * Captured once for the class and shared by every instance.
   */
  private static final TimeZone ZONE = TimeZone.getDefault();
  
  CommonLogFormatDate() {}
  
  CommonLogFormatDate(boolean gmt)
  {
    this.gmt = gmt;
  }
  
  /**
   * Get a CLF formatted date in bytes
   * @param dst byte array into which the result
   *      should be stored. 
   * @param dstOffset start position in the destination
   * @param maxlen maximum number of bytes for the date to be stored.
   * @return the total number of bytes written to <code>dst</code>. 
   */
  public int getBytes(byte[] dst, int dstOffset, int maxlen)
  {
    // Only maxlen is checked; dst itself is not, so a shorter array fails with an index exception.
    if (maxlen < DATE_LENGTH)
    {
      throw new IllegalArgumentException("buffer too small");
    }
    if (gmt)
    {
      return formatGmt(dst, dstOffset);
    }
    else
    {
      return formatLocal(dst, dstOffset);
    }
  }
  
  private int formatGmt(byte[] dst, int dstOffset)
  {
    int mday;
    int mon;
    int year;
    int hour;
    int min;
    int sec;
    synchronized (this)
    {
      // The GMT path calls setTime on every call, with no cached update like formatLocal has.
      setTime();
      mday = this.mday;
      mon = this.mon;
      year = this.year;
      hour = this.hour;
      min = this.min;
      sec = this.sec;
    }
    // [dd/MMM/yyyy:hh:mm:ss -0000]
    dst[dstOffset] = '[';
    dst[dstOffset + 1] = DIGITS[mday / 10];
    dst[dstOffset + 2] = DIGITS[mday % 10];
    dst[dstOffset + 3] = '/';
    System.arraycopy(months[mon], 0, dst, dstOffset + 4, 3);
    dst[dstOffset + 7] = '/';
    // year is stored relative to 1900 and is converted to the full year here.
    TypeUtil.intGetBytes((year + 1900), dst, dstOffset + 8);
    dst[dstOffset + 12] = ':';
    dst[dstOffset + 13] = DIGITS[hour / 10];
    dst[dstOffset + 14] = DIGITS[hour % 10];
    dst[dstOffset + 15] = ':';
    dst[dstOffset + 16] = DIGITS[min / 10];
    dst[dstOffset + 17] = DIGITS[min % 10];
    dst[dstOffset + 18] = ':';
    dst[dstOffset + 19] = DIGITS[sec / 10];
    dst[dstOffset + 20] = DIGITS[sec % 10];
    dst[dstOffset + 21] = ' ';
    dst[dstOffset + 22] = '-';
    dst[dstOffset + 23] = DIGITS[0];
    dst[dstOffset + 24] = DIGITS[0];
    dst[dstOffset + 25] = DIGITS[0];
    dst[dstOffset + 26] = DIGITS[0];
    dst[dstOffset + 27] = ']';
    return DATE_LENGTH;
  }
  
  private int formatLocal(byte[] dst, int dstOffset)
  {
    long now = getCurrentTime();
    int mday;
    int mon;
    int year;
    int hour;
    int min;
    int sec;
    int offset;
    synchronized(this)
    {
      // Fields are recomputed only when the clock has advanced past the last update; otherwise the
      // cached fields and zone offset are reused.
      if (now > lastTime)
      { // update 
        int localOffset;
        if (ZONE.useDaylightTime())
        {
          // Daylight time adds the zone's own daylight saving amount on top of the raw offset.
          localOffset = ZONE.getRawOffset() + 
              (ZONE.inDaylightTime(new Date(now)) ? ZONE.getDSTSavings() : 0);
        }
        else
        {
          localOffset = ZONE.getRawOffset();
        }
        // Shifting the instant by the zone offset makes the superclass fields read as local
        // wall-clock time.
        setTime(now + localOffset);
        lastTime = now;
        zoneOffset = localOffset;
      }
      mday = this.mday;
      mon = this.mon;
      year = this.year;
      hour = this.hour;
      min = this.min;
      sec = this.sec;
      offset = zoneOffset;
    }
    //  [dd/MMM/yyyy:hh:mm:ss +hhmm]
    dst[dstOffset] = '[';
    dst[dstOffset + 1] = DIGITS[mday / 10];
    dst[dstOffset + 2] = DIGITS[mday % 10];
    dst[dstOffset + 3] = '/';
    System.arraycopy(months[mon], 0, dst, dstOffset + 4, 3);
    dst[dstOffset + 7] = '/';
    TypeUtil.intGetBytes(year + 1900, dst, dstOffset + 8);
    dst[dstOffset + 12] = ':';
    dst[dstOffset + 13] = DIGITS[hour / 10];
    dst[dstOffset + 14] = DIGITS[hour % 10];
    dst[dstOffset + 15] = ':';
    dst[dstOffset + 16] = DIGITS[min / 10];
    dst[dstOffset + 17] = DIGITS[min % 10];
    dst[dstOffset + 18] = ':';
    dst[dstOffset + 19] = DIGITS[sec / 10];
    dst[dstOffset + 20] = DIGITS[sec % 10];
    dst[dstOffset + 21] = ' ';
    dst[dstOffset + 22] = (offset < 0) ? (byte) '-' : (byte) '+';
    offset = Math.abs(offset);
    // For UTC+5:30, 19800000 ms becomes 330 minutes, written as hours 05 and minutes 30, giving
    // +0530; a UTC-5 offset gives -0500 and a zero offset gives +0000.
    offset /= MILLIS_PER_MIN;
    int value = offset / 60;
    dst[dstOffset + 23] = DIGITS[value / 10];
    dst[dstOffset + 24] = DIGITS[value % 10];
    value = offset % 60;
    dst[dstOffset + 25] = DIGITS[value / 10];
    dst[dstOffset + 26] = DIGITS[value % 10];
    dst[dstOffset + 27] = ']';
    return DATE_LENGTH;    
  }
}
