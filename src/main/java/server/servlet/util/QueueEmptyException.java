/*
 * Thrown by Queue.remove when the queue holds no items.
 */
package server.servlet.util;

public class QueueEmptyException extends Exception
{
}
