package eu.velvevo.core.service.transform;

import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.src.transform.ITransformMgr;
import eu.velvevo.src.transform.TransformMgr;

import java.io.File;

/**
 * Service of the transformations of a universe: its manager knows the transformations declared in
 * the service, then those of {@link TransformMgr#SINGLETON}. Its dialog (cdaction Transform)
 * transforms the content sent to it.
 */
public class SvcTransform extends SvcBase {

  /** Code of the service that gives its transform manager to the universe. */
  public static final String SVC_CODE = "transform";

  /**
   * Transforms declared in this service are found first; the rest are looked up in
   * TransformMgr.SINGLETON.
   */
  protected final TransformMgr fTransformerMgr = new TransformMgr(TransformMgr.SINGLETON);

  /**
   * Default folder. It is not created here.
   */
  protected File fTempDir = new File(System.getProperty("java.io.tmpdir"), "velvevo/transform");

  /**
   * The transform manager of pUniverse: the one of its service "transform", or
   * {@link TransformMgr#SINGLETON} when it has none.
   */
  public static ITransformMgr getTransformMgr(IUniverse pUniverse) {
    // A null universe, a missing service, or a service of another type all fall back to SINGLETON.
    IService vSvc = pUniverse != null ? pUniverse.getService(SVC_CODE) : null;
    return vSvc instanceof SvcTransform ? ((SvcTransform) vSvc).getTransformerMgr() : TransformMgr.SINGLETON;
  }

  public TransformMgr getTransformerMgr() {
    return fTransformerMgr;
  }

  /** Folder of the temporary files of the dialogs (sources and results). */
  public File getTempDir() {
    return fTempDir;
  }

  public void setTempDir(File pTempDir) {
    fTempDir = pTempDir;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcTransformDialog(this);
  }
}
