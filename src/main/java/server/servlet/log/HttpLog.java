/*
 * Appends one Common Log Format line per HTTP transaction: client address or host name, a '-'
 * ident, remote user, bracketed timestamp, quoted request line, status and entity byte count. The
 * line is assembled in a thread-specific byte buffer and written in a single call to the inherited
 * output stream. Options passed to setOptions choose between address and DNS name for the client
 * field. The inherited GMT setting picks which of two shared date formatters is used.
 */
package server.servlet.log;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import jet.server.log.Log;
import jet.server.util.BufferManager;
import jet.server.util.ErrorMessages;
import jet.server.util.TypeUtil;

import server.servlet.http.HttpRequest;
import server.servlet.http.HttpResponse;
import server.servlet.http.MessageBytes;

/**
 * <p>Logger class for HTTP.
 *
 */

public class HttpLog extends Log
{
  private boolean useDns = false;
  /**
   * Static, so all loggers share them; each formatter synchronizes its own field updates.
   */
  private static CommonLogFormatDate gmtDate = new CommonLogFormatDate(true);
  private static CommonLogFormatDate localDate = new CommonLogFormatDate(false);
  private static final String LINE_SEPARATOR = System.getProperty(
      "line.separator", "\n");
  private static final byte[] LINE_SEPARATOR_BYTES = LINE_SEPARATOR.getBytes();

  /**
   * Default constructor.
   */
  public HttpLog()
  {}

  /**
   * Allows to specify the output stream to write out to.
   *
   * @param out output stream to write out to.
   */
  public HttpLog(OutputStream out)
  {
    super(out);
  }
  
  public void setOptions(String options)
  {
    super.setOptions(options);
    String[] opts = getOptions();
    if (opts == null)
    {
      return;
    }
    for (int i = 0; i < opts.length; i++)
    {
      // Options are applied in order, so when both dns and nodns appear the last one wins.
      if (opts[i].equals("dns"))
      {
        useDns = true;
      }
      else if (opts[i].equals("nodns"))
      {
        useDns = false;
      }
    }
  }

  /**
   * Writes information represented by the transaction object to the log
   * stream in Common Log format.
   *
   * @param r the request object.
   * @param s the response object.
   */
  public void write(HttpRequest r, HttpResponse s)
  {
    // A level of zero or below disables access logging.
    if (getLevel() <= 0)
    {
      return;
    }
    byte[] buf = BufferManager.getThreadSpecificBuffer(256);
    for (int maxLen = buf.length;;)
    {
      try
      {
        String value;
        int len = 0;
        if (!useDns)
        {
          value = r.getRemoteAddr();
        }
        else
        {
          value = r.getRemoteHost();
        }
        if (value == null)
        {
          buf[len++] = (byte) '-';
        }
        else
        {
          len = value.length();
          // This String.getBytes form keeps only the low 8 bits of each char.
          value.getBytes(0, len, buf, 0);
        }
        buf[len++] = (byte) ' ';
        buf[len++] = (byte) '-';
        buf[len++] = (byte) ' ';
        value = r.getRemoteUser();
        if (value == null)
        {
          buf[len++] = (byte) '-';
        }
        else
        {
          int valueLen = value.length();
          value.getBytes(0, valueLen, buf, len);
          len += valueLen;
        }
        buf[len++] = (byte) ' ';
        if (useGMT())
        {
          // Passing Integer.MAX_VALUE skips the formatter's length check, so a full buffer shows
          // up as the index exception caught below.
          len += gmtDate.getBytes(buf, len, Integer.MAX_VALUE);
        }
        else
        {
          len += localDate.getBytes(buf, len, Integer.MAX_VALUE);
        }
        buf[len++] = (byte) ' ';
        buf[len++] = (byte) '\"';
        MessageBytes requestLine = r.getRequestLine();
        System.arraycopy(requestLine.getBytes(), requestLine.getOffset(), buf,
          len, requestLine.getLength());
        len += requestLine.getLength();
        buf[len++] = (byte) '\"';
        buf[len++] = (byte) ' ';
        int status = s.getStatus();
        len += TypeUtil.intGetBytes(status, buf, len);
        buf[len++] = (byte) ' ';
        len += TypeUtil.intGetBytes(s.getEntityBytes(), buf, len);
        int lineSepLen = LINE_SEPARATOR_BYTES.length;
        System.arraycopy(LINE_SEPARATOR_BYTES, 0, buf, len, lineSepLen);
        len += lineSepLen;
        OutputStream out = getOutputStream();
        out.write(buf, 0, len);
        // Successful responses stay buffered; any other status is flushed at once.
        if (status != HttpServletResponse.SC_OK)
        {
          flush();
        }
        return;
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        // The buffer is too small.
        // Double the buffer size and try again.
        buf = new byte[maxLen <<= 1];
        // The whole line is rebuilt because len restarts at zero; from 256, the retries use 512,
        // then 1024 bytes.
        continue;
      }
      catch (IOException e)
      {
        // Just return since there is nothing else can be done here.
        ErrorMessages.error("HttpLog.write() : " + e);
      }
      // Reached only after an IOException, ending the loop without a retry.
      break;
    }
  }
}
