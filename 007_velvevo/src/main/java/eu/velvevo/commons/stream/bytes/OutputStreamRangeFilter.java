package eu.velvevo.commons.stream.bytes;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Support du filtrage par plage de bytes.
 */
public class OutputStreamRangeFilter extends FilterOutputStream {

  /**
   * Outputstream sous jacent pour le filtre
   */
  protected OutputStream fStream;
  
  /**
   * Début de la plage
   */
  protected long fStartOffset;
  
  /**
   * Fin de la plage
   */
  protected long fEndOffset;
  
  /**
   * Position courante dans le flux
   */
  protected long fCurrentOffset = 0;
   
  /**
   * Construit un outputstream pour écrire les données entre les offsets indiqués. par défaut avec pEndOffset à -1 l'intégralité des données est copiées.
   * @param pOutputStream
   * @param pStartOffset
   * @param pEndOffset
   */
  public OutputStreamRangeFilter(OutputStream pOutputStream, long pStartOffset, long pEndOffset) {
    super(pOutputStream);
    fStream = pOutputStream;
    fStartOffset = pStartOffset;
    fEndOffset = pEndOffset;
  }

  @Override
  public void write(byte[] pBytes) throws IOException {
    write(pBytes, 0, pBytes.length); 
  }

  @Override
  public void write(byte[] pBytes, int pOffset, int pLen)throws IOException {
    // Both offsets are inclusive: with start 10 and end 19, exactly bytes 10 to 19 of the stream
    // are passed on.
    if(isRangeEnabled()){
      if(fCurrentOffset > fEndOffset) {
        return;
      } else {
        if(fCurrentOffset >= fStartOffset){
          //On écrit tout le segment
          long vEnd = fCurrentOffset + pLen;
          if(vEnd <= fEndOffset){
            fCurrentOffset = fCurrentOffset + pLen; 
            fStream.write(pBytes, pOffset, pLen);
          }
          else {//On écrit les bytes jusqu'à la fin de la plage
            // For example, current 15, end 19 and pLen 10 write 5 bytes. fCurrentOffset still
            // advances by the full pLen.
            int vDelta = (int)(fEndOffset - fCurrentOffset);
            fStream.write(pBytes, pOffset, vDelta+1);
            fCurrentOffset = fCurrentOffset + pLen;            
          }
        } else {//Vérifier qu'on écrit quelque chose
          long vEnd = fCurrentOffset + pLen;
          if(vEnd < fStartOffset){
            //Jeter les données
            fCurrentOffset = fCurrentOffset + pLen;
          }
          else {//Écrire une partie des données
            // This drops the bytes before the range, then recurses so the rest goes through the
            // in-range branch. For example, current 0, start 10 and pLen 25 drop 10 bytes and
            // re-enter with 15.
            int vDelta = (int)(fStartOffset - fCurrentOffset);
            fCurrentOffset = fCurrentOffset + vDelta;
            write(pBytes, pOffset+vDelta, pLen - vDelta);
          }
        }
      }
    } else {
      fStream.write(pBytes, pOffset, pLen);
    }
  }
  
  @Override
  public void write(int pByte)throws IOException {
    if(isRangeEnabled()){
      if(fCurrentOffset >= fStartOffset && fCurrentOffset <= fEndOffset){
       fStream.write(pByte);
      } 
      fCurrentOffset++;
    } else {
      fStream.write(pByte);
    }
  }

  /**
   * An end offset of -1 passes every byte through and ignores the start offset.
   */
  protected boolean isRangeEnabled() {
    return fEndOffset != -1;
  }

  public long getLength(){
    return isRangeEnabled() ? fEndOffset - fStartOffset + 1 : fEndOffset - fStartOffset;
  }

  public long getStartOffset(){
    return fStartOffset;
  }

  public long getEndOffset(){
    return fEndOffset;
  }
}
