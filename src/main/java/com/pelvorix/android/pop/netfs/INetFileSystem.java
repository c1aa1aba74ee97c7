/*
 * Declares what a network file system backend offers the app: sign-in and account registration,
 * listing with an optional background refresh, metadata queries, streamed reads and writes, and
 * file management. Nearly every call names the account by username and passwd. The tests pass null
 * as passwd after an OAuth sign-in and expect failures to come as NetFsException.
 */
package com.pelvorix.android.pop.netfs;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/*a network file system as the app holds it*/
public interface INetFileSystem {
	/**
	 * In the tests this runs right after construction. The private folder is where the account's
	 * token file ends up.
	 */
	void setConfigDir(String path,String private_path);
	String getOAuthLoginUrl();
	String getUserLoginName(String user_token);
	boolean authenticate(String user, String passwd) throws NetFsException;
	boolean addServer(String user, String passwd) throws NetFsException;
	void delServer(String user, String passwd);
	/**
	 * Keys are full paths without a trailing slash, such as "/a". With refresh false and a
	 * callback, the tests get the cached listing at once and learn through the callback whether a
	 * background sync changed it.
	 */
	Map<String, NetFileInfo> listFiles(String username, String passwd, String path, boolean refresh,
			INetRefreshCallback refreshCallback, HashMap<String, Object> customOptions) throws NetFsException;
	NetFileInfo getFileInfo(String username, String passwd, String path) throws NetFsException;
	boolean exists(String username, String passwd, String path) throws NetFsException;
	boolean isDir(String username, String passwd, String path) throws NetFsException;
	long getFileLength(String username, String passwd, String path) throws NetFsException;
	boolean mkDirs(String username, String passwd, String path) throws NetFsException;
	boolean createFile(String username, String passwd, String path, boolean isdir) throws NetFsException;
	/**
	 * length is the number of bytes about to be written. Closing the returned stream finishes the
	 * upload.
	 */
	OutputStream getFileOutputStream(String username, String passwd, String path, long length) throws NetFsException;
	/**
	 * startOff is a byte offset, so 6 on "hello box" reads "box".
	 */
	InputStream getFileInputStream(String username, String passwd,String path, long startOff) throws NetFsException;
	boolean renameFile(String username, String passwd, String src, String dest) throws NetFsException;
	boolean moveFile(String username, String passwd, String src, String dst) throws NetFsException;
	boolean copyFile(String username, String passwd, String src, String dst) throws NetFsException;
	boolean deleteFile(String username, String passwd, String path) throws NetFsException;
	long getLeftSpaceSize(String username, String passwd, String path) throws NetFsException;
	int register(String schema, String hostname, Object[] args) throws NetFsException;
	InputStream getThumbnail(String username, String passwd, String path) throws NetFsException;
	boolean isPagingSupported();
	String getTokenType(String schema);
	boolean getRegisterPrepareInfo(Object[] retValues);
	void setPrivateContent(String username, String passwd, Object privateContent);
	void close();
}
