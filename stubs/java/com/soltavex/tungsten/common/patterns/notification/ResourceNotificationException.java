/*
 * Stand-in that replaces part of the maker's commons library: resource notification.
 */
package com.soltavex.tungsten.common.patterns.notification;

/**
 * A resource notification could not be delivered or handled.
 */
public class ResourceNotificationException extends Exception
{
    private static final long serialVersionUID = 1L;
}
