/*
 * Holds a servlet's name, context and init parameters, built either from a ready Properties table
 * or by parsing one comma-separated "key=value" string.
 */
package server.servlet.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class HttpServletConfig implements ServletConfig
{
  private Properties initParams;
  private ServletContext context;
  private String servletName;

  /**
   * Keeps the caller's Properties object itself, so later changes to it show through
   * getInitParameter.
   */
  public HttpServletConfig (ServletContext context, Properties initParams, String servletName)
  {
    this.context = context;
    this.initParams = initParams;
    this.servletName = servletName;
  }

  public HttpServletConfig (ServletContext context, String init, String servletName)
  {
    initParams = new Properties();
    this.context = context;
    this.servletName = servletName;

    // Example: "a=1, b = x=y" gives a="1" and b="x=y", since each part is split at its first '='
    // and trimmed. Parts without '=' are skipped, and values cannot contain commas. A null init
    // leaves the table empty.
    if (init != null)
    {
      // Convert , to LF to make DataInputStream works corretly
      String newInit = init.replace(',', '\n');

      // Try parse initial arguments
      DataInputStream din = new DataInputStream(new StringBufferInputStream(newInit));
      String line = null;
      try
      {
	while ((line = din.readLine()) != null)
	{
		int index = line.indexOf("=");
		if (index == -1)
			continue;
		String key = line.substring(0, index);
		String value = line.substring(index+1, line.length());
        if ( (key != null) && (value != null) )
		  initParams.put(key.trim(), value.trim());
	  }
      }
      catch (IOException ioe)
      {
      	// A read failure is reported on stderr, and parameters parsed before it are kept.
      	System.err.println( "Cannot read initial arguments for servlet : ");
	    ioe.printStackTrace(System.err);
      }
    }
  }

  public ServletContext getServletContext()
  {
    return context;
  }

  public String getInitParameter(String name)
  {
    return initParams.getProperty(name);
  }

  public Enumeration getInitParameterNames()
  {
	return initParams.keys();
  }

  /**
   * @return  Servlet Name
   */
  public String getServletName ()
  {
    return servletName;
  }
}
