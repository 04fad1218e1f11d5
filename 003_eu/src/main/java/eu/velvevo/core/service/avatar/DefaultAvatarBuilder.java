/*
 * Makes a square JPEG avatar from an uploaded image by running ImageMagick convert as an external
 * process, and builds nothing when there is no image. The size defaults to 75x75 and can be
 * changed through the setters. A width of zero or less turns normalizing into a plain copy of the
 * source.
 */
package eu.velvevo.core.service.avatar;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.transform.img.ImageMagick;
import eu.velvevo.transform.util.ProcessPipeStream;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Construit un avatar au format carré 75*75 à partir d'une image avec ImageMagick.
 */
public class DefaultAvatarBuilder implements IAvatarCreator, IAvatarNormalizer {

  public static final DefaultAvatarBuilder SINGLETON = new DefaultAvatarBuilder();

  protected int fWidth = 75;
  protected int fHeight = 75;

  public void setWidth(int pWidth) {
    fWidth = pWidth;
  }

  public void setHeight(int pHeight) {
    fHeight = pHeight;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void buildAvatar(String pAccount, Map<String, Object> pOptions, Path pTarget) {
    // Rien à faire, pas de génération d'avatar tout fait.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void normalizeAvatar(Path pImage, String pAccount, Map<String, Object> pOptions, Path pTarget) {
    try {
      if (fWidth <= 0) {
        try {
          Files.copy(pImage, pTarget, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
          throw TunneledException.wrap(e);
        }
      } else {
        // The ^ flag scales the image to cover the box, then a centred crop trims the overflow: a
        // 300x200 image becomes about 113x75 and is cut to 75x75. The JPEG: prefix forces that
        // output format.
        String[] vCmds = new String[] {
          ImageMagick.getCommand("convert"),
          pImage.toString(),
          "-resize", fWidth + "x" + fHeight + "^",
          "-gravity", "center",
          "-crop", fWidth + "x" + fHeight + "+0+0",
          "JPEG:" + pTarget.toString()
        };
        Process vProcess = Runtime.getRuntime().exec(vCmds, null, null);
        Future<StringBuilder> vPipeErr = ProcessPipeStream.pipeStream(vProcess.getErrorStream(), new StringBuilder());
        // Standard output is drained as well, so convert cannot stall on a full pipe before
        // waitFor returns.
        ProcessPipeStream.pipeStream(vProcess.getInputStream());
        vProcess.waitFor();
        StringBuilder vErr = vPipeErr.get();
        // Any stderr text counts as failure, like a non-zero exit, and the target is deleted.
        if (vProcess.exitValue() != 0 || vErr.length() > 0) Files.delete(pTarget);
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

}
