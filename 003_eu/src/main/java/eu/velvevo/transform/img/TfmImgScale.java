/*
 * Scales an image, or reports its computed dimensions, as a TfmBase transform driven by TfmParams.
 * transform wraps the source as an IImgSrc and computes a target size from the sizeRules
 * parameter. For DIMS output it then writes properties formatted by outRules; for every other type
 * it runs ImageMagick's convert on a source file, first copying a stream-only source to a temp
 * file. outType also sets the reported MIME type and extension, and isResAllowed accepts a File
 * result for every type but stream or Appendable results only for DIMS, which matches the File
 * cast in xConvertTransform.
 */
package eu.velvevo.transform.img;

import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;
import eu.velvevo.transform.util.ProcessPipeStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * Transform for scale images.
 */
public class TfmImgScale extends TfmBase {

  /**
   * Parameter naming the output: AUTO (the default when absent or empty), PNG, GIF, JPEG, or DIMS
   * for a text report instead of an image.
   */
  public static final String PARAM_OUTPUT_TYPE = "outType";

  public static final String OUTTYPE_AUTO = "AUTO";
  public static final String OUTTYPE_PNG = "PNG";
  public static final String OUTTYPE_GIF = "GIF";
  public static final String OUTTYPE_JPEG = "JPEG";
  public static final String OUTTYPE_DIMS = "DIMS";

  /**
   * sizeRules feeds ImgUtil.getSizeFromRules for every output type; outRules is read only for DIMS
   * output.
   */
  public static final String PARAM_SIZERULES = "sizeRules";
  public static final String PARAM_OUTPUT_RULES = "outRules";

  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception {
    IImgSrc vSrc = ImgSrcBase.createImgSrc(pSrc);
    try {

      String vRules = pParams.getParamValue(PARAM_SIZERULES);
      ImgUtil.ResultSize vNewSize = ImgUtil.getSizeFromRules(vSrc, vRules);

      String vOutType = getOutType(pParams);
      // DIMS output never runs convert. An OutputStream result gets a UTF-8 writer that is flushed
      // but not closed, leaving the stream open for the caller; other results, e.g. an Appendable,
      // go straight to getPropsFromRules.
      if (vOutType.equals(OUTTYPE_DIMS)) {
        if (pRes instanceof OutputStream) {
          OutputStreamWriter vWriter = new OutputStreamWriter((OutputStream) pRes, StandardCharsets.UTF_8);
          xPropsTransform(vSrc, vNewSize, vWriter, pParams);
          vWriter.flush();
        } else {
          xPropsTransform(vSrc, vNewSize, pRes, pParams);
        }
      } else {
        File vSrcFile = vSrc.getFile();
        // convert needs a path, so a source with no backing file is copied to a temp file, and
        // that file is deleted after the conversion even if it fails.
        if (vSrcFile == null) {
          vSrcFile = File.createTempFile("convert", "");
          try {
            InputStream vSrcStream = vSrc.getInputStream();
            try {
              OutputStream vOut = new FileOutputStream(vSrcFile);
              try {
                StreamUtils.write(vSrcStream, vOut);
              } finally {
                vOut.close();
              }
            } finally {
              vSrcStream.close();
            }
            xConvertTransform(vSrcFile, vNewSize, pRes, vOutType, pParams);
          } finally {
            vSrcFile.delete();
          }
        } else {
          xConvertTransform(vSrcFile, vNewSize, pRes, vOutType, pParams);
        }
      }
    } catch (Exception e) {
      // Every failure inside the try is rethrown through LogMgr with a context message attached,
      // and the image source is still closed below.
      throw LogMgr.addMessage(e, "Scaling image failed.");
    } finally {
      if (vSrc != null) {
        vSrc.close();
      }
    }
  }

  protected void xPropsTransform(IImgSrc pSrc, ImgUtil.ResultSize pNewSize, Object pRes, TfmParams pParams) throws Exception {
    String vRules = pParams.getParamValue(PARAM_OUTPUT_RULES);
    ImgUtil.getPropsFromRules(pSrc, pNewSize, vRules, pRes);
  }

  protected void xConvertTransform(File pSrcFile, ImgUtil.ResultSize pNewSize, Object pRes, String pOutputType, TfmParams pParams) throws Exception {
    // Only a File result reaches here, because isResAllowed rejects other result classes unless
    // outType is DIMS.
    File vResFile = ((File)pRes);

    ArrayList vCmds = new ArrayList(8);
    vCmds.add(ImageMagick.getCommand("convert"));
    vCmds.add(pSrcFile.getCanonicalPath());
    // -scale is added only for a positive scale other than 1.0, and the trailing ! forces the
    // exact width and height regardless of aspect ratio, e.g. width 377.6 and height 188.2 round
    // to 378x188!.
    if (pNewSize.getScale() > 0 && pNewSize.getScale() != 1.0) {
      vCmds.add("-scale");
      vCmds.add(Math.round(pNewSize.getWidth()) + "x" + Math.round(pNewSize.getHeight()) + "!");
    }
    if (pNewSize.isWithRotate()) {
      vCmds.add("-rotate");
      vCmds.add("-90");
    }
    // AUTO leaves convert to pick the format from the result file's name; any other type is
    // written as a prefix, e.g. PNG:/out/a.tmp, which sets the format regardless of the file's
    // extension.
    if (pOutputType.equals(OUTTYPE_AUTO)) {
      vCmds.add(vResFile.getCanonicalPath());
    } else {
      vCmds.add(pOutputType + ":" + vResFile.getCanonicalPath());
    }
    try {
      String[] vCommands = (String[])vCmds.toArray(new String[vCmds.size()]);
      Process vProcess = Runtime.getRuntime().exec(vCommands, null, null);
      // Both output streams of the process are piped into builders through Futures started before
      // waitFor, and their texts are read after the process exits.
      Future<StringBuilder> vPipeErr = ProcessPipeStream.pipeStream(vProcess.getErrorStream(), new StringBuilder());
      Future<StringBuilder> vPipeIn = ProcessPipeStream.pipeStream(vProcess.getInputStream(), new StringBuilder());
      vProcess.waitFor();
      StringBuilder err = vPipeErr.get();
      StringBuilder in = vPipeIn.get();
      // Any stderr text counts as failure even with exit code 0; the message carries the exit
      // code, stderr and stdout.
      if (vProcess.exitValue() != 0 || err.length() > 0) {
        throw new TransformContentException("ImageMagick process failed : " + vProcess.exitValue() + "\n" + err + "\n\n" + in);
      }
    } catch (IOException e) {
      throw LogMgr.addMessage(e, "ImageMagick not found.", ILogMsg.LogType.Warning);
    } catch (TransformContentException e) {
      throw e;
    } catch (Exception e) {
      throw (Exception) LogMgr.addMessage(new TransformContentException().initCause(e), "ImageMagick convert failed.", ILogMsg.LogType.Warning);
    }
  }

  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    return ImgSrcBase.isSrcAllowed(pClassSrc, pParams);
  }

  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    // A File result is always accepted; OutputStream and Appendable results are accepted only when
    // outType is exactly DIMS, so a missing outType, which means AUTO, allows only File.
    if (File.class.isAssignableFrom(pClassRes)) { return true; }
    String vOutType = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    if (vOutType == null || !vOutType.equals(OUTTYPE_DIMS)) { return false; }
    if (OutputStream.class.isAssignableFrom(pClassRes)) { return true; }
    if (Appendable.class.isAssignableFrom(pClassRes)) { return true; }
    return false;
  }

  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    String vFormat = getOutType(pParams);
    if (vFormat.equals(OUTTYPE_JPEG)) { return "image/jpeg"; }
    if (vFormat.equals(OUTTYPE_PNG)) { return "image/png"; }
    if (vFormat.equals(OUTTYPE_GIF)) { return "image/gif"; }
    if (vFormat.equals(OUTTYPE_DIMS)) { return "text/plain"; }
    // AUTO and any type not matched above get the generic "image" MIME type, just as
    // getFileExtension returns an empty extension for them.
    return "image";
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    String vFormat = getOutType(pParams);
    if (vFormat.equals(OUTTYPE_JPEG)) { return ".jpg"; }
    if (vFormat.equals(OUTTYPE_PNG)) { return ".png"; }
    if (vFormat.equals(OUTTYPE_GIF)) { return ".gif"; }
    if (vFormat.equals(OUTTYPE_DIMS)) { return ".txt"; }
    return "";
  }

  protected String getOutType(TfmParams pParams) {
    String vFormat = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    if (vFormat == null || vFormat.length() == 0) {
      vFormat = OUTTYPE_AUTO;
    }
    return vFormat;
  }

  /**
   * Manual test entry point: logs to stdout, points ImageMagick at a relative binary folder, and
   * runs a DIMS transform of a local PNG into a text file, with parameters given as a query
   * string.
   */
  public static void main(String[] pArgs) {
    try {
      LogMgr.subscribeAsString(System.out, false);
      TfmImgScale vTrsf = new TfmImgScale();
      ImageMagick.setImBinFolderPath("../Lib_Java/imagemagick/WINNT_x86/im");
      String vPar = "transform=imgScale&outType=DIMS&sizeRules=Dim(minDpi'96' maxDpi'96' ScSCS(fontPt'10') Bounds(unit'mm' maxW'10' Rotate() ))"
          + "&outRules=Str(pattern'wpx:$wpx, wmm:$wmm, hpx:$hpx, dpi:$dpi, rot:$rot(yes,no), scs:$scs, lcs:$lcs')";
      TfmParams vParams = TfmParams.newTfmParamsByQueryString(vPar, "UTF-8");
      vTrsf.transform(FsMiniFactory.newNodeFromPath("C:\\splash.png", true), new File("C:\\testResult.txt"), vParams);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
