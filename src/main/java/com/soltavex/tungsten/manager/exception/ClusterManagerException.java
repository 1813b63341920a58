package com.soltavex.tungsten.manager.exception;

import com.soltavex.tungsten.manager.core.RequestStatus;

import java.util.Stack;

/**
 * Encapsulates interesting information about failures in the cluster manager,
 * including nested exceptions. 
 */
public class ClusterManagerException extends Exception
{
    /**
     * Unlike the rollback exception, this class has a constructor without a cause.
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
    public ClusterManagerException(RequestStatus status, String message,
            Throwable cause)
    {
        // The cause is kept by Throwable for getCause and also pushed so toString lists it. A null
        // cause is not pushed.
        super(message, cause);
        this.userMessage = message;
        this.status = status;
        if (cause != null)
            this.exceptionStack.push(cause);
    }

    /**
     * Use this method prior to informing the request manager, to save all
     * information in a single exception.
     */
    public ClusterManagerException(String message, Throwable cause)
    {
        super(message, cause);
        this.userMessage = message;
        if (cause != null)
            this.exceptionStack.push(cause);
    }

    /**
     * Use this method as a RuntimeException to indicate a programming error.
     */
    public ClusterManagerException(String message)
    {
        // The stack starts empty, so toString prints only the message.
        super(message);
        this.userMessage = message;
    }

    /**
     * Push a new exception on to the stack, allowing acceptance of another less
     * catastrophic failure.
     */
    public void pushException(Exception e)
    {
        // Stack iterates from the bottom, so toString lists exceptions in push order, with the
        // constructor's cause first.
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
        // A null userMessage prints as "null".
        builder.append(userMessage).append("\n");
        for (Throwable e : exceptionStack)
        {
            if (e instanceof ClusterManagerException)
            {
                // A nested ClusterManagerException is expanded through its own toString, including
                // its status or stack. Any other throwable becomes one "SimpleName: message" line.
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

    /**
     * Returns the exception stack accumulated by this request. 
     */
    public Stack<Throwable> getExceptionStack()
    {
        // Returns the field itself, so changes made by the caller show up in toString.
        return exceptionStack;
    }
    
    /**
     * Returns the request status accumulated by this request, or null if none available. 
     */
    public RequestStatus getRequestStatus()
    {
        return status;
    }
}
