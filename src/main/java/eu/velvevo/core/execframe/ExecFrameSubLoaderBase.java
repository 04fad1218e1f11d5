package eu.velvevo.core.execframe;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;

/**
 * Base of the loaders of the parts of an exec frame (request connector, auth connector...): the
 * exec frame loader creates the loader named by the element's "type" attribute, gives it the exec
 * frame and the context, hands it the element, then takes the object it built.
 *
 * @param <T> type of the object built.
 */
public abstract class ExecFrameSubLoaderBase<T> extends FragmentSaxHandlerBase implements IObjectLoader<T> {

  /** Exec frame the loaded object belongs to. */
  protected IExecFrame fExecFrame;

  /**
   * Set by the exec frame loader before the element is handed over, so fExecFrame can be read from
   * the first start element on.
   */
  public void setExecFrame(IExecFrame pExecFrame) {
    fExecFrame = pExecFrame;
  }

}
