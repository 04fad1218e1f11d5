/*
 * Normalizes an avatar image to a fixed box of fWidth by fHeight pixels. It runs an external
 * ImageMagick convert process that scales the image to cover the box, crops the centre and writes
 * JPEG to the target. When the width is zero or negative it copies the source file unchanged
 * instead. Errors are rethrown through TunneledException, and the account and options arguments
 * are not used.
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

public class DefaultAvatarBuilder implements IAvatarCreator, IAvatarNormalizer {
   public static final DefaultAvatarBuilder SINGLETON = new DefaultAvatarBuilder();

   // AvatarCreator unused
   @Override
   public void buildAvatar(String pAccount, Map<String, Object> pOptions, Path pTarget) {
   }

   /**
    * Defaults to 75x75; only the width is checked to decide whether resizing happens.
    */
   protected int fWidth = 75, fHeight = 75;

   public void setWidth(int pWidth) {
      fWidth = pWidth;
   }

   public void setHeight(int pHeight) {
      fHeight = pHeight;
   }

   // AvatarNormalizer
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
            // The "^" resize fills the box on the shorter side, and the centred crop trims the
            // rest; a 150x100 source becomes about 113x75, then its middle 75x75 is kept.
            String[] vCmds = {ImageMagick.getCommand("convert"), "-quiet", pImage.toString(), "-resize", fWidth + "x" + fHeight + "^", "-gravity", "center", "-crop",
                  fWidth + "x" + fHeight + "+0+0", "JPEG:" + pTarget.toString()};

            Process vProcess = Runtime.getRuntime().exec(vCmds, null, null);
            // Both output streams are drained while the process runs so it cannot stall on a full
            // pipe; stderr is kept to judge success.
            Future<StringBuilder> vPipeErr = ProcessPipeStream.pipeStream(vProcess.getErrorStream(), new StringBuilder());
            ProcessPipeStream.pipeStream(vProcess.getInputStream());
            vProcess.waitFor();
            StringBuilder vErr = vPipeErr.get();
            // Any stderr text counts as failure even with exit code 0; the partial target is then
            // removed, and Files.delete throws if no target was written.
            if (vProcess.exitValue() != 0 || vErr.length() > 0) {
               Files.delete(pTarget);
            }
         }
      } catch (Exception e) {
         throw TunneledException.wrap(e);
      }
   }
}
