package eu.velvevo.core.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * A source of increasing values that outlives a restart.
 */
public interface ISequencer {

  /**
   * @return a value never returned before.
   */
  long newValue();

  /**
   * @return the greatest value returned so far.
   */
  long getMaxValue();

  /**
   * Writes the state of the sequence to a file, from which it can be restored.
   */
  void backup(Path pOut);

  /**
   * Writes the state of the sequence to a stream.
   */
  void backup(OutputStream pOut) throws IOException;

  /**
   * Saves the state and releases the file; the sequencer is no longer usable.
   */
  void closeSeq();
}
