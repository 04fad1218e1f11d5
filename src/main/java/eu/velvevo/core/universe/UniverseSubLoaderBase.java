package eu.velvevo.core.universe;

import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcNodeResolver;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

/**
 * Base of the loaders that read a part of a universe file (a service, an exec frame, a user
 * manager...). The universe loader gives each of them, before handing it its element: the universe
 * being loaded, the load context, the source node of the file and the data resolver.
 */
public abstract class UniverseSubLoaderBase extends FragmentSaxHandlerBase {

  /** Universe being loaded. */
  protected IUniverse.IUniverseInternal fUniverse;

  /** Resolver of the data definitions read in this part, may be null. */
  protected IDataResolver fDataResolver;

  /** Source node of the file being read, may be null. */
  protected ISrcNodeResolver fCurrentSrc;

  /**
   * For a loader created by reflection: the universe, source, data resolver and context are set
   * afterwards.
   */
  public UniverseSubLoaderBase() {
  }

  /**
   * For a loader of a part of a universe being loaded.
   *
   * @param pUniverse the universe being loaded (an IUniverseInternal).
   */
  public UniverseSubLoaderBase(IUniverse pUniverse, IDataResolver pDataResolver, IAdaptable pContext) {
    super(pContext);
    // Throws ClassCastException when pUniverse is not an IUniverseInternal.
    fUniverse = (IUniverse.IUniverseInternal) pUniverse;
    fDataResolver = pDataResolver;
  }

  public void setUniverse(IUniverse.IUniverseInternal pUniverse) {
    fUniverse = pUniverse;
  }

  public void setCurrentDataResolver(IDataResolver pDataResolver) {
    fDataResolver = pDataResolver;
  }

  /**
   * The source node of the file being read: relative paths of the file are resolved from it. It
   * must also resolve the references of its XML (an ISrcNodeResolver, as the nodes of the disk).
   */
  public void setCurrentSrc(ISrcNode pSrc) {
    // A node that is not an ISrcNodeResolver throws ClassCastException here; null is accepted and
    // leaves no source.
    fCurrentSrc = (ISrcNodeResolver) pSrc;
  }

  public ISrcNodeResolver getCurrentSrcNode() {
    return fCurrentSrc;
  }

  /**
   * Gives a sub-loader the universe, the source node and the data resolver of this loader, and
   * this loader's context.
   */
  protected void initSubLoader(UniverseSubLoaderBase pSubLoader) {
    // The sub-loader gets the same references as this loader: setting a data resolver on it later
    // replaces only its own field.
    pSubLoader.setUniverse(fUniverse);
    pSubLoader.setCurrentSrc(fCurrentSrc);
    pSubLoader.setCurrentDataResolver(fDataResolver);
    // The sub-loader shares this loader's context object.
    pSubLoader.setContext(fContext);
  }

}
