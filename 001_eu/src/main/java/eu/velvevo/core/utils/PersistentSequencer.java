/*
 * Hands out increasing long values that survive restarts by keeping a 9-byte file: one mode byte
 * followed by a long. To avoid a disk write per value, newValue reserves blocks of fIncrementStep
 * values. The file holds the upper bound of the current block and is rewritten only when that
 * bound is reached. After a crash the sequence resumes at the stored bound, skipping the unused
 * rest of the block but never repeating a value. closeSeq writes the exact next value, so a clean
 * close leaves no gap, and counter updates, snapshots and closing are synchronized on the
 * instance.
 */
package eu.velvevo.core.utils;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;

public class PersistentSequencer implements ISequencer{

  public final static byte MODE = 1;

  protected Path fFile;
  protected int fIncrementStep;
  /**
   * Shared for reading, writing and snapshots: 1 mode byte plus 8 bytes of long; writes always put
   * the long at offset 1.
   */
  protected ByteBuffer fByteBuffer = ByteBuffer.allocate(9);
  protected SeekableByteChannel fByteChannel;

  /** La dernière valeur qui a été réellement stocké dans le fichier */
  protected long fLastSerializedValue;

  /**
   * Next value to return; it stays at most fLastSerializedValue, and reaching it triggers a new
   * reservation.
   */
  protected long fNextValue;


  public PersistentSequencer(Path pPath, long pInitialValue){
    this(pPath, pInitialValue, 64);
  }

  public PersistentSequencer(Path pPath, long pInitialValue, int pIncrementStep){
    try{
      fFile = pPath;
      fIncrementStep = Math.max(1, pIncrementStep);
      fLastSerializedValue = pInitialValue;
      fNextValue = pInitialValue;
      Files.createDirectories(pPath.getParent());

      // DSYNC makes each write reach storage before returning, so a reserved bound is durable
      // before any value of its block is handed out.
      fByteChannel = Files.newByteChannel(pPath, EnumSet.of(StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.DSYNC));
      while(fByteChannel.read(fByteBuffer) != -1 && fByteBuffer.hasRemaining());
      // Empty file: store the mode and the initial value, so the first newValue reserves from
      // there.
      if(fByteBuffer.position() == 0){
        fByteBuffer.put(MODE);
        fByteBuffer.putLong(fLastSerializedValue);
        fByteBuffer.position(0);
        while(fByteBuffer.hasRemaining()) fByteChannel.write(fByteBuffer);
      } else{
        fByteBuffer.flip();
        switch (fByteBuffer.get()) {
          case 1: // byte[mode] + 8byte[long] : mode classic
            fLastSerializedValue = fNextValue = fByteBuffer.getLong();
            break;
          case 2: // byte[mode] + le reste -> le nombre d'entier. mode archive pour conversion
            // Example: a 101-byte file gives (100 << 2) + 1 = 401, and the header is then
            // rewritten in mode 1 with that value.
            fLastSerializedValue = fNextValue = ( (Files.size(pPath)-1) << 2) + 1;
            fByteBuffer.clear();
            fByteBuffer.put(MODE);
            writeValue(fLastSerializedValue);
            break;
          default:
            throw new ScException("PersistentSequencer mode unknown in "+pPath);
        }
      }
    } catch (Exception ex){
      throw TunneledException.wrap(ex);
    }
  }

  public Path getFilePath(){
    return fFile;
  }

  /**
   * Reports fNextValue, not the reserved bound, so a backup restarts exactly at the next unused
   * value: with fNextValue 10 and a bound of 64 the snapshot holds 10.
   */
  public synchronized byte[] getSnapshot(){
    fByteBuffer.putLong(1, fNextValue);
    fByteBuffer.position(0);
    byte[] vResult = new byte[fByteBuffer.limit()];
    fByteBuffer.get(vResult);
    return vResult;
  }

  @Override
  public void backup(Path pOut) {
    try{
      Files.write(pOut, getSnapshot());
    } catch (Exception ex){
      throw TunneledException.wrap(ex);
    }
  }

  @Override
  public void backup(OutputStream pOut) throws IOException {
    pOut.write(getSnapshot());
  }

  @Override
  public synchronized void closeSeq() {
    try{
      if(fByteChannel == null) return;
      // Example: step 64, values 0 to 9 handed out, bound 64 on disk; 10 is written, so reopening
      // resumes at 10 instead of 64.
      if(fNextValue < fLastSerializedValue){
        writeValue(fNextValue);
        fLastSerializedValue = fNextValue;
      }
      fByteChannel.close();
      fByteChannel = null;
      fFile = null;
    } catch (Exception ex){
      throw TunneledException.wrap(ex);
    }
  }

  @Override
  public synchronized long newValue() {
    // Block exhausted: the new bound is written before the value is returned. Starting at 0 with
    // step 64, the first call writes 64 and returns 0. Calls returning 1 to 63 do no I/O, and the
    // call returning 64 writes 128.
    if(fNextValue == fLastSerializedValue) {
      try{
        long vNewValue = fLastSerializedValue+fIncrementStep;
        writeValue(vNewValue);
        fLastSerializedValue = vNewValue;
      } catch(Exception ex){
        throw TunneledException.wrap(ex);
      }
    }
    return fNextValue++;
  }

  @Override
  public synchronized long getMaxValue() {
    // Last value handed out; before any call this is the initial value minus one.
    return fNextValue - 1;
  }

  /**
   * Rewrites the whole 9-byte record at file offset 0, mode byte included, reusing the mode
   * already held in the buffer.
   */
  protected void writeValue(long pNewValue) throws IOException{
    fByteBuffer.putLong(1, pNewValue);
    fByteBuffer.position(0);
    fByteChannel.position(0);
    while(fByteBuffer.hasRemaining()) fByteChannel.write(fByteBuffer);
  }
}
