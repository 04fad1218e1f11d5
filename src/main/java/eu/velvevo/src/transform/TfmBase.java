package eu.velvevo.src.transform;

/**
 * Base of the transformations: their code is given by the manager that declares them.
 */
public abstract class TfmBase implements ITransform {

  /**
   * Null until setTransformCode is called.
   */
  protected String fTransformCode;

  @Override
  public String getTransformCode() {
    return fTransformCode;
  }

  public void setTransformCode(String pTransformCode) {
    fTransformCode = pTransformCode;
  }
}
