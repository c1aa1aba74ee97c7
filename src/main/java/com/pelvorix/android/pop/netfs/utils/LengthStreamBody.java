/*
 * Wraps a stream part and reports the byte length the caller gives. The stream itself is never
 * measured, so the count passed in must be exact.
 */
package com.pelvorix.android.pop.netfs.utils;

import java.io.InputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

/*a stream part that reports its length, so that the multipart upload carries a Content-Length*/
public class LengthStreamBody extends InputStreamBody {
	private final long length;

	public LengthStreamBody(InputStream in, String filename, long length) {
		super(in, filename);
		this.length = length;
	}

	@Override
	public long getContentLength() {
		return length;
	}
}
