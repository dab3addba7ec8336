package server.servlet.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import javax.servlet.ServletInputStream;

import server.servlet.util.Ascii;

/**
* This class represents a HTTP Request line.
*/
class HttpRequestLine extends Ascii {
    /**
     * Used as the protocol when the byte after the URI is the line end ('\n', to which
     * readRequestLine folds CRLF). isFullRequest checks for this exact array by reference, so a
     * line that spells out its own protocol token counts as a full request.
     */
    private static final byte[] DEFAULT_PROTOCOL = {
        (byte) 'H',
        (byte) 'T',
        (byte) 'T',
        (byte) 'P',
        (byte) '/',
        (byte) '0',
        (byte) '.',
        (byte) '9'
    };

    /**
     * Upper bound for buf. readRequestLine doubles buf up to this size and rejects a line that
     * fills it.
     */
    protected static final int MAXLINE = 32 * 1024;
    protected MessageBytes line = new MessageBytes();
    protected MessageBytes method = new MessageBytes();
    protected MessageBytes uri = new MessageBytes();
    protected MessageBytes path = new MessageBytes();
    protected MessageBytes query = new MessageBytes();
    protected MessageBytes protocol = new MessageBytes();
    protected Hashtable params;
    protected byte[] buf;
    protected int size;
    protected boolean proxy;

    /**
    * Constructs a HttpRequestLine with the given buf size.
    */
    public HttpRequestLine(int size) {
        buf = new byte[size];
    }

    /**
    * Constructs a default HttpRequestLine with buf size 128.
    */
    public HttpRequestLine() {
        this(128);
    }

    /**
    * Resets the request line. Clears all contained MessageBytes.
    */
    public void reset() {
        // buf is kept, so a buffer that has grown is reused for the next request.
        line.reset();
        method.reset();
        uri.reset();
        path.reset();
        query.reset();
        protocol.reset();
        params = null;
        proxy = false;
    }

    /**
    * Parses a request line read from stream.
    */
    public boolean parse(ServletInputStream stream) throws IOException, IllegalArgumentException {

        line.reset();
        // -1 means end of stream or a blank first line. In either case no request is parsed.
        int len = readRequestLine(stream);
        if (len == -1) return false;
        if (buf == null) {
			buf = new byte[size];
		}

        // len counts the trailing '\n', which is left out of the parsed span.
        parse(buf, 0, len-1);
        // Drops parameters cached for the previous request.
        params = null;
        return true;
    }

    /**
     * Returns the line length including the final '\n', with CRLF folded to LF: "GET /
     * HTTP/1.0\r\n" (16 bytes) gives 15. Returns -1 at end of stream or when the first read is
     * only "\r", "\n" or "\r\n".
     */
    private int readRequestLine(ServletInputStream stream)
    throws IOException, IllegalArgumentException {

        byte tmp[];
        byte buf[] = this.buf;
        int pos = 0;

        while (true) {

            int count;
            int read = stream.readLine(buf, pos, buf.length-pos);
            if (read == -1) return -1;

            // Only a line that is empty on its first read counts as blank.
            if (pos == 0) {
                if (read == 1) {
                    if (buf[0] == '\n' || buf[0] == '\r') return -1;
                } else if (read == 2) {
                    if (buf[0] == '\r' && buf[1] == '\n') return -1;
                }
            }
            count = pos+read;

            if (buf[count-1] == '\n') {
                if ((count > 1) && (buf[count-2] == '\r')) {
                    buf[count-2] = '\n';
                    --count;
                }
                return count;
            } else {
				pos += read;
			}

            // A full buffer with no newline doubles, e.g. 128 to 256 and on to MAXLINE (128 * 2^8
            // = 32768). A full buffer already at MAXLINE is rejected.
            if (pos == buf.length) {
                if (pos == MAXLINE) throw new IllegalArgumentException("request line too long");
                tmp = buf;
                this.buf = new byte[Math.min(buf.length*2, MAXLINE)];
                buf = this.buf;
                System.arraycopy(tmp, 0, buf, 0, tmp.length);
            }
        }
    }

    /**
    * Parsing a request line. This may be over-ridden by subclasses.
    */
    protected void parse(byte[] buf, int offs, int len) throws IllegalArgumentException {

        line.setBytes(buf, offs, len);
        int mark;
        // The method must start with a letter, contain only letters, and be followed by at least
        // one space.
        byte b = buf[offs++];
        if (!isAlpha(b)) throw new IllegalArgumentException("invalid request line");

        do {
			b = buf[offs++];
		} while (isAlpha(b));
        method.setBytes(buf, 0, offs-1);

        if (b != ' ') throw new IllegalArgumentException("invalid request line");

        do {
			b = buf[offs++];
		} while (b == ' ');
        mark = offs-1;

        while ((b != '?') && !isWhite(b)) {
            if (b == ':') proxy = true;
            b = buf[offs++];
        }
        path.setBytes(buf, mark, offs-mark-1);

        // For "/a?x=1", path is "/a", query is "x=1" and uri is "/a?x=1".
        if (b == '?') {
            int queryMark = offs;
            do {
				b = buf[offs++];
			} while (!isWhite(b));
            query.setBytes(buf, queryMark, offs-queryMark-1);
        } else {
			// Without a '?', query is left unset. "/a?" instead gives an empty query.
			query.reset();
		}

        uri.setBytes(buf, mark, offs-mark-1);
        while (b == ' ') {
			b = buf[offs++];
		}

        // Anything other than the line end after the URI is read as the protocol token, up to the
        // next whitespace.
        if (b != '\n') {
            mark = offs-1;
            do {
				b = buf[offs++];
			} while(!isWhite(b));
            protocol.setBytes(buf, mark, offs-mark-1);
        } else {
            protocol.setBytes(DEFAULT_PROTOCOL, 0, DEFAULT_PROTOCOL.length);
        }
    }

    /**
    * Gets Request Method.
    */
    public MessageBytes getMethod() {
		return method;
	}

    /**
    * Gets Protocol Used.
    */
    public MessageBytes getProtocol() {
		return protocol;
	}

    /**
    * Gets Query String.
    */
    public MessageBytes getQueryString() {
		return query;
	}

    /**
    * Gets Unparsed URI.
    */
    public MessageBytes getURI() {
		return uri;
	}

    /**
    * Gets Request path.
    */
    public MessageBytes getRequestPath() {
		return path;
	}

    /**
    * Gets Raw Request Line.
    */
    public MessageBytes getRequestLine() {
		return line;
	}

    /**
     * Compares array references, not contents.
     */
    public boolean isFullRequest() {
		return protocol.isSet() && protocol.getBytes() != DEFAULT_PROTOCOL;
	}

    public boolean isProxyRequest() {
		return proxy;
	}

    public String toString() {
		return line.toString();
	}

    /** 
    * Writes request line MessageBytes.
    */
    public void write(OutputStream stream) throws IOException {
		line.write(stream);
	}

    /**
    * Dumps request line to stream.
    */
    public void dump(PrintStream stream) {
        stream.println("line   = \"" + line + "\"");
        stream.println("method = \"" + method + "\"");
        stream.println("path   = \"" + path + "\"");
        stream.println("uri    = \"" + uri + "\"");
        stream.println("query  = \"" + query + "\"");
        stream.println("protocol = \"" + protocol + "\"");
    }

}
