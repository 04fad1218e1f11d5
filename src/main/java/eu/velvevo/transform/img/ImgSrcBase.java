/*
 * Wraps an image for the transformations: createImgSrc keeps exactly one of a file, a content node
 * or the bytes of a stream, and getInputStream opens a new stream from whichever is set, checking
 * them in that order. Width, height and both resolutions start at -1, meaning not known; each
 * getter calls xReadImage while its value is still negative. xReadImage fills only the values
 * still unset, so values given through the setters are kept. It reads the first image with the
 * first ImageIO reader found and turns the standard metadata pixel sizes into dpi.
 */
package eu.velvevo.transform.img;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An image given as a file, a node (its file when it lies on the disk, else its stream) or a stream
 * (read once, kept in memory). Its dimensions not set are read with ImageIO at their first use
 * (PNG, JPEG, GIF, BMP, TIFF...); without a resolution in the image, it is 72 dpi.
 */
public class ImgSrcBase implements IImgSrc {

  /** Resolution of the images that tell none. */
  public static final float DEFAULT_DPI = 72;

  protected File fFile;
  protected ISrcContent fContent;
  protected byte[] fBytes;

  /**
   * -1 marks a value not known yet; setting a negative value makes the next getter read the image
   * again.
   */
  protected int fWidth = -1;
  protected int fHeight = -1;
  protected float fWidthDpi = -1;
  protected float fHeightDpi = -1;

  /**
   * The image of pSrc: a File, an ISrcContent or an InputStream (see
   * {@link #isSrcAllowed(Class, TfmParams)}).
   */
  public static IImgSrc createImgSrc(Object pSrc) throws Exception {
    ImgSrcBase vImg = new ImgSrcBase();
    if (pSrc instanceof File) {
      vImg.fFile = (File) pSrc;
    } else if (pSrc instanceof ISrcContent) {
      // With a file path, the image is kept as that file; otherwise the node itself is kept and
      // read through newInputStream.
      String vPath = SrcFeatureAlternateUrl.getFilePath((ISrcContent) pSrc);
      if (vPath != null) vImg.fFile = new File(vPath);
      else vImg.fContent = (ISrcContent) pSrc;
    } else if (pSrc instanceof InputStream) {
      // The whole stream is read into memory now, so the image can be opened again for the header
      // and for later reads; the given stream is left open.
      vImg.fBytes = ((InputStream) pSrc).readAllBytes();
    } else {
      throw new TransformContentException("Image source not allowed: " + (pSrc != null ? pSrc.getClass().getName() : null));
    }
    return vImg;
  }

  /** Sources accepted by createImgSrc: File, ISrcContent, InputStream. */
  public static boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    return File.class.isAssignableFrom(pClassSrc) || ISrcContent.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
  }

  @Override
  public File getFile() {
    return fFile;
  }

  @Override
  public InputStream getInputStream() throws Exception {
    if (fFile != null) return new FileInputStream(fFile);
    if (fContent != null) return fContent.newInputStream(true);
    return new ByteArrayInputStream(fBytes);
  }

  @Override
  public int getWidth() throws Exception {
    // One xReadImage call fills all four values still unset, so the other getters then find theirs
    // set and do not read again.
    if (fWidth < 0) xReadImage();
    return fWidth;
  }

  @Override
  public int getHeight() throws Exception {
    if (fHeight < 0) xReadImage();
    return fHeight;
  }

  @Override
  public float getWidthDpi() throws Exception {
    if (fWidthDpi < 0) xReadImage();
    return fWidthDpi;
  }

  @Override
  public float getHeightDpi() throws Exception {
    if (fHeightDpi < 0) xReadImage();
    return fHeightDpi;
  }

  @Override
  public void setWidth(int pWidth) {
    fWidth = pWidth;
  }

  @Override
  public void setHeight(int pHeight) {
    fHeight = pHeight;
  }

  @Override
  public void setWidthDpi(float pDpi) {
    fWidthDpi = pDpi;
  }

  @Override
  public void setHeightDpi(float pDpi) {
    fHeightDpi = pDpi;
  }

  @Override
  public void close() throws Exception {
    // Only the bytes read from a stream are released; the file or node is kept.
    fBytes = null;
  }

  /**
   * Reads the dimensions and resolutions not set from the header of the image.
   */
  protected void xReadImage() throws Exception {
    try (InputStream vIn = getInputStream(); ImageInputStream vImgIn = ImageIO.createImageInputStream(vIn)) {
      // createImageInputStream may return null when no ImageIO stream handles the input; that case
      // and a format with no reader both give "Unknown image format."
      Iterator<ImageReader> vReaders = vImgIn != null ? ImageIO.getImageReaders(vImgIn) : null;
      if (vReaders == null || !vReaders.hasNext()) throw new TransformContentException("Unknown image format.");
      ImageReader vReader = vReaders.next();
      try {
        // Metadata is not ignored, since the resolution is read from it.
        vReader.setInput(vImgIn, true, false);
        // Index 0 is the first image of files holding several, such as GIF or TIFF.
        if (fWidth < 0) fWidth = vReader.getWidth(0);
        if (fHeight < 0) fHeight = vReader.getHeight(0);
        float vWidthDpi = DEFAULT_DPI, vHeightDpi = DEFAULT_DPI;
        IIOMetadata vMeta = vReader.getImageMetadata(0);
        if (vMeta != null && vMeta.isStandardMetadataFormatSupported()) {
          Node vRoot = vMeta.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
          // Dimension/HorizontalPixelSize and VerticalPixelSize: millimetres per pixel.
          for (Node vDim = vRoot.getFirstChild(); vDim != null; vDim = vDim.getNextSibling()) {
            if (!vDim.getNodeName().equals("Dimension")) continue;
            for (Node vChild = vDim.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
              float vMmPerPx = xFloatAtt(vChild, "value");
              // Missing, empty, unparsable, zero or negative sizes are skipped, so that axis keeps
              // 72 dpi.
              if (vMmPerPx <= 0) continue;
              // E.g. a pixel size of 0.084667 mm gives 25.4 / 0.084667 = 300 dpi.
              if (vChild.getNodeName().equals("HorizontalPixelSize")) vWidthDpi = 25.4f / vMmPerPx;
              else if (vChild.getNodeName().equals("VerticalPixelSize")) vHeightDpi = 25.4f / vMmPerPx;
            }
          }
        }
        // A resolution set beforehand wins over the one read.
        if (fWidthDpi < 0) fWidthDpi = vWidthDpi;
        if (fHeightDpi < 0) fHeightDpi = vHeightDpi;
      } finally {
        // Frees the reader's resources even when reading fails.
        vReader.dispose();
      }
    }
  }

  /**
   * Returns -1 for a node that is not an element, or for a value that is absent, empty or not a
   * number.
   */
  protected static float xFloatAtt(Node pNode, String pAtt) {
    if (!(pNode instanceof Element)) return -1;
    String vValue = ((Element) pNode).getAttribute(pAtt);
    try {
      return vValue.isEmpty() ? -1 : Float.parseFloat(vValue);
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
