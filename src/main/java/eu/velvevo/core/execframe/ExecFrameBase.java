package eu.velvevo.core.execframe;

import eu.velvevo.core.universe.IUniverse;

/**
 * Base of the exec frames: a frame belongs to one universe, where it is known by its code.
 */
public abstract class ExecFrameBase implements IExecFrame.IExecFrameInternal {

  protected IUniverse fUniverse;

  protected String fCode;

  public ExecFrameBase(IUniverse pUniverse, String pCode) {
    fUniverse = pUniverse;
    fCode = pCode;
  }

  @Override
  public String getCode() {
    return fCode;
  }

  @Override
  public IUniverse getUniverse() {
    return fUniverse;
  }

  @Override
  public String toString() {
    // Example: a frame of class MyFrame with code main gives MyFrame[main].
    return getClass().getSimpleName() + "[" + fCode + "]";
  }

}
