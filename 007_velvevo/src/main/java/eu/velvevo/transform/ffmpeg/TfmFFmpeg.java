package eu.velvevo.transform.ffmpeg;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xerces.serialize.OutputFormat;
import com.velvevo.xerces.serialize.impl.XMLSerializer;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.cdm.CdmParser;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;
import eu.velvevo.transform.img.IImgSrc;
import eu.velvevo.transform.img.ImgSrcBase;
import eu.velvevo.transform.img.ImgUtil;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Runs FFmpeg on a content or a file. The outType parameter picks one of three results: a
 * converted media file (STREAM), a properties document of the source (PROPS), or a text file with
 * its video dimensions (DIMS).
 */
public class TfmFFmpeg extends TfmBase {

  /**
   * outType : permet de préciser le type de traitement à faire. Cela conditionne le mimetype et l'extension du résultat.
   * <ul>
   * <li>STREAM (défaut si non spécifié) : la source est convertie en un nouveau flux. D'autres paramètres ont alors un impact sur le résultat
   * produit.</li>
   * <li>PROPS : retourne un fichier de propriétés de la source. Le format de sortie dépend du paramètre outFormat.</li>
   * <li>DIMS : retourne un fichier texte avec les dimensions de la vidéo source.</li>
   * </ul>
   */
  public static final String PARAM_OUTPUT_TYPE    = "outType";
  public static final String OUTTYPE_STREAM       = "STREAM";                               // (défaut)

  /**
   * bitRateRules : règles CDM permettant de paramétrer les bit rates audio et vidéo des flux produits en sortie.<br>
   * Type de Nodes possibles (dans l'ordre):<br>
   * <ul>
   * <li>Sc (Scale) : 'ratio'. Facteur de modification des bitrates (audio et video), optionnel et uniquement en première position.</li>
   * <li>Bounds : bornes des bitrates pour les différents flux :<br>
   * <ul>
   * <li>minA et maxA : flux audios.</li>
   * <li>minV et maxV : flux vidéos.</li>
   * </ul>
   * </li>
   * </ul>
   */
  public static final String PARAM_BITRATE_RULES  = "bitRateRules";

  /**
   * sizeRules : règles permettant de paramétrer les dimensions de la vidéo produite en sortie, interprétées par
   * {@link ImgUtil#getSizeFromRules}.
   */
  public static final String PARAM_SIZE_RULES     = "sizeRules";

  /**
   * outType : résultat de la transformation sous la forme d'un document de propriétés. Le format de sortie est précisé par <tt>outFormat</tt>.
   * @see #PARAM_OUTPUT_FORMAT.
   */
  public static final String OUTTYPE_PROPS        = "PROPS";

  /**
   *
   * outFormat : format d'exportation des propriétés de la source.<br>
   * @see #PARAM_OUTPUT_TYPE.
   */
  public static final String PARAM_OUTPUT_FORMAT  = "outFormat";

  /**
   * Format XML. Utilisé par défaut si pas de format spécifié.
   *
   * @see #PARAM_OUTPUT_FORMAT.
   */
  public static final String OUTFORMAT_XML        = "xml";

  /**
   * Format JSON
   *
   * @see #PARAM_OUTPUT_FORMAT.
   */
  public static final String OUTFORMAT_JSON       = "json";

  /**
   * outType : résultat de la transformation sous la forme d'un document texte qui contient les dimensions de la vidéo.
   * @see #PARAM_OUTPUT_RULES.
   */
  public static final String OUTTYPE_DIMS         = "DIMS";

  /**
   * outRules : définition du fichier résultat du type DIMS, interprétée par {@link ImgUtil#getPropsFromRules}.
   */
  public static final String PARAM_OUTPUT_RULES   = "outRules";

  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws TransformContentException, Exception {
    final String vOutType = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    final ISrcNode vSrcNode;
    final File vSrcFile;
    if (pSrc instanceof ISrcContent) {
      vSrcNode = pSrc instanceof ISrcNode ? (ISrcNode) pSrc : null;
      ISrcContent vSrcContent = (ISrcContent) pSrc;
      // When the node's content status is 2, the content is looked up by path from the node's own
      // content name before its file path is read.
      if (vSrcNode != null && vSrcNode.getContentStatus() == 2) {
        vSrcContent = SrcFeaturePaths.findContentByPath(vSrcNode, vSrcNode.getContentName(), false);
      }
      final String vContentPath = SrcFeatureAlternateUrl.getFilePath(vSrcContent);
      if (vContentPath == null) {
        throw LogMgr.newException("Echec lors de la transformation : pas de fichier source");
      }
      vSrcFile = new File(vContentPath);
    } else {
      vSrcNode = null;
      vSrcFile = (File) pSrc;
    }
    // The source is always probed first, because bitrate rules, size rules, PROPS and DIMS all
    // read from this MediaInfo.
    final MediaInfo vMediaInfo = FFmpeg.getInfo(vSrcFile);
    MediaInfo.VideoInfo vVideoInfo = vMediaInfo.getFirstVideoInfo();
    final String vSizeRules = pParams.getParamValue(PARAM_SIZE_RULES);
    ImgUtil.ResultSize vSize = null;
    IImgSrc vImgSrc = null;
    // Dimensions are only computed when the source has a video stream. Otherwise vImgSrc and vSize
    // stay null and DIMS fails below. DPI is fixed at 72 for the size rules.
    if (vVideoInfo != null) {
      vImgSrc = ImgSrcBase.createImgSrc(pSrc);
      vImgSrc.setWidthDpi(72);
      vImgSrc.setHeightDpi(72);
      vImgSrc.setWidth(vVideoInfo.getWidth());
      vImgSrc.setHeight(vVideoInfo.getHeight());
      vSize = ImgUtil.getSizeFromRules(vImgSrc, vSizeRules);
    }
    if ((vOutType == null) || vOutType.equals(OUTTYPE_STREAM)) {
      ResultBitRate vBitRates = null;
      final String vBitRateRules = pParams.getParamValue(PARAM_BITRATE_RULES);
      if (vBitRateRules != null) {
        vBitRates = getBitRateFromRules(vMediaInfo, vBitRateRules);
      }
      // The size is passed only when sizeRules is set, so without rules no -s option is added. It
      // is also null when the source has no video.
      final ArrayList<String> vOptions = getStreamOutputOptions(vSrcFile, vSrcNode, (File) pRes, vBitRates, vSizeRules != null ? vSize : null, pParams);
      // Operation FFmpeg
      FFmpeg.exec(vOptions, true);
    } else {
      // pRes is expected to be a Writer or an OutputStream, as isResAllowed requires for
      // non-STREAM types. The wrapping writer is flushed but never closed, so the caller's stream
      // stays open.
      final String vOutFormat = pParams.getParamValue(PARAM_OUTPUT_FORMAT);
      Writer vWriter = null;
      if (pRes instanceof Writer) {
        vWriter = (Writer) pRes;
      } else if (pRes instanceof OutputStream) {
        vWriter = new OutputStreamWriter((OutputStream) pRes, "UTF-8");
      }
      // An outType or outFormat value not listed here writes nothing, and only the flush below
      // runs.
      if (vOutType.equals(OUTTYPE_PROPS)) {
        if ((vOutFormat == null) || vOutFormat.equals(OUTFORMAT_XML)) {
          final DocumentBuilder vDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
          final Document vMediaInfoDoc = vDocBuilder.getDOMImplementation().createDocument(null, null, null);
          vMediaInfoDoc.appendChild(vMediaInfo.toDomElement(vMediaInfoDoc));
          final OutputFormat vOutputFormat = new OutputFormat(vMediaInfoDoc);
          vOutputFormat.setIndenting(true);
          XMLSerializer vSerializer = null;
          vSerializer = new XMLSerializer(vWriter, vOutputFormat);
          vSerializer.serialize(vMediaInfoDoc);
        } else if (vOutFormat.equals(OUTFORMAT_JSON)) {
          IJsonSerializer vSerializer = null;
          vSerializer = new JsonSerializer(vWriter);
          vMediaInfo.toJson(vSerializer);
        }
      } else if (vOutType.equals(OUTTYPE_DIMS)) {
        if (vImgSrc == null) {
          throw LogMgr.newException("Echec à l'extraction des dimensions du média : aucune video");
        }
        ImgUtil.getPropsFromRules(vImgSrc, vSize, pParams.getParamValue(PARAM_OUTPUT_RULES), vWriter);
      }
      // The flush is needed because the OutputStreamWriter buffers encoded bytes, and nothing else
      // pushes them to the caller's stream.
      vWriter.flush();
    }
  }

  /**
   * Builds the FFmpeg arguments in this order: input, -y, -strict experimental, size, bitrates,
   * then the free parameters. The result path must stay last.
   */
  protected ArrayList<String> getStreamOutputOptions(File pSrcFile, ISrcNode pSrcNode, File pResFile, ResultBitRate pBitRates, ImgUtil.ResultSize pSize,
    TfmParams pParams) throws Exception {
    final ArrayList<String> vOptions = new ArrayList<>();
    // Ajout du fichier source
    vOptions.add("-i");
    vOptions.add(pSrcFile.getCanonicalPath());

    // Remplace un fichier s'il existe déjà
    vOptions.add("-y");

    // Niveau de conformité 'experimental'
    vOptions.add("-strict");
    vOptions.add("experimental");

    // Ajout des dimensions si demandé
    if (pSize != null) {
      vOptions.add("-s");
      // Each side is rounded, then bumped to the next even number. For example, 320.6 x 179.4
      // gives 321 x 179, which becomes 322 x 180.
      int vWidth = Math.round(pSize.getWidth());
      if (vWidth % 2 != 0) {
        vWidth++; // Taille paire
      }
      int vHeight = Math.round(pSize.getHeight());
      if (vHeight % 2 != 0) {
        vHeight++; // Taille paire
      }
      vOptions.add(vWidth + "x" + vHeight);
    }

    // -ab / -vb
    if (pBitRates != null) {
      // Non-positive rates, including the -1 "unknown" marker, emit no option. Values are written
      // as floats with a k suffix, for example 128.0k.
      final float vAudioBitRate = pBitRates.getAudioBitRate();
      final float vVideoBitRate = pBitRates.getVideoBitRate();
      if (vAudioBitRate > 0) {
        vOptions.add("-ab");
        vOptions.add(vAudioBitRate + "k");
      }
      if (vVideoBitRate > 0) {
        vOptions.add("-vb");
        vOptions.add(vVideoBitRate + "k");
      }
    }

    // Ajout des paramètres libres
    final List<TfmParams.TfmParam> vParams = pParams.getParams();
    // Every other parameter becomes "-key" followed by its value, in list order. An empty value
    // gives a bare flag, so vn with an empty value gives -vn. Parameters not excluded here, such
    // as f or vn, reach FFmpeg this way.
    for (final TfmParams.TfmParam vTfmParam : vParams) {
      final String vParamKey = vTfmParam.getParamKey();
      if (!vParamKey.equals(PARAM_OUTPUT_TYPE) && !vParamKey.equals(PARAM_BITRATE_RULES) && !vParamKey.equals(PARAM_SIZE_RULES)
        && !vParamKey.equals("transform")) {
        vOptions.add("-" + vParamKey);
        final String vParamValue = vTfmParam.getParamValue();
        if (vParamValue.length() > 0) {
          vOptions.add(vParamValue);
        }
      }
    }
    vOptions.add(pResFile.getCanonicalPath());
    return vOptions;
  }

  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    // f and vn are the same raw parameters forwarded as -f and -vn. The mere presence of vn, even
    // when empty, counts as no video.
    final String vOutType = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    if ((vOutType == null) || vOutType.equals(OUTTYPE_STREAM)) {
      final String vFormat = pParams.getParamValue("f");
      final boolean vNoVideoCodec = (pParams.getParamValue("vn") != null);
      return MediaFormats.getMimeType(vFormat, vNoVideoCodec);
    } else if (vOutType.equals(OUTTYPE_PROPS)) {
      final String vOutFormat = pParams.getParamValue(PARAM_OUTPUT_FORMAT);
      if ((vOutFormat == null) || vOutFormat.equals(OUTFORMAT_XML)) {
        return "text/xml";
      } else if (vOutFormat.equals(OUTFORMAT_JSON)) {
        return "application/json";
      }
    } else if (vOutType.equals(OUTTYPE_DIMS)) {
      return "text/plain";
    }
    // Returns null for an unknown outType or outFormat.
    return null;
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    final String vOutType = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    if ((vOutType == null) || vOutType.equals(OUTTYPE_STREAM)) {
      final String vFormat = pParams.getParamValue("f");
      final boolean vNoVideoCodec = (pParams.getParamValue("vn") != null);
      final String vExt = MediaFormats.getExtension(vFormat, vNoVideoCodec);
      // The extension includes its leading dot. An empty string is returned when the format is
      // unknown.
      return vExt != null ? '.' + vExt : "";
    } else if (vOutType.equals(OUTTYPE_PROPS)) {
      final String vOutFormat = pParams.getParamValue(PARAM_OUTPUT_FORMAT);
      if ((vOutFormat == null) || vOutFormat.equals(OUTFORMAT_XML)) {
        return ".xml";
      } else if (vOutFormat.equals(OUTFORMAT_JSON)) {
        return ".json";
      }
    } else if (vOutType.equals(OUTTYPE_DIMS)) {
      return ".txt";
    }
    return "";
  }

  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    return ISrcContent.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc);
  }

  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    // STREAM needs a target file path for FFmpeg, while PROPS and DIMS are written through a
    // stream or a writer.
    final String vOutType = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    if ((vOutType == null) || vOutType.equals(OUTTYPE_STREAM)) {
      return File.class.isAssignableFrom(pClassRes);
    } else {
      return OutputStream.class.isAssignableFrom(pClassRes) || Writer.class.isAssignableFrom(pClassRes);
    }
  }

  /**
   * Starts from the bitrates of the first audio and video streams, using -1 when a stream is
   * missing. Then applies an optional Sc ratio and any number of Bounds clamps, in that order.
   */
  public ResultBitRate getBitRateFromRules(final MediaInfo pMediaInfo, final String pRules) throws Exception {
    // Calcul des bitrates
    int vStreamCount = 0;
    final MediaInfo.VideoInfo vFirstVideoInfo = pMediaInfo.getFirstVideoInfo();
    final MediaInfo.AudioInfo vFirstAudioInfo = pMediaInfo.getFirstAudioInfo();
    if (vFirstVideoInfo != null) {
      vStreamCount++;
    }
    if (vFirstAudioInfo != null) {
      vStreamCount++;
    }
    float vAudioBitRate = (vFirstAudioInfo != null) ? vFirstAudioInfo.getBitRate() : -1;
    float vVideoBitRate = (vFirstVideoInfo != null) ? vFirstVideoInfo.getBitRate() : -1;
    if ((vAudioBitRate == -1) || (vVideoBitRate == -1)) {
      // Deriving a missing rate as global minus the other is only valid when the first audio and
      // video are the only streams. With any extra stream the method fails instead.
      if (pMediaInfo.getStreamInfos().size() > vStreamCount) {
        throw LogMgr.newException("Echec lors du calcul du bitrate : trop de flux");
      }
      // Déduction du bitrate manquant à partir du bitrate global
      if ((vAudioBitRate == -1) && (pMediaInfo.getBitRate() != -1) && (vVideoBitRate != -1)) {
        // For example, a global rate of 1128 with video at 1000 gives audio 128. This happens only
        // when the global rate is known.
        vAudioBitRate = pMediaInfo.getBitRate() - vVideoBitRate;
      }
      if ((vVideoBitRate == -1) && (pMediaInfo.getBitRate() != -1) && (vAudioBitRate != -1)) {
        vVideoBitRate = pMediaInfo.getBitRate() - vAudioBitRate;
      }
    }

    // Calcul/contrôle avec les règles CDM
    if ((pRules != null) && (pRules.length() > 0)) {
      final CdmParser vCdmParser = CdmParser.getPooledParser();
      try {
        vCdmParser.setSource(pRules);
        // Sc is honoured only as the very first node. Any other first node is rewound so the
        // Bounds loop reads it.
        if ((vCdmParser.gotoNextData() & CdmParser.MIX_NEWDATA) != 0) {
          if (vCdmParser.currNameEquals("Sc")) {
            // Calcul du ratio de base
            float vRatio = 1;
            while (vCdmParser.gotoNextData() != CdmParser.STATUS_OBJECT_END) {
              if (vCdmParser.getCurrStatus() == CdmParser.STATUS_PROPERTY) {
                if (vCdmParser.currNameEquals("ratio")) {
                  vRatio = Float.parseFloat(vCdmParser.getCurrValue().toString());
                }
              } else {
                // Nested objects inside Sc are skipped whole.
                vCdmParser.gotoEnd();
              }
            }
            // Modification des bitrates en fonction du ratio
            if (vAudioBitRate > 0) {
              vAudioBitRate *= vRatio;
            }
            if (vVideoBitRate > 0) {
              vVideoBitRate *= vRatio;
            }
          } else {
            vCdmParser.rewindBeforeCurrentData();
          }
        }
        // Contrôle des bornes
        while ((vCdmParser.gotoNextData() & CdmParser.MIX_NEWDATA) != 0) {
          if (vCdmParser.currNameEquals("Bounds")) {
            float vMinA = 0, vMaxA = Float.MAX_VALUE, vMinV = 0, vMaxV = Float.MAX_VALUE;
            while (vCdmParser.gotoNextData() != CdmParser.STATUS_OBJECT_END) {
              if (vCdmParser.getCurrStatus() == CdmParser.STATUS_PROPERTY) {
                if (vCdmParser.currNameEquals("minA")) {
                  vMinA = Float.parseFloat(vCdmParser.getCurrValue().toString());
                } else if (vCdmParser.currNameEquals("maxA")) {
                  vMaxA = Float.parseFloat(vCdmParser.getCurrValue().toString());
                } else if (vCdmParser.currNameEquals("minV")) {
                  vMinV = Float.parseFloat(vCdmParser.getCurrValue().toString());
                } else if (vCdmParser.currNameEquals("maxV")) {
                  vMaxV = Float.parseFloat(vCdmParser.getCurrValue().toString());
                }
              }
            }
            if (vAudioBitRate > 0) {
              vAudioBitRate = Math.max(Math.min(vAudioBitRate, vMaxA), vMinA);
            }
            if (vVideoBitRate > 0) {
              vVideoBitRate = Math.max(Math.min(vVideoBitRate, vMaxV), vMinV);
            }
          } else if (vCdmParser.getCurrStatus() == CdmParser.STATUS_OBJECT_START) {
            vCdmParser.gotoEnd();
          }
        }
      } finally {
        // The pooled parser is returned even when parseFloat throws on a bad value.
        CdmParser.freePooledParser(vCdmParser);
      }
    }
    return new ResultBitRate(vAudioBitRate, vVideoBitRate);
  }

  /**
   * Rates of zero or less mean the matching -ab or -vb option is left out.
   */
  public class ResultBitRate {
    protected float fAudioBitRate, fVideoBitRate;
    public ResultBitRate(float pAudioBitRate, float pVideoBitRate) {
      fAudioBitRate = pAudioBitRate;
      fVideoBitRate = pVideoBitRate;
    }
    public float getAudioBitRate() {
      return fAudioBitRate;
    }
    public float getVideoBitRate() {
      return fVideoBitRate;
    }
  }
}
