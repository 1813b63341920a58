/*
 * Checked exception for group communication failures. Alongside the usual message and cause, it
 * carries a Type category. Every constructor takes a Type and assigns it over the default.
 */
package com.soltavex.tungsten.manager.gcs;

public class GroupCommunicationException extends Exception
{
    private static final long serialVersionUID = 2410232497655841925L;
    
    public static enum Type {Unspecified, NotConnected, AlreadyMember, Channel, UnknownHost, UnsupportedBackend, InvalidState};
    
    /**
     * Each constructor overwrites this default with its argument. A caller passing null therefore
     * gets null from getType, not Unspecified.
     */
    private Type exceptionType = Type.Unspecified;

    public GroupCommunicationException(Type t)
    {
        super();
        this.exceptionType = t;
    }

    public GroupCommunicationException(Type t, String msg)
    {
        super(msg);
        this.exceptionType = t;
    }
    
    public GroupCommunicationException(Type t, Throwable cause)
    {
        super(cause);
        this.exceptionType = t;
    }
    
    public GroupCommunicationException(Type t, String msg, Throwable cause)
    {
        super(msg, cause);
        this.exceptionType = t;
    }
    
    public Type getType()
    {
        return this.exceptionType;
    }
}
