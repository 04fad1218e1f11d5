package eu.velvevo.transform.img;

import java.io.File;

/**
 * How the program launches the ImageMagick commands (and other external commands): the folder of the
 * binaries and the environment of the launched processes.
 */
public class ImageMagick {

  /**
   * Environment ("KEY=value" entries) of the commands launched by the program; null: the program's
   * own environment.
   */
  public static String[] sCommandEnv = null;

  /** Folder of the ImageMagick binaries; null: they are found through the PATH. */
  protected static String sImBinFolderPath = null;

  /**
   * null goes back to the PATH lookup; the value is read at each getCommand, so it applies only to
   * later commands.
   */
  public static void setImBinFolderPath(String pPath) {
    sImBinFolderPath = pPath;
  }

  /**
   * The command line name of the ImageMagick tool pName, e.g. "convert", or "/opt/im/convert" with
   * the bin folder "/opt/im".
   */
  public static String getCommand(String pName) {
    // new File joins with the platform separator: "/opt/im" and "convert" give "/opt/im/convert";
    // with no folder the bare name is found through the PATH.
    return sImBinFolderPath == null ? pName : new File(sImBinFolderPath, pName).getPath();
  }

}
