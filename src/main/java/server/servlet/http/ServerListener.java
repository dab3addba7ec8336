package server.servlet.http;

/**
 * Receives the events of a server and of its service handlers.
 */
public interface ServerListener
{
	/**
	 * Handler events name the service handler and the others name the server; param is whatever
	 * the sender passes with the event.
	 */
	void serviceStarted(ServiceHandler sh, Object param);

	void serviceStopped(ServiceHandler sh, Object param);

	void serverStarted(HttpServerBase server, Object param);

	void serverStopped(HttpServerBase server, Object param);

	void fatalError(HttpServerBase server, Object param);

	void error(HttpServerBase server, Object param);

	void warning(HttpServerBase server, Object param);

	void message(HttpServerBase server, Object param);
}
