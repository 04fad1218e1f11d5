/*
 * Hands out increasing long values and keeps them in a 9-byte file, one mode byte then a long, so
 * numbering resumes after a restart. newValue does not write on every call. It reserves a block of
 * fIncrementStep values by writing the block's end before handing out the block's first value, so
 * a crash can skip the rest of a block but never repeats a value. fNextValue is the next value to
 * hand out and fLastSerializedValue is the value on disk; closeSeq writes back any reserve that
 * was not used. The constructor reads or creates the file, and later calls share one buffer and
 * channel under the object lock.
 */
package eu.velvevo.core.utils;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;

public class PersistentSequencer implements ISequencer {

  public static final byte MODE = 1;

  protected Path fFile;
  protected int fIncrementStep;
  /**
   * Matches the file layout exactly: byte 0 holds the mode and bytes 1 to 8 the long. The same
   * buffer is reused for reading, writing and snapshots.
   */
  protected ByteBuffer fByteBuffer = ByteBuffer.allocate(9);
  protected SeekableByteChannel fByteChannel;
  protected long fLastSerializedValue;
  protected long fNextValue;

  public PersistentSequencer(Path pPath, long pInitialValue) throws Exception {
    this(pPath, pInitialValue, 64);
  }

  public PersistentSequencer(Path pPath, long pInitialValue, int pIncrementStep) throws Exception {
    fFile = pPath;
    // A step below 1 is raised to 1, so each reservation moves the value on disk forward.
    fIncrementStep = Math.max(1, pIncrementStep);
    fLastSerializedValue = pInitialValue;
    fNextValue = pInitialValue;
    Files.createDirectories(pPath.getParent());
    // DSYNC makes each write reach storage before it returns, which the reservation scheme relies
    // on after a crash.
    fByteChannel = Files.newByteChannel(pPath, EnumSet.of(StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.DSYNC));
    // Reads until all 9 bytes are filled or the file ends; an empty new file leaves the position
    // at 0.
    while (fByteChannel.read(fByteBuffer) != -1 && fByteBuffer.hasRemaining()) {
    }
    if (fByteBuffer.position() == 0) {
      fByteBuffer.put(MODE);
      fByteBuffer.putLong(fLastSerializedValue);
      fByteBuffer.position(0);
      while (fByteBuffer.hasRemaining()) {
        fByteChannel.write(fByteBuffer);
      }
    } else {
      fByteBuffer.flip();
      switch (fByteBuffer.get()) {
      case 1: // mode 1
        fNextValue = fByteBuffer.getLong();
        fLastSerializedValue = fNextValue;
        break;
      case 2: // mode 2
        // Derives the start value from the file length; for example, an 11-byte file gives ((11 -
        // 1) << 2) + 1 = 41. The record at offset 0 is then rewritten in the mode 1 layout.
        fNextValue = ((Files.size(pPath) - 1L) << 2) + 1L;
        fLastSerializedValue = fNextValue;
        fByteBuffer.clear();
        fByteBuffer.put(MODE);
        writeValue(fLastSerializedValue);
        break;
      default:
        throw new ScException("PersistentSequencer mode unknown in " + pPath);
      }
    }
  }
  
  public Path getFilePath() {
    return fFile;
  }
  
  public synchronized byte[] getSnapshot() {
    // The absolute put keeps the mode byte. The snapshot holds fNextValue rather than the reserved
    // value, so a restore resumes at the next unused value.
    fByteBuffer.putLong(1, fNextValue);
    fByteBuffer.position(0);
    byte[] vResult = new byte[fByteBuffer.limit()];
    fByteBuffer.get(vResult);
    return vResult;
  }
  
  /**
   * Write a snapshot in a backup file
   * @param pOut
   */
  @Override
  public void backup(Path pOut) {
    try {
      Files.write(pOut, getSnapshot());    
    } catch(Exception e){
      throw TunneledException.wrap(e);
    }    
  }

  @Override
  public synchronized void closeSeq() {
    try {
      // Values that were reserved but not handed out are returned to the file; for example, with
      // 228 on disk and next at 130, it writes 130, so the next run starts there.
      if (fNextValue < fLastSerializedValue) {
        writeValue(fNextValue);
        fLastSerializedValue = fNextValue;
      }
      fByteChannel.close();
      fByteChannel = null;
      fFile = null;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public synchronized long newValue() {
    // Reserves a new block only when the current one is used up. With start 100 and step 64, the
    // first call writes 164 and returns 100; values 101 to 163 need no I/O, and at 164 the value
    // 228 is written.
    if (fNextValue == fLastSerializedValue) {
      try {
        long vNewValue = fLastSerializedValue + fIncrementStep;
        writeValue(vNewValue);
        fLastSerializedValue = vNewValue;
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
    return fNextValue++;
  }

  protected void writeValue(long pNewValue) throws IOException {
    fByteBuffer.putLong(1, pNewValue);
    fByteBuffer.position(0);
    // Overwrites the record in place at offset 0.
    fByteChannel.position(0);
    while (fByteBuffer.hasRemaining()) {
      fByteChannel.write(fByteBuffer);
    }
  }

}
