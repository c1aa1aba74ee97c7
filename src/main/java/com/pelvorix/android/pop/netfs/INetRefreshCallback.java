/*
 * operation_end's flag says whether the synced listing differed from the cached one.
 */
package com.pelvorix.android.pop.netfs;

/*told when a background sync of a listed folder starts and ends*/
public interface INetRefreshCallback {
	void operation_start();
	void operation_end(boolean changed);
}
