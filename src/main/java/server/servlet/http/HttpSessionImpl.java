/*
 * Keeps one HTTP session's attributes, timing and cookie, and is registered with a
 * SessionContextImpl that assigns its id. Binding or unbinding an HttpSessionBindingListener value
 * notifies it, and invalidate removes the session from the context. After invalidate, the
 * HttpSession accessors throw IllegalStateException. isValid, the setters for new, cookie-support
 * and access time, getCookie, the inactive-interval pair and getServletContext still answer.
 */
package server.servlet.http;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

public class HttpSessionImpl implements HttpSession
{
    private String id;
    private long creationTime;
	private long lastAccessedTime;
	private Hashtable attributes;
	private SessionContextImpl sessionContext;
	private boolean cookieSupportDetermined;
	private boolean usingCookies;
	private boolean reserved;
	private Cookie cookie;
	private boolean isNew;
	private boolean valid;
  	private int maxInactiveInterval;

	public HttpSessionImpl( SessionContextImpl sessionContext, Cookie cookie )
	{
		attributes = new Hashtable();
		creationTime = System.currentTimeMillis();
		lastAccessedTime = creationTime;
		this.sessionContext = sessionContext;
		this.cookieSupportDetermined = false;
		this.cookie = cookie;
		// The context registers this session and returns its id, which is then written into the
		// cookie, so the cookie must be non-null.
		id = sessionContext.setSession(this);
		cookie.setValue(id);
        isNew = true;
		valid = true;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public void setCookieSupported(boolean usingCookies)
	{
		cookieSupportDetermined = true;
		this.usingCookies = usingCookies;
	}

	public void setLastAccessedTime()
	{
		// The access time changes only when this is called.
		lastAccessedTime = System.currentTimeMillis();
	}

	public Cookie getCookie()
	{
		return cookie;
	}

	public boolean isCookieSupportDetermined()
	{
		if(!valid)
			throw new IllegalStateException("Attempt to access an invalidated session");
		return cookieSupportDetermined;
	}

	public boolean isUsingCookies()
	{
		if(!valid)
			throw new IllegalStateException("Attempt to access an invalidated session");
		return true;
	}

	public boolean isNew()
	{
		if(!valid)
			throw new IllegalStateException("Attempt to access an invalidated session");
		return isNew;
	}

	public boolean isUsingUrlRewriting()
	{
		if(!valid)
			throw new IllegalStateException("Attempt to access an invalidated session");
		return false;
	}

	public String getId()
	{
		if(!valid)
			throw new IllegalStateException("Attempt to access an invalidated session");
		return id;
	}

	public HttpSessionContext getSessionContext()
	{
		if(!valid)
        			throw new IllegalStateException("Attempt to access an invalidated session");
		return sessionContext;
	}

	public long getCreationTime()
	{
		if(!valid)
        			throw new IllegalStateException("Attempt to access an invalidated session");
		return creationTime;
	}

	public long getLastAccessedTime()
	{
		if(!valid)
            throw new IllegalStateException("Attempt to access an invalidated session");
		return lastAccessedTime;
	}

	public void invalidate()
	{
		if(!valid)
    		throw new IllegalStateException("Attempt to access an invalidated session");
		// Removed from the context before being marked invalid; a second call throws.
		sessionContext.removeSession(id);
		valid = false;
	}

	public void putValue(String key, Object value)
	{
		if(!valid)
        		throw new IllegalStateException("Attempt to access an invalidated session");
		// Removing first means a listener already stored under the key gets valueUnbound before
		// the new value gets valueBound, even when both are the same object. A null value makes
		// Hashtable.put throw NullPointerException after the old value is already gone.
		removeValue(key);
		attributes.put(key, value);
		if (value instanceof HttpSessionBindingListener)
			((HttpSessionBindingListener)value).valueBound(new HttpSessionBindingEvent(this, key));
	}

	public Object getValue(String key)
	{
		if(!valid)
        			throw new IllegalStateException("Attempt to access an invalidated session");
		return attributes.get(key);
	}

	public void removeValue(String key)
	{
		if(!valid)
        			throw new IllegalStateException("Attempt to access an invalidated session");
		Object obj = attributes.get(key);
		if (obj != null)
			attributes.remove(key);
		// instanceof is false for null, so a missing key notifies no one.
		if (obj instanceof HttpSessionBindingListener)
			((HttpSessionBindingListener)obj).valueUnbound(new HttpSessionBindingEvent(this, key));
	}

	public String[] getValueNames()
	{
		if(!valid)
        			throw new IllegalStateException("Attempt to access an invalidated session");
		// Returns a snapshot array, whereas getAttributeNames enumerates the live table.
		String[] names = new String[attributes.size()];

		int i = 0;
		Enumeration keys = attributes.keys();
		while(keys.hasMoreElements())
			names[i++] = (String)keys.nextElement();

		return names;
	}

	public boolean isValid()
	{
		return valid;
	}

	public int getMaxInactiveInterval()
	{
		// Starts at 0 and is only stored here; this class never expires a session based on it.
		return maxInactiveInterval;
	}

	public void setMaxInactiveInterval(int value)
	{
		maxInactiveInterval = value;
	}

	public Object getAttribute(String key)
	{
		return getValue(key);
	}

	public Enumeration getAttributeNames()
	{
		if(!valid)
        			throw new IllegalStateException("Attempt to access an invalidated session");
		return attributes.keys();
	}

	public void setAttribute(String key, Object value)
	{
		putValue(key, value);
	}

	public void removeAttribute(String key)
	{
		removeValue(key);
	}

	public ServletContext getServletContext()
	{
		return null;
	}
}
