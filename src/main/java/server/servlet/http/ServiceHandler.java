/*
 * Listens on one server socket, plain or created through JRServerSocketFactory when secure, and
 * hands every accepted connection to the owning HttpServerBase via offerSocket. The constructors
 * open the socket at once, so a bind failure surfaces as an IOException before run is ever called.
 * run loops until the server's stopping flag is set or accept fails. It then removes this handler
 * from the server's serviceHandlers and wakes threads waiting on the server object.
 */
package server.servlet.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jet.server.log.ServiceLogger;

public class ServiceHandler implements Runnable
{
  ServerSocket serverSocket;
  int port;
  int backlog;
  InetAddress hostAddress;
  HttpServerBase server;
  int timeout;
  boolean secure;

  /**
   * @return java.net.InetAddress
   */
  public InetAddress getHostAddr()
  {
    return hostAddress;
  }
  
  public String getHostName()
  {
    // Uses the resolved host name and falls back to the textual IP address when none is returned.
    String hostName = hostAddress.getHostName();
    if (hostName != null)
    {
      return hostName;
    }
    return hostAddress.getHostAddress();
  }

  public ServiceHandler(HttpServerBase aServer, int aPort, int aBacklog,
                        InetAddress hostAddress, int timeout) throws IOException
  {
    this.server = aServer;
    this.port = aPort;
    this.backlog = aBacklog;
    this.hostAddress = hostAddress;
    this.timeout = timeout;

    serverSocket = new ServerSocket(port, backlog, hostAddress);
  }

  public ServiceHandler(HttpServerBase aServer, int aPort, int aBacklog,
                        InetAddress hostAddress, boolean secure, int timeout) throws IOException
  {
    this.server = aServer;
    this.port = aPort;
    this.backlog = aBacklog;
    this.hostAddress = hostAddress;
    this.timeout = timeout;
    this.secure = secure;
    
    if (secure)
    {
      try {
        // A failure creating the secure socket fails the constructor, as for the plain one.
        serverSocket = createJrServerSocket(port, backlog, hostAddress);
      } catch (Exception ex) {
        throw (ex instanceof IOException) ? (IOException)ex : new IOException(ex);
      }
    }
    else
    {
      serverSocket = new ServerSocket(port, backlog, hostAddress);
    }
  }
  
  /**
   * Shared by all handlers and created lazily by the first secure handler; later secure handlers
   * reuse it.
   */
  private static JRServerSocketFactory jrSocketFactory = null;
  
  private ServerSocket createJrServerSocket(int port, int backlog, InetAddress hostAddress) 
      throws Exception
  {
    if (jrSocketFactory == null)
    {
      jrSocketFactory = new JRServerSocketFactory();
    }
    return jrSocketFactory.createSocket(port, backlog, hostAddress);
  }
  
  /**
  * Message receiving loop.
  */
  public void run()
  {
    try
    {
      while (!server.stopping)
      {
        Socket sock;

        if (serverSocket != null)
        {
          sock = serverSocket.accept();
          // Applies the configured read timeout to each accepted connection before it is handed to
          // the server.
          sock.setSoTimeout(timeout);
          server.offerSocket(sock);
        }
      }
    }
    catch (IOException ex)
    {
      // During shutdown the exception just ends the loop; otherwise it is logged and the socket is
      // closed here.
      if (!server.stopping)
      {
        ServiceLogger.logError(ex, 1);
        if (serverSocket != null)
        {
          try
          {
            serverSocket.close();
          }
          catch (IOException e)
          {}
        }
      }
    }

    synchronized (server.serviceHandlers)
    {
      server.serviceHandlers.removeElement(this);
    }

    // Wakes any thread waiting on the server so it can observe that the handler list has shrunk.
    synchronized (server)
    {
      server.notifyAll();
    }
  }
}
