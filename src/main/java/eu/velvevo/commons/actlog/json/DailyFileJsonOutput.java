package eu.velvevo.commons.actlog.json;

import eu.velvevo.commons.log.LogMgr;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Writes the activity log lines in the file of the path, rotated each day: the first line of a new
 * day first renames the file with the date of its lines inserted before the extension
 * ("actlog.json" becomes "actlog.2024-05-01.json"; "-1", "-2"... are added if that name is taken).
 */
public class DailyFileJsonOutput extends FileJsonOutput {

  /**
   * Day of the lines in the current file.
   */
  protected LocalDate fDay;

  @Override
  public synchronized void writeLine(CharSequence pLine) throws Exception {
    if (fStopped) return;
    // fDay is null until open() has run. After that, the first line of a later day rotates the
    // file before being written.
    if (fDay != null && !LocalDate.now().equals(fDay)) rotate();
    super.writeLine(pLine);
  }

  /**
   * Rotates now, whatever the day of the current file.
   */
  public synchronized void forceRotate() {
    try {
      rotate();
    } catch (Exception e) {
      LogMgr.publishException(e, "Rotation of the activity log %s failed.", fPath);
    }
  }

  @Override
  protected void open() throws Exception {
    File vFile = getFile();
    if (vFile.exists() && vFile.length() > 0) {
      // The file's last modification day, in the system time zone, stands for the day of its
      // lines.
      LocalDate vFileDay = LocalDate.ofInstant(Instant.ofEpochMilli(vFile.lastModified()), ZoneId.systemDefault());
      // fDay is set before moveAside, so the renamed file gets the day of its own lines, not
      // today.
      fDay = vFileDay;
      // A non-empty file from today is kept and appended to.
      if (!LocalDate.now().equals(vFileDay)) moveAside(vFile);
    }
    fDay = LocalDate.now();
    super.open();
  }

  protected void rotate() throws Exception {
    close();
    File vFile = getFile();
    if (vFile.exists() && vFile.length() > 0) moveAside(vFile);
    if (!fStopped) open();
  }

  /**
   * Renames the current file with the day of its lines.
   */
  protected void moveAside(File pFile) throws Exception {
    LocalDate vDay = fDay != null ? fDay : LocalDate.now();
    String vName = pFile.getName();
    int vDot = vName.lastIndexOf('.');
    // A name whose only dot is its first character, like ".log", counts as having no extension.
    String vBase = vDot > 0 ? vName.substring(0, vDot) : vName;
    String vExt = vDot > 0 ? vName.substring(vDot) : "";
    File vTarget = new File(pFile.getParentFile(), vBase + '.' + vDay + vExt);
    // Suffixes count up from 1 until a free name is found, e.g. actlog.2024-05-01-1.json.
    for (int i = 1; vTarget.exists(); i++) {
      vTarget = new File(pFile.getParentFile(), vBase + '.' + vDay + '-' + i + vExt);
    }
    if (!pFile.renameTo(vTarget)) throw LogMgr.newException("Renaming %s to %s failed.", pFile, vTarget);
  }

}
