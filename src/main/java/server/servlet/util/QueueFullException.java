/*
 * Thrown by Queue.add when the queue is at capacity.
 */
package server.servlet.util;

public class QueueFullException extends Exception
{
}
