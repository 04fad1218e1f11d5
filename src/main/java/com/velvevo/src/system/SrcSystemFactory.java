package com.velvevo.src.system;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.fs.basic.FsBasicFactory;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import java.io.File;

import org.xml.sax.Attributes;

/**
 * Builds the source systems from their configuration.
 * <p>
 * The type of a system is "fs" (also "fs.basic" or "fs.mini"): a folder of the disk, or the name of
 * a class of {@link ISrcSystemLoader} (with a public constructor without parameter).
 * </p>
 */
public class SrcSystemFactory {

  /** Type of the systems that are folders of the disk. */
  public static final String TYPE_FS = "fs";

  /**
   * A loader of a source element of a configuration file, of any type (attribute "type", "fs" by
   * default). A folder of the disk is read from:
   *
   * <pre>
   * &lt;source path="folder"/&gt;
   * </pre>
   *
   * The system is the folder "path" of the disk (after the ${...} substitution), the root of its
   * tree; a relative path is relative to the folder of pCurrentSrcNode
   * (the configuration file) when it is on the disk, to the working folder otherwise.
   *
   * @param pOwner the object the system is for (a universe, a service).
   */
  public static ISrcSystemLoader newGenericSourceSystemLoader(Object pOwner, ISrcNode pCurrentSrcNode, IAdaptable pContext) {
    // Owner and context are set before parsing, since the generic loader passes them on to the
    // loader of another type.
    SrcSystemGenericLoader vLoader = new SrcSystemGenericLoader(pCurrentSrcNode);
    vLoader.setOwner(pOwner);
    vLoader.setContext(pContext);
    return vLoader;
  }

  /**
   * A loader of the source systems of type pType (see {@link SrcSystemFactory}); null or empty: "fs".
   */
  public static ISrcSystemLoader getInstanceLoader(String pType) {
    // The three fs names share one folder loader with no current node, so a relative path resolves
    // against the working folder.
    if (pType == null || pType.isEmpty() || xIsFsType(pType)) return new SrcSystemFsLoader(null);
    try {
      // Any other type is a class name. It needs a public no-argument constructor and must
      // implement ISrcSystemLoader; any failure is wrapped in ScException.
      return (ISrcSystemLoader) Class.forName(pType).getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new ScException("Unknown type of source system: " + pType, e);
    }
  }

  protected static boolean xIsFsType(String pType) {
    return pType.equals(TYPE_FS) || pType.equals("fs.basic") || pType.equals("fs.mini");
  }

  /**
   * Reads a folder of the disk: attribute "path".
   */
  protected static class SrcSystemFsLoader extends FragmentSaxHandlerBase implements ISrcSystemLoader {

    protected final ISrcNode fCurrentSrcNode;

    protected Object fOwner;

    protected ISrcSystem fSrcSystem;

    protected SrcSystemFsLoader(ISrcNode pCurrentSrcNode) {
      fCurrentSrcNode = pCurrentSrcNode;
    }

    @Override
    public void setOwner(Object pOwner) {
      fOwner = pOwner;
    }

    @Override
    public ISrcSystem getSrcSystem() {
      return fSrcSystem;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // Only the root element is read; nested elements are ignored.
      if (!isRootElt()) return false;
      // Substitution runs first, so the emptiness check applies to the resulting path.
      String vPath = replaceSystemProps(pAttributes.getValue("path"));
      if (vPath == null || vPath.isEmpty()) throw new ScException("Attribute 'path' missing on source element '" + pLocalName + "'.");
      File vFile = new File(vPath);
      if (!vFile.isAbsolute() && fCurrentSrcNode != null) {
        String vCurrentPath = SrcFeatureAlternateUrl.getFilePath(fCurrentSrcNode);
        if (vCurrentPath != null) {
          File vCurrent = new File(vCurrentPath);
          // A current node that is a file resolves against its folder. With no parent folder, the
          // path stays relative to the working folder.
          File vBase = vCurrent.isDirectory() ? vCurrent : vCurrent.getParentFile();
          if (vBase != null) vFile = new File(vBase, vPath);
        }
      }
      // The canonical form resolves ".." segments and links before the node is made.
      ISrcNode vRoot = FsBasicFactory.newNodeFromCanonicalFile(vFile.getCanonicalFile());
      // Every call returns the same root node made here.
      fSrcSystem = () -> vRoot;
      return true;
    }
  }

  /**
   * Reads a source element of any type: the loader of its type reads it.
   */
  protected static class SrcSystemGenericLoader extends SrcSystemFsLoader {

    protected ISrcSystemLoader fTypeLoader;

    protected SrcSystemGenericLoader(ISrcNode pCurrentSrcNode) {
      super(pCurrentSrcNode);
    }

    @Override
    public ISrcSystem getSrcSystem() {
      // A foreign type answers with its own loader's system. The fs types use the system this
      // class read.
      return fTypeLoader != null ? fTypeLoader.getSrcSystem() : fSrcSystem;
    }

    @Override
    public void initSaxHandlerForElement(org.xml.sax.XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes)
        throws org.xml.sax.SAXException {
      // When the type is absent, empty or an fs name, this class reads the element. Any other type
      // is delegated wholly, including this start event.
      String vType = pAttributes.getValue("type");
      if (vType != null && !vType.isEmpty() && !xIsFsType(vType)) {
        fTypeLoader = getInstanceLoader(vType);
        // Owner and context are copied before the delegate's init, so it has them when it reads
        // the element.
        fTypeLoader.setOwner(fOwner);
        fTypeLoader.setContext(getContext());
        fTypeLoader.initSaxHandlerForElement(pReader, pUri, pLocalName, pQName, pAttributes);
      } else {
        super.initSaxHandlerForElement(pReader, pUri, pLocalName, pQName, pAttributes);
      }
    }
  }
}
