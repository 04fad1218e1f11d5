package eu.velvevo.core.service;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniSrcNode;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Base of the loaders of services. The universe loader hands a loader the element that names it
 * (type attribute); on that root element the loader creates its service from the "code" attribute
 * and its own attributes, and declares it in the universe (SvcBase.declareInUniverse); the child
 * elements then set the service up.
 */
public abstract class SvcLoaderBase extends UniverseSubLoaderBase {

  /** Service being loaded. */
  protected SvcBase fCurrentService;

  /**
   * A path of the file system given in the configuration: ${...} properties are replaced, then a
   * relative path is resolved from the folder of the file being read.
   *
   * @return null for a null pPath.
   */
  protected Path resolveAsPath(String pPath) {
    String vPath = replaceSystemProps(pPath);
    if (vPath == null)
      return null;
    Path vResult = Paths.get(vPath);
    // An absolute path needs no source.
    if (vResult.isAbsolute())
      return vResult.normalize();
    ISrcNode vSrc = getCurrentSrcNode();
    // A relative path can only be resolved against a file-system source.
    if (!(vSrc instanceof FsMiniSrcNode))
      throw new ScException("Relative path '" + vPath + "' can not be resolved from the source '" + vSrc + "'.");
    File vFile = ((FsMiniSrcNode) vSrc).getFile();
    Path vBase = vFile.isDirectory() ? vFile.toPath() : vFile.toPath().getParent();
    return vBase.resolve(vResult).normalize();
  }

}
