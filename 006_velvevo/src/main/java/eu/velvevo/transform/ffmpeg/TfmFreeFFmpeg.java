package eu.velvevo.transform.ffmpeg;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Transform libre de ffmpeg.
 */
public class TfmFreeFFmpeg extends TfmBase {

  /**
   * La ligne complète des options de ffmpeg.
   */
  public static final String PARAM_options = "options";

  /**
   * Placeholders that must appear as whole tokens in the options line; they are replaced by the
   * canonical paths of the source and destination files.
   */
  public static final String OPTIONVAR_SRC = "$src";
  public static final String OPTIONVAR_DST = "$dst";

  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws TransformContentException, Exception {
    File vSrcFile = null;
    ISrcNode vSrcNode = null;
    if (pSrc instanceof ISrcContent) {
      vSrcNode = pSrc instanceof ISrcNode ? (ISrcNode) pSrc : null;
      ISrcContent vSrcContent = (ISrcContent) pSrc;
      // With status 2 the node's own content is not used; the content is looked up by its name
      // through the paths feature.
      // Statut 2 : le contenu est recherché par son chemin
      if (vSrcNode != null && vSrcNode.getContentStatus() == 2) vSrcContent = SrcFeaturePaths.findContentByPath(vSrcNode, vSrcNode.getContentName(), false);
      String vContentPath = SrcFeatureAlternateUrl.getFilePath(vSrcContent);
      if (vContentPath == null) throw LogMgr.newException("Echec lors de la transformation : pas de fichier source");
      vSrcFile = new File(vContentPath);
    } else {
      vSrcFile = (File) pSrc; // Vu isSrcAllowed, c'est forcément que c'est bon
    }
    File vDstFile = (File) pRes; // Vu isResAllowed, c'est forcément que c'est bon
    // The options line is split on whitespace only, so a single argument cannot contain spaces,
    // even in quotes. For example "-i $src -f mp3 $dst" gives four arguments with both paths
    // substituted.
    StringTokenizer vTk = new StringTokenizer(pParams.getParamValue(PARAM_options));
    ArrayList<String> vOptions = new ArrayList<>();
    while (vTk.hasMoreElements()) {
      String vOp = vTk.nextToken();
      if (vOp.length() > 0) {
        if (vOp.equals(OPTIONVAR_SRC)) vOptions.add(vSrcFile.getCanonicalPath());
        else if (vOp.equals(OPTIONVAR_DST)) vOptions.add(vDstFile.getCanonicalPath());
        else vOptions.add(vOp);
      }
    }
    // The source path is resolved before the options are read, so a missing source file throws
    // even if the options never use $src.
    FFmpeg.exec(vOptions, true);
  }

  /**
   * Identifie le mimeType à appliqué à la ressource résultante de la transformation
   */
  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    // The output format from "-f" and the presence of "-vn" (no video) together decide the MIME
    // type.
    String vFormat = getOptionValue("-f", pParams);
    boolean vNoVideoCodec = isOptionExist("-vn", pParams);
    return MediaFormats.getMimeType(vFormat, vNoVideoCodec);
  }

  /**
   * Identifie l'extention à appliqué à la ressource résultante de la transformation
   */
  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    String vFormat = getOptionValue("-f", pParams);
    boolean vNoVideoCodec = isOptionExist("-vn", pParams);
    String vExt = MediaFormats.getExtension(vFormat, vNoVideoCodec);
    // Without a known extension an empty string is returned, not a lone dot.
    return vExt != null ? "." + vExt : "";
  }

  /**
   * Retourne la valeur d'une option à partir de sa clé
   */
  protected String getOptionValue(String pOptionName, TfmParams pParams) {
    String vOptions = pParams.getParamValue(PARAM_options);
    int vOffset = 0;
    do {
      vOffset = vOptions.indexOf(pOptionName, vOffset);
      if (vOffset < 0) return null;
      else if (vOffset > 0 && vOptions.charAt(vOffset - 1) != ' ') {
        vOffset += pOptionName.length();
        continue;
      }
      else {
        vOffset += pOptionName.length();
        if (vOffset >= vOptions.length() || vOptions.charAt(vOffset) == ' ') break;
      }
    } while (true);
    // Steps past the separating space, then skips any further spaces before the value.
    vOffset++;
    while (vOffset < vOptions.length() && vOptions.charAt(vOffset) == ' ')
      vOffset++;
    int vEnd = vOptions.indexOf(' ', vOffset);
    if (vEnd >= 0) return vOptions.substring(vOffset, vEnd);
    else
      return vOptions.substring(vOffset);
  }

  /**
   * Verifie l'existence d'une option sans valeur
   */
  protected boolean isOptionExist(String pOptionName, TfmParams pParams) {
    String vOptions = pParams.getParamValue(PARAM_options);
    // Every occurrence of the name is examined, with the same whole-token rule as getOptionValue.
    for (int vOffset = vOptions.indexOf(pOptionName); vOffset >= 0; vOffset = vOptions.indexOf(pOptionName, vOffset + 1)) {
      int vAfter = vOffset + pOptionName.length();
      if ((vOffset == 0 || vOptions.charAt(vOffset - 1) == ' ') && (vAfter >= vOptions.length() || vOptions.charAt(vAfter) == ' ')) return true;
    }
    return false;
  }

  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    // Source nodes are accepted as ISrcContent and plain files as File; transform casts to these
    // types without checking them again.
    return ISrcContent.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc);
  }

  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    return File.class.isAssignableFrom(pClassRes);
  }
}
