/*
 * One listed entry. path is its full path, name is its last part, and size is in bytes.
 */
package com.pelvorix.android.pop.netfs;

public class NetFileInfo {
	public String path;
	public String name;
	public long lastModifiedTime;
	public boolean readable;
	public boolean writable;
	public boolean hidden;
	public boolean isDirectory;
	public long size;
	public int folder_type;
}
