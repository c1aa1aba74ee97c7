/*
 * Bytes written here reach the thread given to setTask through the pipe, and that thread reports
 * through setResult. setTask must be called before close. result is volatile, and close reads it
 * only after the join.
 */
package com.pelvorix.android.pop.netfs.utils;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/*what the caller writes an upload into; close() waits for the upload thread and fails when the upload did*/
public class UploadOutputStream extends PipedOutputStream {
	private Thread task;
	private PipedInputStream in;
	private volatile boolean result = false;

	public void setTask(Thread task, PipedInputStream in) {
		this.task = task;
		this.in = in;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	@Override
	public void close() throws IOException {
		// Closing the writing end first lets the reader see end of stream. Joining before this
		// could leave both threads waiting.
		super.close();
		try {
			task.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
		if (!result) {
			throw new IOException("upload failed");
		}
	}
}
