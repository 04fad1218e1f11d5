package eu.velvevo.transform.ffmpeg;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Runs FFmpeg once per offset, reusing one argument list and rewriting only the offset slot and
 * the $idx token between runs.
 */
public class TfmFFmpeg2imgs extends TfmBase {
  /**
   * Liste des offsets décrivant le nombre d'images extraites et leurs positions dans le temps. <br>
   * Exemple: offsets=00:00:00.0 00:00:10.0 00:00:20.0 00:00:66.6
   */
  public static final String PARAM_offsets            = "offsets";

  /**
   * Options FFmpeg à utiliser pour l'extraction des images, séparées par des espaces : $src est remplacée par le nom du fichier source, $dst par
   * le nom du fichier à générer, $offset par l'offset de l'image à traiter et $idx par l'index de l'image.<br>
   * Exemple: -y -f image2 -vcodec mjpeg -ss $offset -i $src -vframes 1 -an $dst
   */
  public static final String PARAM_options            = "options";

  /** Variable utilisable dans les options pour remplacer par le fichier source. */
  public static final String OPTIONVAR_SRC            = "$src";

  /** Variable utilisable dans les options pour remplacer par le fichier du résultat. */
  public static final String OPTIONVAR_DST            = "$dst";

  /** Variable utilisable dans les options pour remplacer par l'offset courant. */
  public static final String OPTIONVAR_OFFSET         = "$offset";

  /** Compteur-index utilisable dans le nom du fichier de destination. */
  public static final String OPTIONVAR_IDX            = "$idx";

  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws TransformContentException, Exception {
    final File vSrcFile;
    ISrcNode vSrcNode = null;
    if (pSrc instanceof ISrcContent) {
      vSrcNode = pSrc instanceof ISrcNode ? (ISrcNode) pSrc : null;
      ISrcContent vSrcContent = (ISrcContent) pSrc;
      if (vSrcNode != null && vSrcNode.getContentStatus() == 2) {
        vSrcContent = SrcFeaturePaths.findContentByPath(vSrcNode, vSrcNode.getContentName(), false);
      }
      final String vContentPath = SrcFeatureAlternateUrl.getFilePath(vSrcContent);
      if (vContentPath == null) {
        throw LogMgr.newException("Echec lors de la transformation : pas de fichier source");
      }
      vSrcFile = new File(vContentPath);
    } else {
      vSrcFile = (File) pSrc;
    }
    final File vDstFile = (File) pRes;

    // Options are split on whitespace, with no quoting. $src and $offset must be whole tokens,
    // while $dst is replaced inside a token at its first occurrence only.
    StringTokenizer vTk = new StringTokenizer(pParams.getParamValue(PARAM_options));
    final ArrayList<String> vOptions = new ArrayList<>();
    int vOffsetOption = -1;

    // Boucle de construction des options
    int vIndexOption = -1;
    int vIndexOptionOffset = -1;
    String vIndexOptionValue = null;
    while (vTk.hasMoreElements()) {
      String vOp = vTk.nextToken();
      if (vOp.length() > 0) {
        if (vOp.equals(OPTIONVAR_SRC)) {
          vOptions.add(vSrcFile.getCanonicalPath());
        } else if (vOp.equals(OPTIONVAR_OFFSET)) {
          // An empty placeholder is added here and filled with each offset before every run. If
          // $offset appears several times, only the last slot is filled.
          vOffsetOption = vOptions.size();
          vOptions.add("");
        } else {
          int vOut = vOp.indexOf(OPTIONVAR_DST);
          if (vOut >= 0) {
            vOp = vOp.substring(0, vOut) + vDstFile.getCanonicalPath() + vOp.substring(vOut + OPTIONVAR_DST.length());
          }

          // $dst is expanded before the $idx search, so a destination path such as img$idx.jpeg
          // also gets numbered. Only the first token containing $idx is tracked. Without $idx,
          // every run writes the same path.
          if (vIndexOptionOffset == -1) {
            vIndexOptionOffset = vOp.indexOf(OPTIONVAR_IDX);
            if (vIndexOptionOffset >= 0) {
              vIndexOption = vOptions.size();
              vIndexOptionValue = vOp;
            }
          }
          vOptions.add(vOp);
        }
      }
    }
    if (vOffsetOption < 0) {
      throw new ScException(OPTIONVAR_OFFSET + " variable is missing in : " + pParams.getParamValue(PARAM_options));
    }

    vTk = new StringTokenizer(pParams.getParamValue(PARAM_offsets));
    int vIdx = 0;
    while (vTk.hasMoreElements()) {
      // Indexes are 1-based, so the first image is 1. With no offsets, FFmpeg never runs.
      vIdx++;
      final String vOffset = vTk.nextToken();
      vOptions.set(vOffsetOption, vOffset);

      if (vIndexOption >= 0) {
        final String vPath = vIndexOptionValue.substring(0, vIndexOptionOffset) + vIdx + vIndexOptionValue.substring(vIndexOptionOffset + OPTIONVAR_IDX.length());
        vOptions.set(vIndexOption, new File(vPath).getCanonicalPath());
      }
      FFmpeg.exec(vOptions, true);
    }

  }

  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    return "image/jpeg";
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    return ".jpeg";
  }

  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    return ISrcContent.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc);
  }

  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    return File.class.isAssignableFrom(pClassRes);
  }

}
