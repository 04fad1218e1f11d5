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
 * Cette transformation permet de lancer la commande FFmpeg avec des paramètres libres. Les paramètres de la commande doivent être spécifiés via
 * un unique argument 'options' et avec les espaces comme séparateur entre les arguments de la commande FFmpeg. <br>
 * - $src la variable positionnée à l'endroit du fichier source de la commande. <br>
 * - $dst la variable positionnée à l'endroit du fichier résultat de la commande.<br>
 * Exemple : "-y -i $src -ac 1 -ar 22000 -ab 16k $dst"
 */
public class TfmFreeFFmpeg extends TfmBase {

  /**
   * options : les arguments de la commande FFmpeg.<br>
   * Ils doivent être séparés par des espaces.
   */
  public static final String PARAM_options   = "options";

  /** Variable utilisable dans les options pour remplacer par le fichier source. */
  public static final String OPTIONVAR_SRC   = "$src";

  /** Variable utilisable dans les options pour remplacer par le fichier du résultat. */
  public static final String OPTIONVAR_DST   = "$dst";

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

    // $src and $dst are replaced only as whole tokens, and quoting is not supported. Substituted
    // paths stay single arguments even if they contain spaces.
    final StringTokenizer vTk = new StringTokenizer(pParams.getParamValue(PARAM_options));
    final ArrayList<String> vOptions = new ArrayList<>();

    // Boucle de construction des options
    while (vTk.hasMoreElements()) {
      final String vOp = vTk.nextToken();
      if (vOp.length() > 0) {
        if (vOp.equals(OPTIONVAR_SRC)) {
          vOptions.add(vSrcFile.getCanonicalPath());
        } else if (vOp.equals(OPTIONVAR_DST)) {
          vOptions.add(vDstFile.getCanonicalPath());
        } else {
          vOptions.add(vOp);
        }
      }
    }

    // Operation FFmpeg
    FFmpeg.exec(vOptions, true);
  }

  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    // The format is read by scanning the raw options string, because -f is not a separate
    // transform parameter.
    final String vFormat = getOptionValue("-f", pParams);
    final boolean vNoVideoCodec = isOptionExist("-vn", pParams);
    return MediaFormats.getMimeType(vFormat, vNoVideoCodec);
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    final String vFormat = getOptionValue("-f", pParams);
    final boolean vNoVideoCodec = isOptionExist("-vn", pParams);
    final String vExt = MediaFormats.getExtension(vFormat, vNoVideoCodec);
    return vExt != null ? '.' + vExt : "";
  }

  /**
   * Finds the first space-delimited token equal to pOptionName and returns the token after it. For
   * example, "-y -i $src -f mp3 $dst" with -f gives mp3. -filter never matches -f. Returns null
   * when the option is absent, and an empty string when it is last.
   */
  protected String getOptionValue(final String pOptionName, final TfmParams pParams) {
    final String vOptions = pParams.getParamValue(PARAM_options);
    int vOffset = vOptions.indexOf(pOptionName);
    while (((vOffset > 0) && (vOptions.charAt(vOffset - 1) != ' '))
        || ((vOffset >= 0) && (vOffset + pOptionName.length() < vOptions.length()) && (vOptions.charAt(vOffset + pOptionName.length()) != ' '))) {
      vOffset = vOptions.indexOf(pOptionName, vOffset + 1);
    }
    if (vOffset < 0) {
      return null;
    }
    vOffset += pOptionName.length();
    // Skips runs of spaces between the option and its value.
    while ((vOffset < vOptions.length()) && (vOptions.charAt(vOffset) == ' ')) {
      vOffset++;
    }
    final int vEnd = vOptions.indexOf(' ', vOffset);
    if (vEnd >= 0) {
      return vOptions.substring(vOffset, vEnd);
    }
    return vOptions.substring(vOffset);
  }

  /**
   * Uses the same whole-token rule as getOptionValue, so -vnx does not count as -vn.
   */
  protected boolean isOptionExist(final String pOptionName, final TfmParams pParams) {
    final String vOptions = pParams.getParamValue(PARAM_options);
    for (int vOffset = vOptions.indexOf(pOptionName); vOffset >= 0; vOffset = vOptions.indexOf(pOptionName, vOffset + 1)) {
      final int vEndOffset = vOffset + pOptionName.length();
      if (((vOffset == 0) || (vOptions.charAt(vOffset - 1) == ' ')) && ((vEndOffset >= vOptions.length()) || (vOptions.charAt(vEndOffset) == ' '))) {
        return true;
      }
    }
    return false;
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
