package eu.velvevo.src.transform;

/**
 * Gives the transformations by their parameters.
 */
public interface ITransformMgr {

  /**
   * The transformation named by the parameter "transform" of pParams (only this transformation,
   * not the following ones of the chain), null when it is unknown.
   */
  ITransform getTransform(TfmParams pParams);
}
