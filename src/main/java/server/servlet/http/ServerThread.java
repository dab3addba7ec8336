package server.servlet.http;

/**
 * Shutdown watchdog: waits up to the given number of seconds to be marked done, and warns the
 * server's listeners when the shutdown did not finish in that time.
 */
class ServerThread extends Thread
{
	private HttpServerBase server;
	private int seconds;
	private boolean done = false;

	ServerThread(HttpServerBase server, int seconds)
	{
		this.server = server;
		this.seconds = seconds;
		// As a daemon, this thread never keeps the JVM running on its own.
		setDaemon(true);
	}

	synchronized void markDone(boolean done)
	{
		this.done = done;
	}

	public void run()
	{
		// The long multiply keeps a large seconds value from overflowing int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		synchronized (this)
		{
			long left;
			// done is rechecked after each wait, so interrupts and early wakeups only resume
			// waiting for the time left.
			while (!done && (left = end - System.currentTimeMillis()) > 0)
			{
				try
				{
					wait(left);
				}
				catch (InterruptedException e)
				{
				}
			}
			if (done)
				return;
		}
		// Fired outside the monitor, so listeners never run while markDone is blocked.
		server.fireWarning(new Exception("Server shutdown did not finish within " + seconds + " seconds"));
	}
}
