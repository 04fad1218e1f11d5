package eu.velvevo.transform.ffmpeg;

import eu.velvevo.commons.syntax.json.IJsonSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Properties of a media file (see {@link FFmpeg#getInfo}): its format, duration, bit rate and
 * streams. Bit rates are in kbit/s; an unknown number is -1.
 */
public class MediaInfo {

  /** A stream of the media. */
  public static class StreamInfo {
    protected int fIndex;
    protected String fCodecType;
    protected String fCodecName;
    /**
     * -1 until fromProbe reads a bit rate; the writers skip negative values.
     */
    protected float fBitRate = -1;

    public int getIndex() {
      return fIndex;
    }

    /** video, audio, subtitle, data... */
    public String getCodecType() {
      return fCodecType;
    }

    public String getCodecName() {
      return fCodecName;
    }

    /** Bit rate in kbit/s, -1 if unknown. */
    public float getBitRate() {
      return fBitRate;
    }

    protected void xWriteAttributes(Element pElt) {
      pElt.setAttribute("index", Integer.toString(fIndex));
      if (fCodecName != null) pElt.setAttribute("codec", fCodecName);
      if (fBitRate >= 0) pElt.setAttribute("bitRate", Float.toString(fBitRate));
    }

    protected void xWriteJson(IJsonSerializer pJson) {
      pJson.key("index").valNumber(fIndex);
      if (fCodecName != null) pJson.key("codec").valString(fCodecName);
      if (fBitRate >= 0) pJson.key("bitRate").valNumber(toDouble(fBitRate));
    }

    protected String getTagName() {
      return "stream";
    }
  }

  /** A video stream. */
  public static class VideoInfo extends StreamInfo {
    protected int fWidth = -1;
    protected int fHeight = -1;
    protected float fFrameRate = -1;

    public int getWidth() {
      return fWidth;
    }

    public int getHeight() {
      return fHeight;
    }

    /** Frames per second, -1 if unknown. */
    public float getFrameRate() {
      return fFrameRate;
    }

    @Override
    protected void xWriteAttributes(Element pElt) {
      super.xWriteAttributes(pElt);
      // Width and height are always written, -1 when unknown, unlike the optional attributes.
      pElt.setAttribute("width", Integer.toString(fWidth));
      pElt.setAttribute("height", Integer.toString(fHeight));
      if (fFrameRate >= 0) pElt.setAttribute("frameRate", Float.toString(fFrameRate));
    }

    @Override
    protected void xWriteJson(IJsonSerializer pJson) {
      super.xWriteJson(pJson);
      pJson.key("width").valNumber(fWidth);
      pJson.key("height").valNumber(fHeight);
      if (fFrameRate >= 0) pJson.key("frameRate").valNumber(toDouble(fFrameRate));
    }

    @Override
    protected String getTagName() {
      return "video";
    }
  }

  /** An audio stream. */
  public static class AudioInfo extends StreamInfo {
    protected int fSampleRate = -1;
    protected int fChannels = -1;

    /** Samples per second, -1 if unknown. */
    public int getSampleRate() {
      return fSampleRate;
    }

    public int getChannels() {
      return fChannels;
    }

    @Override
    protected void xWriteAttributes(Element pElt) {
      super.xWriteAttributes(pElt);
      if (fSampleRate >= 0) pElt.setAttribute("sampleRate", Integer.toString(fSampleRate));
      if (fChannels >= 0) pElt.setAttribute("channels", Integer.toString(fChannels));
    }

    @Override
    protected void xWriteJson(IJsonSerializer pJson) {
      super.xWriteJson(pJson);
      if (fSampleRate >= 0) pJson.key("sampleRate").valNumber(fSampleRate);
      if (fChannels >= 0) pJson.key("channels").valNumber(fChannels);
    }

    @Override
    protected String getTagName() {
      return "audio";
    }
  }

  protected String fFormatName;
  protected float fDuration = -1;
  protected float fBitRate = -1;
  protected final List<StreamInfo> fStreamInfos = new ArrayList<>();

  /**
   * The info from the properties printed by ffprobe in its "flat" format (keys "format.duration",
   * "streams.stream.0.width"...).
   */
  protected static MediaInfo fromProbe(Map<String, String> pProps) {
    MediaInfo vInfo = new MediaInfo();
    vInfo.fFormatName = pProps.get("format.format_name");
    // Duration is taken as printed, in seconds; bit rates are divided by 1000: "128000" gives
    // 128.0 kbit/s.
    vInfo.fDuration = parseFloat(pProps.get("format.duration"), 1);
    vInfo.fBitRate = parseFloat(pProps.get("format.bit_rate"), 1000);
    // Streams are read from index 0 upward while the index key exists, so the numbering must run
    // from 0 with no gap, or later streams are not read.
    for (int i = 0; pProps.containsKey("streams.stream." + i + ".index"); i++) {
      String vPrefix = "streams.stream." + i + ".";
      String vType = pProps.get(vPrefix + "codec_type");
      StreamInfo vStream;
      if ("video".equals(vType)) {
        VideoInfo vVideo = new VideoInfo();
        // Parsed as a float, then cut to an int: "1920" gives 1920; a missing value gives -1.
        vVideo.fWidth = (int) parseFloat(pProps.get(vPrefix + "width"), 1);
        vVideo.fHeight = (int) parseFloat(pProps.get(vPrefix + "height"), 1);
        String vRate = pProps.get(vPrefix + "r_frame_rate");
        // r_frame_rate is a fraction: "30000/1001" gives about 29.97; a missing numerator, or a
        // rate with no '/', leaves -1.
        if (vRate != null && vRate.indexOf('/') > 0) {
          float vNum = parseFloat(vRate.substring(0, vRate.indexOf('/')), 1);
          float vDen = parseFloat(vRate.substring(vRate.indexOf('/') + 1), 1);
          // A zero denominator, as in "0/0", leaves -1 instead of dividing by zero.
          if (vNum >= 0 && vDen > 0) vVideo.fFrameRate = vNum / vDen;
        }
        vStream = vVideo;
      } else if ("audio".equals(vType)) {
        AudioInfo vAudio = new AudioInfo();
        vAudio.fSampleRate = (int) parseFloat(pProps.get(vPrefix + "sample_rate"), 1);
        vAudio.fChannels = (int) parseFloat(pProps.get(vPrefix + "channels"), 1);
        vStream = vAudio;
      } else {
        // Other types (subtitle, data...) keep only the common fields.
        vStream = new StreamInfo();
      }
      // The common fields are set after the typed ones, for every kind of stream.
      vStream.fIndex = (int) parseFloat(pProps.get(vPrefix + "index"), 1);
      vStream.fCodecType = vType;
      vStream.fCodecName = pProps.get(vPrefix + "codec_name");
      vStream.fBitRate = parseFloat(pProps.get(vPrefix + "bit_rate"), 1000);
      vInfo.fStreamInfos.add(vStream);
    }
    return vInfo;
  }

  /** pValue / pDivisor, -1 when pValue is absent or not a number ("N/A"). */
  protected static float parseFloat(String pValue, float pDivisor) {
    // Every missing number ends as -1, which all the getters and writers read as unknown.
    if (pValue == null) return -1;
    try {
      return Float.parseFloat(pValue) / pDivisor;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /** pValue as the double of its decimal text (1.1f gives 1.1, not 1.100000023841858). */
  protected static double toDouble(float pValue) {
    return Double.parseDouble(Float.toString(pValue));
  }

  /** Names of the format (e.g. "mov,mp4,m4a,3gp,3g2,mj2"), null if unknown. */
  public String getFormatName() {
    return fFormatName;
  }

  /** Duration in seconds, -1 if unknown. */
  public float getDuration() {
    return fDuration;
  }

  /** Overall bit rate in kbit/s, -1 if unknown. */
  public float getBitRate() {
    return fBitRate;
  }

  /** All the streams, in their order in the media. */
  public List<StreamInfo> getStreamInfos() {
    return fStreamInfos;
  }

  /** The first video stream, null if none. */
  public VideoInfo getFirstVideoInfo() {
    for (StreamInfo vStream : fStreamInfos) {
      if (vStream instanceof VideoInfo) return (VideoInfo) vStream;
    }
    return null;
  }

  /** The first audio stream, null if none. */
  public AudioInfo getFirstAudioInfo() {
    for (StreamInfo vStream : fStreamInfos) {
      if (vStream instanceof AudioInfo) return (AudioInfo) vStream;
    }
    return null;
  }

  /**
   * &lt;mediaInfo format="" duration="" bitRate=""&gt; with a &lt;video index codec width height
   * frameRate bitRate/&gt;, &lt;audio index codec sampleRate channels bitRate/&gt; or &lt;stream index
   * codec bitRate type/&gt; per stream.
   */
  public Element toDomElement(Document pDoc) {
    Element vRoot = pDoc.createElement("mediaInfo");
    if (fFormatName != null) vRoot.setAttribute("format", fFormatName);
    if (fDuration >= 0) vRoot.setAttribute("duration", Float.toString(fDuration));
    if (fBitRate >= 0) vRoot.setAttribute("bitRate", Float.toString(fBitRate));
    for (StreamInfo vStream : fStreamInfos) {
      Element vElt = pDoc.createElement(vStream.getTagName());
      vStream.xWriteAttributes(vElt);
      // Only a plain stream element carries a type, since video and audio elements name it by
      // their tag.
      if (!(vStream instanceof VideoInfo || vStream instanceof AudioInfo) && vStream.fCodecType != null) vElt.setAttribute("type", vStream.fCodecType);
      vRoot.appendChild(vElt);
    }
    return vRoot;
  }

  /**
   * {"format":..., "duration":..., "bitRate":..., "streams":[{"type":"video", "index":0, ...}]}
   */
  public void toJson(IJsonSerializer pJson) {
    pJson.startObject();
    if (fFormatName != null) pJson.key("format").valString(fFormatName);
    if (fDuration >= 0) pJson.key("duration").valNumber(toDouble(fDuration));
    if (fBitRate >= 0) pJson.key("bitRate").valNumber(toDouble(fBitRate));
    // The streams array is always written, empty when the media has no stream.
    pJson.key("streams").startArray();
    for (StreamInfo vStream : fStreamInfos) {
      pJson.startObject();
      // Every stream object starts with type whatever its class, since JSON has no tag name to
      // tell them apart.
      pJson.key("type").valString(vStream.fCodecType);
      vStream.xWriteJson(pJson);
      pJson.endObject();
    }
    pJson.endArray();
    pJson.endObject();
  }
}
