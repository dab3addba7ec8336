package server.servlet.http;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A time broken down in GMT, written as an RFC 1123 date such as
 * "Sun, 06 Nov 1994 08:49:37 GMT".
 */
public class HttpDate
{
	protected static final int SECS_PER_MIN = 60;

	protected static final byte[][] months = {
		"Jan".getBytes(), "Feb".getBytes(), "Mar".getBytes(), "Apr".getBytes(),
		"May".getBytes(), "Jun".getBytes(), "Jul".getBytes(), "Aug".getBytes(),
		"Sep".getBytes(), "Oct".getBytes(), "Nov".getBytes(), "Dec".getBytes()
	};

	private static final byte[][] days = {
		"Sun".getBytes(), "Mon".getBytes(), "Tue".getBytes(), "Wed".getBytes(),
		"Thu".getBytes(), "Fri".getBytes(), "Sat".getBytes()
	};

	private static final int DATE_LENGTH = 29;

	/**
	 * Calendar is not thread-safe, so an instance serves one thread at a time.
	 */
	private Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

	protected int sec;
	protected int min;
	protected int hour;
	protected int mday;
	/** 0 to 11. */
	protected int mon;
	/** Years since 1900. */
	protected int year;
	private int wday;

	/**
	 * Sets the fields to the current time.
	 */
	public void setTime()
	{
		setTime(getCurrentTime());
	}

	/**
	 * Breaks the time, in milliseconds since the epoch, down in GMT.
	 */
	public void setTime(long time)
	{
		calendar.setTimeInMillis(time);
		sec = calendar.get(Calendar.SECOND);
		min = calendar.get(Calendar.MINUTE);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		mday = calendar.get(Calendar.DAY_OF_MONTH);
		mon = calendar.get(Calendar.MONTH);
		// Stored as years since 1900; getBytes adds 1900 back.
		year = calendar.get(Calendar.YEAR) - 1900;
		// DAY_OF_WEEK counts Sunday as 1, so subtracting 1 gives an index into days from 0.
		wday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
	}

	public long getCurrentTime()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Writes the RFC 1123 date of the time last set into dst and returns its length, 29.
	 */
	public int getBytes(byte[] dst, int dstOffset, int maxlen)
	{
		// maxlen is the room left in dst from dstOffset.
		if (maxlen < DATE_LENGTH)
			throw new IllegalArgumentException("buffer too small");
		// The text after the day name, e.g. " 06 Nov 1994 08:49:37 GMT", is 25 characters; with
		// "Sun," that makes 29.
		String text = " " + two(mday) + " " + new String(months[mon]) + " " + (year + 1900) + " "
				+ two(hour) + ":" + two(min) + ":" + two(sec) + " GMT";
		System.arraycopy(days[wday], 0, dst, dstOffset, 3);
		dst[dstOffset + 3] = ',';
		for (int i = 0; i < text.length(); i++)
			dst[dstOffset + 4 + i] = (byte) text.charAt(i);
		return DATE_LENGTH;
	}

	private static String two(int value)
	{
		// Pads to two digits: 6 becomes "06".
		return value < 10 ? "0" + value : String.valueOf(value);
	}
}
