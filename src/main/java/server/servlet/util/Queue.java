/*
 * A bounded first-in first-out queue whose synchronized methods let threads share it; add and
 * remove throw at once instead of waiting when it is full or empty.
 */
package server.servlet.util;

import java.util.Vector;

/**
 * A first-in first-out queue of bounded capacity.
 */
public class Queue
{
	private Vector items = new Vector();
	private int capacity;

	public Queue(int capacity)
	{
		this.capacity = capacity;
	}

	public synchronized void add(Object item) throws QueueFullException
	{
		// A capacity of zero or less makes every add fail.
		if (items.size() >= capacity)
			throw new QueueFullException();
		items.addElement(item);
	}

	public synchronized Object remove() throws QueueEmptyException
	{
		if (items.isEmpty())
			throw new QueueEmptyException();
		Object item = items.firstElement();
		items.removeElementAt(0);
		return item;
	}

	public synchronized boolean empty()
	{
		return items.isEmpty();
	}
}
