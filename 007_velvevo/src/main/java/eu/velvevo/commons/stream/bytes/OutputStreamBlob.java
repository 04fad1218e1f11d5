package eu.velvevo.commons.stream.bytes;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Checksum;

/**
 * In-memory blob growing in 64k pooled buffers; it is both its own output stream and a source of
 * independent input streams.
 */
public class OutputStreamBlob extends OutputStream implements IBlobWritable {

	/**
	 * La liste de tableau d'octets de 64k (assert fBuf != null)
	 */
	protected byte[][] fBuf = new byte[6][];

	/**
	 * L'index du dernier buffer (Si fLastBuf=0 alors 1 seul buffer). Un buffer est remplit, cloturé et on ne revient jamais dessus. Donc seul le dernier buffer
	 * est susceptible de ne pas être à 64k.
	 */
	protected int fLastBuf = -1;

	/** Le nb d'octets actuellement écrit dans le dernier buffer (assert [0 ~ 65536]).*/
	protected int fCount = 0;

	protected String fContentType = null; 
	/**
	 * InputStream de lecture des buffers.
	 */
	public class XBufferInputStream extends InputStream {
		
		/**  le buffer courant lu [0 - max[ */
		protected int fPosBuf = 0;

		/** Le byte courant dans le buffer lu */
		protected int fPos = 0;
		
		/** la dernière position marquée */
		protected int fMarkBuf = 0;

		/** La position dans le dernier buffer marqué */
		protected int fMark = 0;
		
		/** Le flag indiquant s'il faut détruire le buffer quand le stream est fermé */
		protected boolean fCloseBufferStream = false;
		
		public XBufferInputStream(boolean pCloseBufferStream) {
			fCloseBufferStream = pCloseBufferStream;
		}

		/**
		 * Return exactly the length available
		 */
		@SuppressWarnings("resource")
		@Override
		public int available() throws IOException {
			// Only the last buffer, fLastBuf, is partial. For example, with fLastBuf=2, fCount=10,
			// fPosBuf=0 and fPos=100: 65436+65536+10.
			int vRest = fPosBuf<fLastBuf ? 65536-fPos : fCount-fPos;
			for(int i = fPosBuf+1;i<fLastBuf;i++) { vRest+=65536; }
			if ( fLastBuf>fPosBuf) vRest+=fCount;
			return vRest;
		}


		/**
		 * Read 1 byte.
		 */
		@SuppressWarnings("resource")
		@Override
		public int read() throws IOException {
			if (fPosBuf<fLastBuf) {
				// Buffers before the last one are always exactly 65536 bytes.
				if (fPos<65536) return fBuf[fPosBuf][fPos++] & 0xff;
				else { //We seek for the next
					fPosBuf++;fPos=0; 
					if (fPosBuf<fLastBuf) return fBuf[fPosBuf][fPos++] & 0xff;
				}
			}
			//dans le dernier buf
			if (fPos<fCount) return fBuf[fPosBuf][fPos++] & 0xff;
			else return -1;
		}

		/**
		 * Read PLEN bytes.
		 */
		@SuppressWarnings("resource")
		@Override
		public int read(byte[] pBytes, int pOff, int pLen) throws IOException {
      int vRead = 0,vLen;
			while (fPosBuf<fLastBuf) {
				if (fPos<65536) {
					// Copies at most what is left in the current full buffer, then moves on to the
					// next one.
					vLen = Math.min(pLen,65536-fPos);
		      System.arraycopy(fBuf[fPosBuf],fPos,pBytes,pOff,vLen);
		      fPos+=vLen;vRead+=vLen;
		      if (vLen==pLen) return vRead;
		      pOff+=vLen;
		      pLen-=vLen;
				}
				fPosBuf++;fPos=0;
			}
			//dans le dernier buf
			if (fPos<fCount) {
				vLen = Math.min(pLen,fCount-fPos);
	      System.arraycopy(fBuf[fPosBuf],fPos,pBytes,pOff,vLen);
	      fPos+=vLen;vRead+=vLen;
	      
			} else if (vRead==0) return -1;
			return vRead;
		}

		@Override
		public long skip(long n) throws IOException {
			return super.skip(n);
		}

		@Override
		public void mark(int readlimit) {
			fMarkBuf = fPosBuf; fMark = fPos;
		}

		@Override
		public boolean markSupported() {
			return true;
		}

		@Override
		public void reset() throws IOException {
			fPosBuf = fMarkBuf; fPos = fMark;	
		}
		
		@Override
		public void close() throws IOException {
			// Closing with the flag set releases the blob's buffers, so other readers of the same
			// blob lose their data.
			if (fCloseBufferStream) closeStream();
		}
		
	}

	public OutputStreamBlob() {
		xGetNextBuf();
	}

	@Override
	public long getLength() {
		// Full buffers count 65536 each; with fLastBuf=-1 after closeStream the result is -65536.
		return fLastBuf*65536+fCount;
	}


	@Override
	public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
		return new XBufferInputStream(pCloseWhenInputStreamIsClosed);
	}

	@Override
	public void close() throws IOException {}

	@Override
	public void flush() throws IOException {}
	
	/**
	 * Complète le buffer courant et passe au suivant si nécessaire<p>
	 * On boucle autant qu'il faut pour avoir tout écrit.
	 */
	@Override
	public void write(byte[] pBytes, int pOff, int pLen) throws IOException {
		if (pOff<0 || pOff>pBytes.length || pLen<0 ||
          ((pOff + pLen) > pBytes.length) || ((pOff + pLen) < 0)) { throw new IndexOutOfBoundsException(); }
		else {
      int vLen;
			while (pLen>0) {
				// A buffer is only replaced when it is full, so an exact 64k write does not add an
				// empty buffer until the next byte.
				if (fCount>=65536) xGetNextBuf();
				vLen = Math.min(pLen,65536-fCount);
	      System.arraycopy(pBytes,pOff,fBuf[fLastBuf],fCount,vLen);
	      fCount+=vLen;pOff+=vLen;pLen-=vLen;
			}
		}
	}

	/**
	 * Delegation au complet write
	 */
	@Override
	public void write(byte[] pBytes) throws IOException {
		write(pBytes, 0, pBytes.length);
	}

	/**
	 * Complete le buffer courant et passe au suivant si necessaire
	 */
	@Override
	public void write(int pByte) throws IOException {
		if (fCount>=65536) xGetNextBuf();
		fBuf[fLastBuf][fCount]=(byte)pByte;
		fCount++;
	}

	/** Passe au buffer suivant (pris dans le pool) */
	protected final void xGetNextBuf() {
		fLastBuf++; fCount = 0;
    if (fBuf.length<=fLastBuf) {
    	byte[][ ] vNew = new byte[fLastBuf*2][];
    	System.arraycopy(fBuf, 0, vNew, 0, fLastBuf);
    	fBuf = vNew;
    }
    // New buffers come from the pool and may hold old bytes; only the first fCount bytes of the
    // last buffer count.
    fBuf[fLastBuf]=PoolBuffers.popBytes64k();
	}
	
	@Override
	public String toString() {
		// Content longer than 64k is gathered into a single array before being decoded.
		if (fLastBuf>0) return new String(toBytes());
		else return new String(fBuf[0],0,fCount);
	}

	public String toString(String pEncoding) throws Exception {
		if (fLastBuf>0) return new String(toBytes(),pEncoding);
		else return new String(fBuf[0],0,fCount,pEncoding);
	}

	public byte[] toBytes() {
		long vLen = getLength();
		// Java arrays are limited to int size, so a blob of 2 GiB or more cannot become one array.
		if (vLen>=Integer.MAX_VALUE) throw new ScException("Blob too big : "+vLen);
		byte[] vBytes = new byte[(int)vLen];
		int vOffset = 0;
		for (int i=0;i<fLastBuf;i++) {
			System.arraycopy(fBuf[i],0,vBytes,vOffset,65536); vOffset+=65536;
		}
		if (fCount>0) System.arraycopy(fBuf[fLastBuf],0,vBytes,vOffset,fCount);
		return vBytes;
	}

	@Override
	public void writeIn(OutputStream pStream) throws Exception {
		for(int i=0;i<fLastBuf;i++) { pStream.write(fBuf[i],0,65536); }
		if (fCount>0) pStream.write(fBuf[fLastBuf],0,fCount);
	}


	@Override
	public IBlob transformAsBlob() throws Exception {
		return this;
	}

	/**
	 * Calcul le checksum sur l'intégralité de l'écriture
	 * @param pCheckSum Le checksum à mettre à jour
	 * @throws Exception
	 */
	public void computeCheckSum(Checksum pCheckSum) throws Exception {
		for (int i=0;i<fLastBuf;i++) pCheckSum.update(fBuf[i],0,65536);
		if (fCount>0) pCheckSum.update(fBuf[fLastBuf],0,fCount);
	}

	/** Rends les array de bytes au pool */
	@Override
	public void closeStream() {
		byte[][] vBytes = fBuf;
		// Index 0 is not returned to the pool and stays in the array; the next xGetNextBuf
		// replaces it.
		for (int i=1;i<=fLastBuf;i++) {
			PoolBuffers.freeBytes(vBytes[i]);vBytes[i]=null;
		}
		fCount = 0; fLastBuf=-1;
	}

	@Override
	public void truncate() {
		closeStream();
		xGetNextBuf();
	}


	@Override
	public String getContentType() {
		return fContentType;
	}


	@Override
	public OutputStream asOutputStream(boolean pConcat, boolean pEnsureBuffered) {
		// As an output stream, the blob just appends to its own buffers; with pConcat false it is
		// truncated first.
		if (!pConcat) truncate();
		return this;
	}


	@Override
	public void writeFrom(InputStream pInput, boolean pConcat) throws IOException {
		if (!pConcat) truncate();
		try{
			while (true) {
				int vLen = 65536-fCount;
				// A full last buffer gets a successor before reading, so read is never called with
				// a length of 0.
				if (vLen==0) { xGetNextBuf(); vLen = 65536-fCount; }
				int vRead = pInput.read(fBuf[fLastBuf],fCount,vLen);
				if (vRead==-1) break;
				fCount+=vRead;
			}
		}finally {
			// The given input stream is always closed, even on failure.
			pInput.close();
		}
	}


	@Override
	public void writeFrom(IBlob pBlob, boolean pConcat) {
		try {
			writeFrom(pBlob.getInputStream(false), pConcat);
		} catch (Exception e) {
			throw TunneledException.wrap(e);
		}
	}


	@Override
	public void setContentType(String pContentType) {
		fContentType = pContentType;
	}

}
