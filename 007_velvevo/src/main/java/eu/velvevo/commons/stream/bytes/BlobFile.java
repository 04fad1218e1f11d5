/*
 * Exposes a file as a blob that can be read and written. Each read opens a new FileInputStream on
 * the file. Each write goes through asOutputStream, where pConcat chooses between appending and
 * replacing. Checked exceptions from writing are rethrown wrapped by TunneledException. The
 * content type is held only in this object.
 */
package eu.velvevo.commons.stream.bytes;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BlobFile implements IBlobWritable {

	/**
	 * Le file (assert fFile != null)
	 */
	protected File fFile;

	protected String fContenType;

	public BlobFile(File pFile) {
		fFile = pFile;
	}

	public BlobFile(File pFile, String pContentType) {
		fFile = pFile;
		fContenType = pContentType;
	}

	@Override
	public long getLength() {
		// File.length returns 0 for a missing file, so an absent file reports as an empty blob.
		return fFile.length();
	}

	@Override
	public String getContentType() {
		return fContenType;
	}

	@Override
	public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
		return new FileInputStream(fFile);
	}

	@Override
	public void writeIn(OutputStream pOutputStream) throws Exception {
		StreamUtils.write(new FileInputStream(fFile), pOutputStream);
	}

	@Override
	public IBlob transformAsBlob() throws Exception {
		return this;
	}

	@Override
	public void closeStream() {
	}

	@Override
	public OutputStream asOutputStream(boolean pConcat, boolean pEnsureBuffered) {
		try {
			// With pConcat true, bytes are appended to the end of the file; with false, the file
			// is emptied when the stream opens. The buffered wrapper is added only when asked for.
			return pEnsureBuffered ? new BufferedOutputStream(new FileOutputStream(fFile, pConcat)) : new FileOutputStream(fFile, pConcat);
		} catch (FileNotFoundException e) {
			throw TunneledException.wrap(e);
		}
	}

	@Override
	public void writeFrom(InputStream pInput, boolean pConcat) throws IOException {
		// Try-with-resources closes the file stream even when the copy throws.
		try (OutputStream vOut = asOutputStream(pConcat, false)) {
			StreamUtils.write(pInput, vOut);
		} catch (Exception e) {
			throw TunneledException.wrap(e);
		}
	}

	@Override
	public void writeFrom(IBlob pBlob, boolean pConcat) {
		try (OutputStream vOut = asOutputStream(pConcat, false)) {
			StreamUtils.write(pBlob.getInputStream(false), vOut);
		} catch (Exception e) {
			throw TunneledException.wrap(e);
		}
	}

	@Override
	public void truncate() {
		try {
			// Opening without append empties the file, or creates it if absent. Closing at once
			// leaves it at zero length.
			new FileOutputStream(fFile).close();
		} catch (Exception e) {
			throw TunneledException.wrap(e);
		}
	}

	@Override
	public void setContentType(String pContentType) {
		fContenType = pContentType;
	}

}
