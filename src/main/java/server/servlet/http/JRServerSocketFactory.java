/*
 * Creates SSL server sockets whose server certificate comes from a JKS keystore. The first call
 * builds an SSL context from that keystore and caches its server socket factory in a static field,
 * so every later call, for any port, backlog or address, reuses the same keys.
 */
package server.servlet.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Makes the SSL server sockets of the secure service handlers from the server's keystore.
 */
public class JRServerSocketFactory
{
  private static SSLServerSocketFactory sslSocketFactory = null;

  public java.net.ServerSocket createSocket(int port, int backlog, InetAddress hostAddress) 
      throws Exception
  {
    // The keystore is read only on the first call, so later changes to the keystore properties
    // have no effect.
    if (sslSocketFactory == null)
    {
      char pwd[] = System.getProperty("server.ssl.cacerts.password", "KEYSTORE_PASSWORD").toCharArray();     
      SSLContext sslContext = SSLContext.getInstance("SSL");
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      KeyStore ks = KeyStore.getInstance("JKS");
      
      // The default is lib/jinserver under the reporthome property, or under the working directory
      // when that property is unset.
      String sslCaCerts = System.getProperty("server.ssl.cacerts", 
        System.getProperty("reporthome", ".") + File.separator + 
        "lib" + File.separator + "jinserver");
        
      File jksFile = new File(sslCaCerts);
      if (!jksFile.exists())
      {
        throw new FileNotFoundException(sslCaCerts);
      }
      
      ks.load(new FileInputStream(sslCaCerts), pwd);
      // The same password opens the store and its private keys.
      kmf.init(ks, pwd);
      sslContext.init(kmf.getKeyManagers(), null, null);
      sslSocketFactory = sslContext.getServerSocketFactory();
    }

    return sslSocketFactory.createServerSocket(port, backlog, hostAddress);
  }
}
