package eu.velvevo.orient.synch.util;

import com.sun.xml.fastinfoset.stax.StAXDocumentSerializer;

/**
 * Writer of a synch stream (FastInfoset), reusable: {@link #setOutputStream(java.io.OutputStream)},
 * write, {@link #reset()}.
 */
public class SynchOutput extends StAXDocumentSerializer {

  /** Number of elements open below the root element. */
  public int getDepth() {
    return _stackCount;
  }
}
