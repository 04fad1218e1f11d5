package eu.velvevo.transform.ffmpeg;

import java.util.HashMap;
import java.util.Map;

/**
 * Mime types and file extensions of the formats ffmpeg writes (its "-f" option), for a media with
 * video or without video ("-vn": audio only).
 */
public class MediaFormats {

  /** Format: {mime type, extension, mime type without video, extension without video}. */
  protected static final Map<String, String[]> sFormats = new HashMap<>();
  static {
    // Indexes 0 and 1 serve a media with video, 2 and 3 one without; avi, flv and mpegts keep
    // their video type even without video.
    sFormats.put("mp4", new String[] {"video/mp4", "mp4", "audio/mp4", "m4a"});
    sFormats.put("mov", new String[] {"video/quicktime", "mov", "audio/mp4", "m4a"});
    sFormats.put("webm", new String[] {"video/webm", "webm", "audio/webm", "webm"});
    sFormats.put("ogg", new String[] {"video/ogg", "ogv", "audio/ogg", "ogg"});
    sFormats.put("matroska", new String[] {"video/x-matroska", "mkv", "audio/x-matroska", "mka"});
    sFormats.put("avi", new String[] {"video/x-msvideo", "avi", "video/x-msvideo", "avi"});
    sFormats.put("flv", new String[] {"video/x-flv", "flv", "video/x-flv", "flv"});
    sFormats.put("mpeg", new String[] {"video/mpeg", "mpg", "audio/mpeg", "mpg"});
    sFormats.put("mpegts", new String[] {"video/mp2t", "ts", "video/mp2t", "ts"});
    sFormats.put("3gp", new String[] {"video/3gpp", "3gp", "audio/3gpp", "3gp"});
    sFormats.put("mp3", new String[] {"audio/mpeg", "mp3", "audio/mpeg", "mp3"});
    sFormats.put("wav", new String[] {"audio/wav", "wav", "audio/wav", "wav"});
    sFormats.put("flac", new String[] {"audio/flac", "flac", "audio/flac", "flac"});
    sFormats.put("adts", new String[] {"audio/aac", "aac", "audio/aac", "aac"});
    sFormats.put("gif", new String[] {"image/gif", "gif", "image/gif", "gif"});
    // image2 and mjpeg both map to JPEG, whatever the pictures written.
    sFormats.put("image2", new String[] {"image/jpeg", "jpg", "image/jpeg", "jpg"});
    sFormats.put("mjpeg", new String[] {"image/jpeg", "jpg", "image/jpeg", "jpg"});
  }

  /**
   * Mime type of the format pFormat, null if unknown (or pFormat null).
   *
   * @param pNoVideo true: the media has no video (ffmpeg option -vn).
   */
  public static String getMimeType(String pFormat, boolean pNoVideo) {
    // Keys are case-sensitive: "MP4" is unknown and gives null.
    String[] vFormat = pFormat != null ? sFormats.get(pFormat) : null;
    return vFormat != null ? vFormat[pNoVideo ? 2 : 0] : null;
  }

  /**
   * Extension (without dot) of the files of the format pFormat, null if unknown (or pFormat null).
   *
   * @param pNoVideo true: the media has no video (ffmpeg option -vn).
   */
  public static String getExtension(String pFormat, boolean pNoVideo) {
    String[] vFormat = pFormat != null ? sFormats.get(pFormat) : null;
    return vFormat != null ? vFormat[pNoVideo ? 3 : 1] : null;
  }
}
