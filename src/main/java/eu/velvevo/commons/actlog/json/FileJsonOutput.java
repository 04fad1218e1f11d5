/*
 * Appends each line with '\n' and flushes at once. The writer and the stopped flag are guarded by
 * the instance lock that start, writeLine and stop hold; open and close take no lock, so
 * subclasses call them from synchronized methods.
 */
package eu.velvevo.commons.actlog.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the activity log lines at the end of one file (UTF-8). The file is opened at start, or at
 * the first line written before start; lines written after stop are dropped.
 */
public class FileJsonOutput implements ActLoggerJsonFinal.IActLogJsonOutput {

  protected String fPath;

  protected Writer fWriter;

  /**
   * Cleared by start; while set, writeLine drops lines rather than reopening the file.
   */
  protected boolean fStopped = false;

  public String getPath() {
    return fPath;
  }

  public void setPath(String pPath) {
    fPath = pPath;
  }

  @Override
  public synchronized void start() throws Exception {
    fStopped = false;
    if (fWriter == null) open();
  }

  @Override
  public synchronized void writeLine(CharSequence pLine) throws Exception {
    if (fStopped) return;
    if (fWriter == null) open();
    fWriter.append(pLine).append('\n');
    fWriter.flush();
  }

  @Override
  public synchronized void stop() throws Exception {
    fStopped = true;
    close();
  }

  protected void open() throws Exception {
    File vFile = getFile();
    File vParent = vFile.getParentFile();
    if (vParent != null) vParent.mkdirs();
    // The true flag appends, so a restart keeps the earlier lines.
    fWriter = new OutputStreamWriter(new FileOutputStream(vFile, true), StandardCharsets.UTF_8);
  }

  protected void close() throws Exception {
    if (fWriter != null) {
      try {
        fWriter.close();
      } finally {
        // Cleared even if close throws, so the next writeLine opens a new writer instead of
        // reusing the closed one.
        fWriter = null;
      }
    }
  }

  protected File getFile() {
    if (fPath == null) throw new IllegalStateException("No path for the activity log file.");
    return new File(fPath);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + fPath + "]";
  }

}
