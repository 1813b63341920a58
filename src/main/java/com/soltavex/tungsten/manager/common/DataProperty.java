package com.soltavex.tungsten.manager.common;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * Holds a snapshot of a file's attributes taken at construction. Later changes on disk are not
 * reflected.
 */
public class DataProperty implements Serializable, Comparable<Object> {
	/***
	 * Contains information about an data element.
	 * 
	 * 
	 */

	static final long serialVersionUID = 1;

	private String address; // relative filename
	private boolean isDirectory;
	private boolean isFile;
	private long bytes;
	private Date date;
	private String localFilePath;

	/***
	 * Store the name of the file and a combination of other attributes
	 * 
	 * 
	 * @param address
	 * @param localFilePath
	 */
	public DataProperty(String address, String localFilePath) {
		this.address = address;

		File f = new File(localFilePath);

		// Any path that is not a directory counts as a file, including one that does not exist. In
		// that case length and lastModified are both 0, giving the epoch date.
		if (f.isDirectory()) {
			isDirectory = true;
			isFile = false;
		} else {
			isFile = true;
			isDirectory = false;
		}

		bytes = f.length();
		date = new Date(f.lastModified());
		this.localFilePath = localFilePath;
	}

	/***
	 * get the name of the directory entry
	 * 
	 * @return the name
	 */
	public String getAddress() {
		return address;
	}

	/***
	 * whether the entry is a directory
	 * 
	 * @return true if the entry is a directory
	 */
	public boolean isDirectory() {
		return isDirectory;
	}

	public boolean isFile() {
		return isFile;
	}

	/***
	 * number of bytes associated with the directory entry
	 * 
	 * @return number of bytes in the directry
	 */
	public long getFileSize() {
		return bytes;
	}

	/***
	 * the date on the directory
	 * 
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	public String getLocalPath() {
		return localFilePath;
	}

	/**
	 * The flag is not read. The output is always the local path, a newline and the address.
	 */
	public String toString(boolean verbose) {
		StringBuilder builder = new StringBuilder(1000);
		builder.append(this.getLocalPath()).append("\n");
		builder.append(address);
		return builder.toString();
	}

	public String toString() {
		StringBuilder builder = new StringBuilder(1000);
		builder.append(address);
		return builder.toString();
	}

	/**
	 * Identity is the local path alone; the address plays no part. A non-DataProperty argument
	 * throws ClassCastException instead of returning false.
	 */
	public boolean equals(Object obj) {
		return (compareTo(obj) == 0);
	}

	/**
	 * Orders objects based on their local file paths. compareTo() and
	 * equals() agree.
	 * 
	 * @throws ClassCastException
	 *             if obj is not a DataProperty
	 */
	public int compareTo(Object obj) {
		DataProperty data = (DataProperty) obj;
		return this.localFilePath.compareTo(data.localFilePath);
		
	}

	/**
	 * Class hashCode method.
	 * 
	 * @return hashCode
	 */
	public int hashCode() {
		// Agrees with equals(), which also uses only localFilePath.
		return this.localFilePath.hashCode();
	}

}
