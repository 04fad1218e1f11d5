package eu.velvevo.commons.stream.bytes;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.LangUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Implémenation de IByteStream à partir de l'abstraction OutputStream.
 * Dès l'appel à getInputStream(), la méthode writeIn(OutputStream pOut) est exécutée dans un thread.
 * writeIn(OutputStream pOut) écrit les donées dans le outputsream pOut.
 */
public abstract class OutputStreamByteStream implements IByteStream, Runnable {

  protected InputStream fInputSrc = null;
  protected PipedOutputStream fOutPut = null;
  private volatile Exception fWriteError = null;

  protected OutputStreamByteStream() {}
  
  @Override
  public void run() {
    try {
      writeIn(fOutPut);       
    } catch(Exception e){
      fWriteError = e;
      LogMgr.publishException(e);
    } finally {
      try {
        fOutPut.close();
      } catch(Exception e){
        LogMgr.publishException(e);
      }
    }
  }

 /*
   * crée un pipe thread-safe qui lit ce qui est en bytes dans le outputstream envoyé
   * @see eu.velvevo.commons.stream.bytes.IByteStream#getInputStream(boolean)
   */
  @Override
  public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
    // Only the first call builds the pipe and starts the writer, and later calls return the same
    // stream. The pipe is connected before execute, so run never sees a null fOutPut.
    if (fInputSrc == null) {
      fInputSrc = new PipedInputStream() {
        @Override
        public int read() throws IOException {
          return checkEnd(super.read());
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
          return checkEnd(super.read(b, off, len));
        }
      };
      fOutPut = new PipedOutputStream((PipedInputStream) fInputSrc);
      LangUtils.getThreadProvider().execute(this);
    }
    return fInputSrc;
  }

  private int checkEnd(int pRead) throws IOException {
    if (pRead < 0 && fWriteError != null) {
      throw new IOException(fWriteError);
    }
    return pRead;
  }

  @Override
  public IBlob transformAsBlob() throws Exception {
    OutputStreamBlob vBlob = new OutputStreamBlob();
    writeIn(vBlob);
    closeStream();
    return vBlob;
  }
  
  /**
   * Méthode à appeler pour fermer les streams en cas d'erreur ou d'utilisation locale strictement (ne pas utiliser)
   */
  @Override
  public void closeStream(){
    if(fInputSrc != null) {
      try {
        fInputSrc.close();
      } catch(Exception e){
        LogMgr.publishException(e);
      }     
    }
    if(fOutPut != null) {
      try {
        fOutPut.close();
      } catch(Exception e){
        LogMgr.publishException(e);
      }     
    }
  }
}
