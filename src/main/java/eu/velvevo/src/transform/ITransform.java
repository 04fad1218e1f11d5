package eu.velvevo.src.transform;

/**
 * A transformation of a source into a result. The forms a transformation accepts for its source
 * (an ISrcNode, a File, an InputStream, a String...) and its result (a File, an OutputStream, an
 * Appendable...) depend on it and on the parameters: callers ask with isSrcAllowed and isResAllowed,
 * then hand over objects of an accepted class.
 */
public interface ITransform {

  /**
   * Code of the transformation in its manager (the value of the parameter "transform").
   */
  String getTransformCode();

  /**
   * Transforms pSrc into pRes.
   *
   * @throws TransformContentException when the source cannot be transformed (its content is at fault).
   */
  void transform(Object pSrc, Object pRes, TfmParams pParams) throws TransformContentException, Exception;

  /** Mime type of the result, null if unknown. */
  String getMimeType(TfmParams pParams) throws Exception;

  /** Extension of the result file, with its dot ("" if none). */
  String getFileExtension(TfmParams pParams) throws Exception;

  /** True when a source of class pClassSrc is accepted. */
  boolean isSrcAllowed(Class pClassSrc, TfmParams pParams);

  /** True when a result of class pClassRes is accepted. */
  boolean isResAllowed(Class pClassRes, TfmParams pParams);
}
