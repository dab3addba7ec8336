package jet.util;

import java.util.Properties;

/**
 * Properties read and written in ISO-8859-1 with escapes, as java.util.Properties does.
 */
public class AsciiProperties extends Properties
{
}
