package eu.velvevo.transform.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;

import org.w3c.dom.Document;

/**
 * Helpers of the transformations.
 */
public class TransformUtils {

  /**
   * The DOM of the XML content of pSrc: the one the node keeps, else parsed from its content.
   */
  public static Document getDomFromSrc(ISrcNode pSrc) throws Exception {
    // The DOM may be the node's kept instance, so changes to it are seen by other users.
    return SrcFeatureCachedObjects.getDom(pSrc, true);
  }
}
