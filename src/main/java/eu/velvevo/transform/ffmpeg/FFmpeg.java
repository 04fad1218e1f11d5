package eu.velvevo.transform.ffmpeg;

import eu.velvevo.src.transform.TransformContentException;
import eu.velvevo.transform.img.ImageMagick;
import eu.velvevo.transform.util.ProcessPipeStream;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Runs the FFmpeg commands (ffmpeg, ffprobe; Debian package ffmpeg), found through the PATH.
 */
public class FFmpeg {

  /** Command of ffmpeg. */
  public static String sFFmpegCommand = "ffmpeg";

  /** Command of ffprobe. */
  public static String sFFprobeCommand = "ffprobe";

  /**
   * Runs ffmpeg with the arguments pOptions and waits for its end (its standard input is closed at
   * once: ffmpeg asks nothing).
   *
   * @param pFailOnError true: an exit code other than 0 throws a TransformContentException holding
   *          what ffmpeg wrote on its error output.
   * @return what ffmpeg wrote on its error output (its log).
   */
  public static String exec(List<String> pOptions, boolean pFailOnError) throws Exception {
    List<String> vCmds = new ArrayList<>(pOptions.size() + 1);
    vCmds.add(sFFmpegCommand);
    vCmds.addAll(pOptions);
    return xRun(vCmds, pFailOnError, "ffmpeg");
  }

  /**
   * The properties of the media file pFile (read with ffprobe).
   *
   * @throws TransformContentException when pFile is not a media file ffprobe can read.
   */
  public static MediaInfo getInfo(File pFile) throws Exception {
    List<String> vCmds = new ArrayList<>();
    vCmds.add(sFFprobeCommand);
    vCmds.add("-v");
    vCmds.add("error");
    vCmds.add("-show_entries");
    // Only these entries are printed, and they are the keys MediaInfo.fromProbe reads; a key added
    // on one side must be added on the other.
    vCmds.add("format=format_name,duration,bit_rate:stream=index,codec_type,codec_name,bit_rate,width,height,r_frame_rate,sample_rate,channels");
    vCmds.add("-print_format");
    vCmds.add("flat");
    vCmds.add(pFile.getCanonicalPath());
    Process vProcess = xStart(vCmds, "ffprobe");
    // Both outputs are read through Futures while the process runs, so a full pipe cannot stall
    // ffprobe and leave waitFor blocked.
    Future<StringBuilder> vErr = ProcessPipeStream.pipeStream(vProcess.getErrorStream(), new StringBuilder(), StandardCharsets.UTF_8.name());
    Future<StringBuilder> vOut = ProcessPipeStream.pipeStream(vProcess.getInputStream(), new StringBuilder(), StandardCharsets.UTF_8.name());
    int vExit = vProcess.waitFor();
    String vOutput = vOut.get().toString();
    if (vExit != 0) throw new TransformContentException("ffprobe failed on '" + pFile + "' (" + vExit + "): " + vErr.get());
    // Lines "format.duration="1.000000"" or "streams.stream.0.width=64".
    Map<String, String> vProps = new HashMap<>();
    // Accepts both \n and \r\n line ends.
    for (String vLine : vOutput.split("\\r?\\n")) {
      // The first '=' splits the key from the value, so a value may itself hold '='.
      int vEq = vLine.indexOf('=');
      if (vEq < 0) continue;
      String vValue = vLine.substring(vEq + 1);
      // Strips the surrounding quotes of flat values: "1.000000" gives 1.000000; unquoted values
      // stay as they are.
      if (vValue.length() >= 2 && vValue.startsWith("\"") && vValue.endsWith("\"")) vValue = vValue.substring(1, vValue.length() - 1);
      vProps.put(vLine.substring(0, vEq), vValue);
    }
    return MediaInfo.fromProbe(vProps);
  }

  protected static String xRun(List<String> pCmds, boolean pFailOnError, String pName) throws Exception {
    Process vProcess = xStart(pCmds, pName);
    Future<StringBuilder> vErr = ProcessPipeStream.pipeStream(vProcess.getErrorStream(), new StringBuilder(), StandardCharsets.UTF_8.name());
    // The standard output is consumed and dropped so ffmpeg cannot block on it; the log comes from
    // the error output.
    ProcessPipeStream.pipeStream(vProcess.getInputStream());
    int vExit = vProcess.waitFor();
    String vLog = vErr.get().toString();
    if (pFailOnError && vExit != 0) throw new TransformContentException(pName + " failed (" + vExit + "): " + vLog);
    return vLog;
  }

  protected static Process xStart(List<String> pCmds, String pName) throws IOException {
    Process vProcess;
    try {
      // The arguments go as an array with no shell, so paths with spaces need no quoting; the
      // environment is the one shared with the ImageMagick commands.
      vProcess = Runtime.getRuntime().exec(pCmds.toArray(new String[0]), ImageMagick.sCommandEnv, null);
    } catch (IOException e) {
      throw new IOException(pName + " could not be started (" + pCmds.get(0) + "): " + e.getMessage(), e);
    }
    // ffmpeg reads nothing from its standard input: closing it at once keeps ffmpeg from waiting
    // for input.
    vProcess.getOutputStream().close();
    return vProcess;
  }
}
