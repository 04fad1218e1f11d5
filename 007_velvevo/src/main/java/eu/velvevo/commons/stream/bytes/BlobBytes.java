/*
 * Wraps an in-memory byte array as a blob: length, reading and writing all come straight from that
 * array. The content type is optional and can be set later through setContentType.
 */
package eu.velvevo.commons.stream.bytes;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class BlobBytes implements IBlob {

	/**
	 * Le tableau d'octets
	 */
	protected byte[] fBytes;

	protected String fContenType;

	public BlobBytes(byte[] pBytes) {
		fBytes = pBytes;
	}

	public BlobBytes(byte[] pBytes, String pContentType) {
		fBytes = pBytes;
		fContenType = pContentType;
	}

	@Override
	public long getLength() {
		// Throws NullPointerException if the blob was built with a null array.
		return fBytes.length;
	}

	@Override
	public String getContentType() {
		return fContenType;
	}

	@Override
	public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
		// Each call returns a new stream starting at offset 0. The close flag is ignored because
		// the array holds no resource to release.
		return new ByteArrayInputStream(fBytes);
	}

	@Override
	public void writeIn(OutputStream pOutputStream) throws Exception {
		pOutputStream.write(fBytes);
	}

	@Override
	public IBlob transformAsBlob() throws Exception {
		return this;
	}

	@Override
	public void closeStream() {
	}

	public void setContentType(String pContentType) {
		fContenType = pContentType;

	}
}
