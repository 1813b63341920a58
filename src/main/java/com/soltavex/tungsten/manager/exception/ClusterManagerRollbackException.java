package com.soltavex.tungsten.manager.exception;

import com.soltavex.tungsten.manager.core.RequestStatus;

import java.util.Stack;

/**
 * Encapsulates interesting information about failures in the cluster manager,
 * including nested exceptions. 
 */
public class ClusterManagerRollbackException extends Exception
{
    /**
     * Same layout as ClusterManagerException, but not a subclass of it. A catch for one does not
     * catch the other.
     */
    private static final long serialVersionUID = 1L;

    // Original request status, if present. 
    RequestStatus status = null;
    
    // User definable text message. 
    String userMessage;
    
    // Stack tracking exceptions. 
    Stack<Throwable> exceptionStack = new Stack<Throwable>();

    /**
     * Use this as the preferred constructor for adding all information to a
     * request, if available.
     */
    public ClusterManagerRollbackException(RequestStatus status, String message,
            Throwable cause)
    {
        super(message, cause);
        this.userMessage = message;
        this.status = status;
        // A null cause is not pushed, so the stack can start empty.
        if (cause != null)
            this.exceptionStack.push(cause);
    }

    /**
     * Use this method prior to informing the request manager, to save all
     * information in a single exception.
     */
    public ClusterManagerRollbackException(String message, Throwable cause)
    {
        super(message, cause);
        this.userMessage = message;
        if (cause != null)
            this.exceptionStack.push(cause);
    }

    /**
     * Push a new exception on to the stack, allowing acceptance of another less
     * catastrophic failure.
     */
    public void pushException(Exception e)
    {
        exceptionStack.push(e);
    }

    /**
     * Provide a convenient method for printing all accumulated content.
     */
    public String toString()
    {
        // If RequestStatus is available, use it.
        if (status != null)
            return status.toString();

        // If not, then construct a message with full text.
        StringBuilder builder = new StringBuilder();
        builder.append(userMessage).append("\n");
        for (Throwable e : exceptionStack)
        {
            // Only nested rollback exceptions are expanded. A ClusterManagerException in the stack
            // gets a single line built from getLocalizedMessage.
            if (e instanceof ClusterManagerRollbackException)
            {
                builder.append(e).append("\n");
            }
            else
            {
                builder.append(String.format("%s: %s\n", e.getClass()
                        .getSimpleName(), e.getLocalizedMessage()));
            }
        }
        return builder.toString();
    }
}
