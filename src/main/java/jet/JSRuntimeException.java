package jet;

/**
 * A runtime exception that carries a numeric message code.
 */
public class JSRuntimeException extends RuntimeException
{
	private int code;

	public JSRuntimeException(int code)
	{
		// The message is the code in decimal, so getMessage gives e.g. "42".
		super(String.valueOf(code));
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
