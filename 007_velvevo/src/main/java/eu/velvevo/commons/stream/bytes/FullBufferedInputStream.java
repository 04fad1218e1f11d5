package eu.velvevo.commons.stream.bytes;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Remplace le BufferedInputStream : tous les octets lus sont conservés dans des buffers de 64k,
 * donc {@link #mark(int)} / {@link #reset()} fonctionnent sans limite de taille.
 */
public class FullBufferedInputStream extends FilterInputStream {
	
	
	/** Le tableau de buffer Ordonnancé*/
	protected byte[][] fBuf = new byte[10][];
	
	/** Le current buffer qui accueille les données read */
	protected int fCountBuf = -1;

	/** Le nb d'octets actuellement écrit dans le currentBuffer */
	protected int fCount = 0;

	/** Le currentBuffer courant lu  */
	protected int fPosBuf = fCountBuf;

	/** Le byte courant dans le currentBuffer lu */
	protected int fPos = fCount;
	
	/** L'index du buf de la dernière marque*/
	protected int fMarkBuf = 0;

	/** La dernière position marquée */
	protected int fMark = 0;
	
	protected boolean fLastRead = false;
	
	/**
	 * A first 64k buffer is taken from the pool at once, so fBuf[fCountBuf] always exists for
	 * writes.
	 */
	public FullBufferedInputStream(InputStream pIn) {
		super(pIn);
		xGetNextBuf();
	}
	
	/**
	 * Octets restant dans les buffers plus ceux disponibles dans {@link #in}.
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() throws IOException {
		int vRes = 0;
		// Buffers after the read one and before the current one are full; for example two such
		// buffers add 131072.
		for(int i=fPosBuf;i<fCountBuf;i++) { vRes += fBuf[i].length; }
		return (vRes+fCount-fPos+(in!=null?in.available():0));
	}

	/**
	 * Si c'est la dernière lecture, on détruit tous les buffers, sinon on lit un octet de plus du flux source.
	 * @throws IOException
	 */
	@Override
	public void close() throws IOException {
		// Unless rewindForLastRead was called, close keeps the buffers so a later rewind can
		// reread them; it only pulls one more byte from the source.
		if (fLastRead) destroy();
		else if (in!=null) read();
	}
	
	/**
	 * Positionne la marque<p>
	 * @see java.io.InputStream#mark(int)
	 * @param readlimit La taille max (on grandi toujours)
	 */
	@Override
	public void mark(int readlimit) {
		fMarkBuf = fPosBuf;
		fMark = fPos;
	}

	/**
	 * Toujours Vrai
	 * @see java.io.InputStream#markSupported()
	 */
	@Override
	public boolean markSupported() {
		return true;
	}

	/**
	 * Read 1 byte.<br>
	 * On essai de boucler dans les buffers...<br>
	 * S'il ne reste rien on passe dans la lecture directe de {@link #in}
	 */
	@Override
	public int read() throws IOException {
		byte vRes;
		// Full buffers are read before the partial current one; the read index moves to the next
		// buffer when one is used up.
		if (fPosBuf<fCountBuf) {
			vRes = fBuf[fPosBuf][fPos]; fPos++;
			if (fPos>=fBuf[fPosBuf].length) { fPosBuf++; fPos=0; }
		} else if (fPos<fCount) {
			vRes = fBuf[fPosBuf][fPos]; fPos++;
		} else if (in==null) return -1;
		else {
			int vRead = in.read();
			if (vRead==-1) {in.close(); in = null; return -1; }
			vRes = (byte) vRead;
			// Each byte read from the source is kept so that reset and rewind can replay it.
			fBuf[fPosBuf][fCount++] = vRes;
			//Si on a remplit notre dernier bloc alors nous passons au suivant
			if(fCount>=fBuf[fPosBuf].length) { xGetNextBuf(); }
			//Pas d'accumulation du pout des seek pour pouvoir le lire
			fPos=fCount;
		}
		
		return (vRes&0xff);
	}

	/**
	 * Read PLEN bytes.<br>
	 * On essai de boucler dans les buffers...<br>
	 * S'il ne reste rien on passe dans la lecture directe de {@link #in}
	 */
	@Override
	public int read(byte[] pB, int pOff, int pLen) throws IOException {
    // OR-ing the values is negative if any of them is, which catches negative offsets, lengths and
    // int overflow in one test.
    if ((pOff | pLen | (pOff + pLen) | (pB.length - (pOff + pLen))) < 0) { throw new IndexOutOfBoundsException(); }
    else if (pLen == 0) { return 0; }

    int vNbRead = 0,vOff=pOff,vLen=pLen,vDispo;
    //On boucle sur les buffers
    while(fPosBuf<fCountBuf) {
    	vDispo = fBuf[fPosBuf].length-fPos;
    	if (vDispo>vLen) {
    		System.arraycopy(fBuf[fPosBuf],fPos,pB,vOff,vLen);
    		vNbRead+=vLen; fPos+=vLen; return vNbRead;
    	} else {
    		System.arraycopy(fBuf[fPosBuf],fPos,pB,vOff,vDispo);
    		vNbRead+=vDispo; fPosBuf++; fPos=0;
    		if (vLen==vDispo) return vNbRead;
    		vOff+=vDispo;vLen-=vDispo;
    	}
    }
    //on a récup tous les buffers sans trop se pauser de la position
    if (fPosBuf==fCountBuf && fCount>fPos) {
    	vDispo = fCount-fPos;
    	if (vDispo>vLen) {
    		System.arraycopy(fBuf[fPosBuf],fPos,pB,vOff,vLen);
    		vNbRead+=vLen; fPos+=vLen; return vNbRead;
    	} else {
    		System.arraycopy(fBuf[fPosBuf],fPos,pB,vOff,vDispo);
    		fPos+=vDispo;vNbRead+=vDispo;
    		if (vLen==vDispo) return vNbRead;
    		vOff+=vDispo;vLen-=vDispo;
    	}
    }
    
    //nous avons pompé la cache mais il reste encore...
    if (in!=null) {
    	int vRead = in.read(pB,vOff,vLen);
      if (vRead==-1) { in.close(); in = null; return (vNbRead>0?vNbRead:-1); }
      // On a short read, only the bytes actually received are copied into the buffers; a 0-byte
      // read returns what was served from cache.
      if (vRead<vLen) {
      	Thread.yield();
      	if (vRead==0) return vNbRead;
      	vLen = vRead;
      }
      //mais là on doit repartir avec des buffers.
    	vNbRead+=vRead;
    	vDispo = fBuf[fCountBuf].length-fCount;
    	// Data read straight into pB is also copied into the buffers, filling each one to 64k and
    	// moving to the next, so a later reset sees it.
    	while (vLen>=vDispo) {
    		System.arraycopy(pB,vOff,fBuf[fCountBuf],fCount,vDispo);
    		xGetNextBuf();
    		if (vLen==vDispo) return vNbRead;
    		vOff+=vDispo;vLen-=vDispo;
    		vDispo = fBuf[fCountBuf].length;
    	}
    	//Le dernier restant (on accumule pas pour permettre un reset)
  		System.arraycopy(pB,vOff,fBuf[fCountBuf],fCount,vLen);
  		// The read position matches the end of what was written, since these bytes were already
  		// given to the caller.
  		fCount+=vLen; fPos=fCount;
    } else return vNbRead>0?vNbRead:-1;

    return vNbRead;
	}

	/**
	 * Retourne à la dernière position marquée
	 * @see java.io.InputStream#reset()
	 */
	@Override
	public void reset() throws IOException {
		fPosBuf = fMarkBuf;
		fPos = fMark;	
	}

	/**
	 * On boucle pour reprendre dedans puis dans IN
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
	public long skip(long pLen) throws IOException {
    // Skipped bytes are still read from the source and stored, so a reset before them still works.
    if (pLen == 0) { return 0; }

    long vLen=pLen,vNbRead = 0,vRead;
    int vDispo;
    //On boucle sur les buffers
    while(fPosBuf<fCountBuf) {
    	vDispo = fBuf[fPosBuf].length-fPos;
    	if (vDispo>vLen) {
    		vNbRead+=vLen; fPos+=vLen; return vNbRead;
    	} else {
    		vNbRead+=vDispo; fPosBuf++; fPos=0;
    		if (vLen==vDispo) return vNbRead;
    		vLen-=vDispo;
    	}
    }
    //on a récup tous les buffers sans trop se pauser de la position
    if (fPosBuf==fCountBuf && fCount>fPos) {
    	vDispo = fCount-fPos;
    	if (vDispo>vLen) {
    		vNbRead+=vLen; fPos+=vLen; return vNbRead;
    	} else {
    		fPos+=vDispo;vNbRead+=vDispo;
    		if (vLen==vDispo) return vNbRead;
    		vLen-=vDispo;
    	}
    }
    
    //Nous avons pompé les caches nous continuons avec IN
    if (in!=null) {
    	while(vLen>0) {
      	vDispo = fBuf[fCountBuf].length-fCount;
        //nous pouvons lire des bufs entiers.
        while(vLen>0 && vLen>=vDispo) {
	      	// Whole-buffer reads fill the current buffer up to its end; on a short read the loop
	      	// goes on with the remaining room.
	      	vRead = in.read(fBuf[fCountBuf],fCount,vDispo);
	      	if(vRead==-1) { in.close(); in = null; return (vNbRead>0?vNbRead:-1); }
	        else if (vRead<vDispo) {
	        	Thread.yield();
	        	if (vRead==0) return vNbRead;
	        	fCount+=vRead;fPos=fCount;
	        } else xGetNextBuf();
	        vNbRead+=vRead;vLen-=vRead;vDispo=fBuf[fCountBuf].length-fCount;
        }
        //Le dernier restant
        if (vLen>0) {
	      	vRead = in.read(fBuf[fCountBuf],fCount,(int)vLen);
	      	if(vRead==-1) { in.close(); in = null; return (vNbRead>0?vNbRead:-1); }
	        else if (vRead<vLen) {
	        	Thread.yield();
	        	if (vRead==0) return vNbRead;
	        }
	        vNbRead+=vRead;vLen-=vRead;
	        fCount+=vRead;
	        fPos=fCount;
        }
    	}
    } else return vNbRead>0?vNbRead:-1;

    return vNbRead;
  }

	public void destroy() {
		// Buffers go back to the pool; they must not be used after this.
		for (int i=0;i<=fCountBuf;i++) { PoolBuffers.freeBytes(fBuf[i]); fBuf[i]=null; }
		fMark = 0; fMarkBuf=0;  fCountBuf=0; fCount=0; fPosBuf = 0; fPos = 0;
		if (in != null) try { in.close(); } catch (Exception e) { LogMgr.publishException(e); } in = null;
	}

	public void rewind() {
		// Goes back to the first buffered byte; only usable while buffers have not been destroyed.
		fMark = 0; fMarkBuf=0;  fPos=0; fPosBuf=0;
	}

	public void rewindForLastRead() {
		rewind();
		// After this, close releases the buffers and the source instead of keeping them.
		fLastRead = true;
	}
	
	public InputStream disconnectSubInputStream() throws IOException {
		InputStream vIn = null;
		if (in!=null) {
			vIn=in;
			int vRead = -1;
			try {
				// Probes the source with one byte: at end of stream null is returned and nothing
				// is kept; otherwise the byte is buffered before the source is handed over.
				vRead = in.read();
			} catch (Exception e) { LogMgr.publishException(e); }
			if (vRead==-1) { in.close(); in = null; vIn = null; }
			else { fBuf[fCountBuf][fCount++] = (byte) vRead;
		  	if(fCount>=fBuf[fCountBuf].length) { xGetNextBufNoMovePos(); }
		  	// Detached, so reading here stops at the buffered bytes and the caller owns the
		  	// returned stream.
		  	in=null;
		}
		}
		return vIn;
	}
	
	public IBlob asBlob() {
		try {
			// Drains the source into the buffers without moving the read position, so the blob
			// holds the data from the current buffer onward.
			while (in!=null) {
				int vRead = in.read(fBuf[fCountBuf],fCount,fBuf[fCountBuf].length-fCount);
				if (vRead==-1) { in.close(); in = null; break; }
				fCount += vRead;
				if(fCount>=fBuf[fPosBuf].length) { xGetNextBufNoMovePos(); }
			}
			OutputStreamBlob vBlob = new OutputStreamBlob();
			// Copies from the start of the read buffer, not from fPos, so bytes already read in
			// that buffer are included.
			for (int i=fPosBuf;i<fCountBuf;i++) { vBlob.write(fBuf[i]); }
			if (fCount>0) vBlob.write(fBuf[fCountBuf], 0, fCount);
			return vBlob;
		} catch (Exception e) { throw TunneledException.wrap(e); }
	}
	
	/** Passe au buffer suivant et y place la position de lecture */
	protected final void xGetNextBuf() {
		xGetNextBufNoMovePos();
		fPosBuf = fCountBuf; fPos=0;
	}

	/** Change de buffer sans déplacement du pointer pour une réécriture de fin */
	protected final void xGetNextBufNoMovePos() {
		fCountBuf++; fCount = 0;
    if (fBuf.length<=fCountBuf) {
    	// Slot array doubles when full, for example from 10 to 20 slots at the eleventh buffer.
    	byte[][ ] vNew = new byte[fCountBuf*2][];
    	System.arraycopy(fBuf, 0, vNew, 0, fCountBuf);
    	fBuf = vNew;
    }
    fBuf[fCountBuf]=PoolBuffers.popBytes64k();
	}

}
