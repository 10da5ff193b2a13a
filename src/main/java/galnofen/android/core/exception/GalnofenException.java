/*
 * Api uses the cause constructor to wrap transport errors and the message constructor for non-2xx
 * answers, such as "HTTP 503".
 */
package galnofen.android.core.exception;

/**
 * A failure inside Galnofen, either described by a message or wrapping the exception that caused
 * it.
 */
public class GalnofenException extends Exception
{
    public GalnofenException(String message)
    {
        super(message);
    }

    public GalnofenException(Exception exception)
    {
        super(exception);
    }

    public boolean hasEncapsulatedException()
    {
        // True for the wrapping constructor; the message constructor leaves no cause.
        return getCause() != null;
    }

    public Throwable getEncapsulatedException()
    {
        return getCause();
    }
}
