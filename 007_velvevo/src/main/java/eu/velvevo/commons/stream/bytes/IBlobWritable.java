/*
 * Extends a blob with writing: through an output stream or by copying from a stream or another
 * blob. pConcat chooses appending over replacing.
 */
package eu.velvevo.commons.stream.bytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IBlobWritable extends IBlob {

	OutputStream asOutputStream(boolean pConcat, boolean pEnsureBuffered);

	void writeFrom(InputStream pInput, boolean pConcat) throws IOException;

	void writeFrom(IBlob pBlob, boolean pConcat);

	void truncate();

	void setContentType(String pContentType);
}
