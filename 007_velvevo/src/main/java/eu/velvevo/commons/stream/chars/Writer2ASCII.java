package eu.velvevo.commons.stream.chars;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Wrapper autour d'un OutputStream permettant d'écrire via un Writer encodé en ASCII (utile pour les objets d'écriture textuelles les plus basiques : JSON, XML, CSS, etc.)
 *  
 */
public class Writer2ASCII extends Writer {

  protected OutputStream fOut;

  /**
   * Constructeur avec le stream qui va assurer l'écriture
   * @param pOut
   */
  public Writer2ASCII(OutputStream pOut) {
    fOut = pOut;
  }

  /* (non-Javadoc)
   * @see java.io.Writer#write(int)
   */
  @Override
  public void write(int pC) throws IOException {
    // Each char goes to OutputStream.write(int), which keeps only the low 8 bits, so only chars
    // below 128 come out as ASCII. There is no encoder and no buffering here.
    fOut.write(pC);
  }

  /*
   * @see java.io.Writer#write(char[], int, int)
   */
  @Override
  public void write(char[] pCbuf, int pOff, int pLen) throws IOException {
    int vCount = pOff+pLen;
    for (int i=pOff; i<vCount; i++) {
      fOut.write(pCbuf[i]);
    }
  }

  /*
   * @see java.io.Writer#write(java.lang.String, int, int)
   */
  @Override
  public void write(String pStr, int pOff, int pLen) throws IOException {
    int vCount = pOff+pLen;
    for (int i=pOff; i<vCount; i++) {
      fOut.write(pStr.charAt(i));
    }
  }

  /*
   * @see java.io.Writer#append(java.lang.CharSequence)
   */
  @Override
  public Writer append(CharSequence pSeq) throws IOException {
    int vCount = pSeq.length();
    for (int i=0; i<vCount; i++) {
      fOut.write(pSeq.charAt(i));
    }
    return this;
  }

  /*
   * @see java.io.Writer#append(java.lang.CharSequence, int, int)
   */
  @Override
  public Writer append(CharSequence pSeq, int pStart, int pEnd) throws IOException {
    // pEnd is exclusive, following the Writer.append contract, unlike the length taken by the
    // write overloads.
    for (int i=pStart; i<pEnd; i++) {
      fOut.write(pSeq.charAt(i));
    }
    return this;
  }

  /* (non-Javadoc)
   * @see java.io.Writer#flush()
   */
  @Override
  public void flush() throws IOException {
    fOut.flush();
  }

  /* (non-Javadoc)
   * @see java.io.Writer#close()
   */
  @Override
  public void close() throws IOException {
    // Closing the writer also closes the wrapped stream.
    fOut.close();
  }

}
