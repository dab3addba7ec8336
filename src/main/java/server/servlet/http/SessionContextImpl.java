/*
 * Stores HttpSession objects in a Hashtable keyed by generated ids and builds those ids. The
 * constructor fills a 14-byte template from the decimal digits of the creation time and the local
 * host address. generateId copies that template and overwrites most bytes with values derived from
 * the current time and a shared counter. It then XORs every byte with SecureRandom output, encodes
 * the result in 5-bit characters and appends up to four trailing digits of the current millisecond
 * time.
 */
package server.servlet.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Manages HttpSession objects.
 */
public class SessionContextImpl implements HttpSessionContext
{
  private int counter;
  private InetAddress localHost;
  private byte[] template;
  /**
   * 32 symbols, so each 5-bit group of an id maps to exactly one character.
   */
  private static final char[] ID_CHARS = new char[]
  {
    'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
    'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
    '0', '1', '2', '3', '4', '5',
  };
  /**
   * Entry n keeps the low n bits; encode uses it to take the remaining bits of a group from the
   * next byte.
   */
  private static final int[] MASKS = new int[]
  {
    0,
    1,
    3,
    7,
    15
  };
  private static final SecureRandom RANDOM = new SecureRandom();

  private Hashtable sessions = new Hashtable();

  public SessionContextImpl()
  {
    initializeSessionIdTemplate();
  }

  public HttpSession getSession(String sessionId)
  {
    return (HttpSession) sessions.get(sessionId);
  }

  public Enumeration getIds()
  {
    return sessions.keys();
  }

  public synchronized String setSession(HttpSessionImpl session)
  {
    String id = generateId();
    sessions.put(id, session);
    return id;
  }

  public void removeSession(String sessionId)
  {
    if (getSession(sessionId) != null)
    {
      sessions.remove(sessionId);
    }
  }

  public InetAddress getLocalHost()
  {
    if (localHost == null)
    {
      synchronized (this)
      {
        try
        {
          localHost = InetAddress.getLocalHost();
        }
        catch (UnknownHostException e)
        {
          try
          {
            localHost = InetAddress.getByName("127.0.0.1");
          }
          catch (UnknownHostException e1) {}
        }
      }
    }
    return localHost;
  }

  protected void initializeSessionIdTemplate()
  {
    // Timestamp digits are copied right-aligned, dropping leading digits if there are more than
    // 14.
    template = new byte[14];
    byte[] timeBytes = String.valueOf(System.currentTimeMillis()).getBytes();
    int timeIndex = timeBytes.length - 1;
    int templateIndex = template.length - 1;
    for (; timeIndex >= 0 && templateIndex >= 0; --timeIndex, templateIndex--)
    {
      template[templateIndex] = timeBytes[timeIndex];
    }

    final int fixedSkip = 8;
    byte[] addr = getLocalHost().getAddress();
    template[2] = addr[0];
    template[4] = addr[1];
    template[7] = addr[2];
    template[12] = addr[3];
    // Address bytes 0 to 3 land at indices 2, 4, 7 and 12 and again at 8 to 11; generateId
    // overwrites 8 to 11 but keeps the other four until the random XOR.
    System.arraycopy(addr, 0, template, fixedSkip, 4);
  }

  synchronized int nextCounter()
  {
    return counter++;
  }

  String generateId()
  {
    byte[] id = new byte[template.length];
    System.arraycopy(template, 0, id, 0, template.length);
    int counter = nextCounter();

    long ms = System.currentTimeMillis();
    long value = ms * 39 * counter;
    // For counter 1, iCounter is 379, so id[0] gets 123 and id[11] gets 1.
    int iCounter = counter * 379;
    int iValue = (int) (value >> 32);
    int iMs = (int) (value & 0x7FFFFFFF);
    id[0] = (byte) ((iCounter >> 0) & 0xFF);
    id[1] = (byte) ((iValue >> 24) & 0xFF);
    id[3] = (byte) ((iMs >> 0) & 0xFF);
    id[5] = (byte) ((iValue >> 16) & 0xFF);
    id[6] = (byte) ((iMs >> 8) & 0xFF);
    id[8] = (byte) ((iValue >> 8) & 0xFF);
    id[9] = (byte) ((iMs >> 16) & 0xFF);
    id[10] = (byte) ((iValue >> 0) & 0xFF);
    id[11] = (byte) ((iCounter >> 8) & 0xFF);
    id[13] = (byte) ((iMs >> 24) & 0xFF);

    // mix in unpredictable bytes so session ids cannot be guessed
    byte[] random = new byte[id.length];
    RANDOM.nextBytes(random);
    for (int i = 0; i < id.length; i++)
    {
      id[i] ^= random[i];
    }

    String idSt = String.valueOf(ms);
    return encode(id) + (idSt.length() > 4 ? idSt.substring(idSt.length() - 4) : idSt);
  }

  String encode(byte[] id)
  {
    int bitCount = id.length * 8;
    // 14 bytes give 112 bits, that is 22 full groups plus 2 leftover bits, so 23 characters.
    int charCount = bitCount / 5;
    if (bitCount % 5 != 0)
    {
      charCount++;
    }

    char[] encoded = new char[charCount];
    int byteIndex = 0;
    int bitOffset = 0;
    int charIndex = 0;
    while (byteIndex < id.length)
    {
      int value = 0;
      if (bitOffset <= 3)
      {
        value = (id[byteIndex] >> 3 - bitOffset) & 0x1F;
      }
      else
      {
        // Fewer than five bits remain in this byte; they move to the top of the group, and the
        // rest come from the next byte or stay zero at the end of the array.
        value = id[byteIndex] << 5 - (8 - bitOffset);
        if (byteIndex + 1 < id.length)
        {
          // With bitOffset 6, three bits are needed from the next byte: shift right by 5 and mask
          // with MASKS[3] = 7.
          value |= (id[byteIndex + 1] >> 8 - (5 - (8 - bitOffset))) & MASKS[5 - (8 - bitOffset)];
        }
        value &= 0x1F;
      }
      encoded[charIndex++] = ID_CHARS[value];
      bitOffset += 5;
      if (bitOffset >= 8)
      {
        byteIndex++;
        bitOffset -= 8;
      }
    }

    return new String(encoded);
  }
}
