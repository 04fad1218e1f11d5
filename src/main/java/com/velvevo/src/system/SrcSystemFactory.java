package com.velvevo.src.system;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.fs.mini.FsMiniSrcNode;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import java.io.File;

import org.xml.sax.Attributes;

/**
 * Builds the source systems from their configuration.
 * <p>
 * Minimal form: the folders of the disk. The full source-node API completes it.
 * </p>
 */
public class SrcSystemFactory {

  /**
   * A loader of a source element of a configuration file:
   *
   * <pre>
   * &lt;source path="folder"/&gt;
   * </pre>
   *
   * The system is the folder "path" of the disk (after the ${...} substitution), the root of its
   * tree; a relative path is relative to the folder of pCurrentSrcNode (the configuration file) when
   * it is on the disk, to the working folder otherwise.
   *
   * @param pOwner the object the system is for (a universe, a service).
   */
  public static ISrcSystemLoader newGenericSourceSystemLoader(Object pOwner, ISrcNode pCurrentSrcNode, IAdaptable pContext) {
    SrcSystemFsLoader vLoader = new SrcSystemFsLoader(pCurrentSrcNode);
    vLoader.setContext(pContext);
    return vLoader;
  }

  protected static class SrcSystemFsLoader extends FragmentSaxHandlerBase implements ISrcSystemLoader {

    protected final ISrcNode fCurrentSrcNode;

    protected ISrcSystem fSrcSystem;

    protected SrcSystemFsLoader(ISrcNode pCurrentSrcNode) {
      fCurrentSrcNode = pCurrentSrcNode;
    }

    @Override
    public ISrcSystem getSrcSystem() {
      return fSrcSystem;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (!isRootElt()) return false;
      String vPath = replaceSystemProps(pAttributes.getValue("path"));
      if (vPath == null || vPath.isEmpty()) throw new ScException("Attribute 'path' missing on source element '" + pLocalName + "'.");
      File vFile = new File(vPath);
      if (!vFile.isAbsolute() && fCurrentSrcNode instanceof FsMiniSrcNode) {
        File vParent = ((FsMiniSrcNode) fCurrentSrcNode).getFile().getParentFile();
        if (vParent != null) vFile = new File(vParent, vPath);
      }
      ISrcNode vRoot = FsMiniFactory.newNodeFromCanonicalFile(vFile.getCanonicalFile(), true);
      fSrcSystem = () -> vRoot;
      return true;
    }
  }
}
