package server.servlet.http;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import jet.server.ServerEnv;
import jet.server.log.ServiceLogger;

/**
 * Holds an exclusive lock on bin/preview.lock in the home while a preview server runs.
 */
public class PreviewServerLocker
{
	/**
	 * One locker per process. releaseInstance only drops this reference, so the next newInstance
	 * makes a fresh locker.
	 */
	private static PreviewServerLocker instance;

	private File lockFile;
	private RandomAccessFile file;
	private FileLock lock;

	public static synchronized PreviewServerLocker newInstance()
	{
		if (instance == null)
			instance = new PreviewServerLocker();
		return instance;
	}

	public static synchronized void releaseInstance()
	{
		instance = null;
	}

	private PreviewServerLocker()
	{
		// homePath is joined without a separator, so it must end with one.
		lockFile = new File(ServerEnv.homePath + "bin" + File.separator + "preview.lock");
	}

	/**
	 * Takes the lock, waiting while another process holds it.
	 */
	public synchronized void lock()
	{
		if (lock != null)
			return;
		try
		{
			file = new RandomAccessFile(lockFile, "rw");
			// Blocks until no other process holds the lock on this file.
			lock = file.getChannel().lock();
		}
		catch (IOException e)
		{
			// On failure, lock stays null, so a later call tries again.
			ServiceLogger.logError(e);
		}
	}

	/**
	 * Releases the lock and deletes the lock file.
	 */
	public synchronized void destory()
	{
		try
		{
			if (lock != null)
				lock.release();
			if (file != null)
				file.close();
		}
		catch (IOException e)
		{
			ServiceLogger.logError(e);
		}
		// Cleared even when release fails, so lock can start over; the file is deleted last.
		lock = null;
		file = null;
		lockFile.delete();
	}
}
