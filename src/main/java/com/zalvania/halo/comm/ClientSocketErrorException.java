/*
 * A checked exception for client socket failures; its five constructors only pass their arguments
 * on to Exception.
 */
package com.zalvania.halo.comm;

public class ClientSocketErrorException extends Exception
{
    public ClientSocketErrorException()
    {
        super();
    }

    public ClientSocketErrorException(String message)
    {
        super(message);
    }

    public ClientSocketErrorException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ClientSocketErrorException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Exposes the suppression and stack-trace switches that Exception keeps in a protected
     * constructor.
     */
    public ClientSocketErrorException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
