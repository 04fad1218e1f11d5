package eu.velvevo.transform.img;

import java.io.File;
import java.io.InputStream;

/**
 * An image to transform: its content (a file or a stream) and its dimensions, read from the image
 * unless they were set.
 */
public interface IImgSrc {

  /** The file of the image, null when it has none (then see getInputStream). */
  File getFile();

  /** A new stream of the content of the image. */
  InputStream getInputStream() throws Exception;

  /** Width in pixels. */
  int getWidth() throws Exception;

  /** Height in pixels. */
  int getHeight() throws Exception;

  /** Horizontal resolution in dots per inch. */
  float getWidthDpi() throws Exception;

  /** Vertical resolution in dots per inch. */
  float getHeightDpi() throws Exception;

  /**
   * A set dimension spares reading it from the image; the getter then returns it.
   */
  void setWidth(int pWidth);

  void setHeight(int pHeight);

  /**
   * In dots per inch, as the getters.
   */
  void setWidthDpi(float pDpi);

  void setHeightDpi(float pDpi);

  /** Frees what the image holds. */
  void close() throws Exception;
}
