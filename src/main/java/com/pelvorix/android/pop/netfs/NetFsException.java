/*
 * An error that carries a code. NETFS_ERROR_NOT_LOG_IN means the account has no token the server
 * accepts.
 */
package com.pelvorix.android.pop.netfs;

public class NetFsException extends Exception {
	public enum ERROR_CODE {
		NETFS_ERROR_NOT_LOG_IN
	}

	public ERROR_CODE error;

	public NetFsException(String message, ERROR_CODE error) {
		super(message);
		this.error = error;
	}
}
