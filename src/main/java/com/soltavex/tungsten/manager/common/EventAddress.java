package com.soltavex.tungsten.manager.common;

import com.soltavex.tungsten.manager.core.ServiceManagerMBean;

import java.io.Serializable;

public class EventAddress implements Serializable, Comparable<Object> {
	public static final String ALL = "*";
	public static final String URL_START = "resource://";
	public static final String DEFAULT = "default";
	public static final String JMXHANDLER = "jmx";
	public static final String SEPARATOR = "/";

	static final long serialVersionUID = 1;

	private long requestID = -1;
	
	private long connectionID = -1;

	private String address;

	public EventAddress(ServiceManagerMBean serviceMgr, long commID,
			String address) {

		this.address = address;
		// requestID is still -1 here, so every instance draws a fresh ID from serviceMgr.
		if (requestID == -1) {
			requestID = serviceMgr.getNextRequestID();
		}
		connectionID = commID;
	}

	public EventAddress(ServiceManagerMBean serviceMgr, String groupName,
			String memberName, String resourceName) {

		this.address = URL_START + groupName + SEPARATOR + memberName
				+ SEPARATOR + resourceName;

		if (requestID == -1) {
			requestID = serviceMgr.getNextRequestID();
		}
	}

	/***
	 * get the address
	 * 
	 * @return the name
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Returns 0 if both addresses are equal, 1 otherwise. compareTo() and
	 * equals() agree.
	 * 
	 * @throws ClassCastException
	 *             if object is not an EventAddress
	 */
	public int compareTo(Object object) {
		// Only the address is compared; request and connection IDs are ignored. Since the result
		// is only 0 or 1, it gives equality, not an order.
		EventAddress eventAddress = (EventAddress) object;

		if (address.equals(eventAddress.address))
			return 0;
		else
			return 1;
	}

	/**
	 * Overriding toString method
	 * 
	 * @return string representation of object
	 */
	public String toString() {
		return String.format("%d %d : %s", this.getConnectionID(),
				this.getRequestID(), address);
	}

	public boolean equals(Object object) {
		return (compareTo(object) == 0);
	}

	public int hashCode() {
		return (address == null) ? 0 : address.hashCode();
	}

	/**
	 * Returns the requestID.
	 * 
	 * @return long
	 */
	public long getRequestID() {
		return requestID;
	}

	/**
	 * Returns the connectionID.
	 * 
	 * @return long
	 */
	public long getConnectionID() {
		return connectionID;
	}

}
