/*
 * A decorator base for IContext that keeps a wrapped context and forwards the getters, setters and
 * buffer operations to it unchanged, so a subclass only overrides the calls whose behaviour it
 * wants to alter. All state lives in the wrapped context. Writes made through the wrapper are
 * therefore visible to anyone holding the wrapped instance, and the reverse is also true.
 */
package eu.velvevo.core.dialog;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

import org.jetbrains.annotations.Nullable;

public abstract class ContextWrapperBase implements IContext {

  protected IContext fWrappedContext;

  public ContextWrapperBase(IContext pWrappedContext) {
        // Not null-checked, so a null context makes every forwarded call fail.
        this.fWrappedContext = pWrappedContext;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // An unchecked cast; the result is whatever the wrapped context adapts to.
    return (T) fWrappedContext.getAdapted(pInterface);
  }

  @Override
  public Object getBuffer(String pKey) {
    return fWrappedContext.getBuffer(pKey);
  }

  @Override
  public String getContextCode() {
    return fWrappedContext.getContextCode();
  }

  @Override
  public IExecFrame getContextExecFrame() {
    return fWrappedContext.getContextExecFrame();
  }

  @Override
  public @Nullable Object getContextProperty(String pKey) {
    return fWrappedContext.getContextProperty(pKey);
  }

  @Override
  public IUser getContextUser() {
    return fWrappedContext.getContextUser();
  }

  @Override
  public String getContextLang() {
    return fWrappedContext.getContextLang();
  }

  @Override
  public Object getEntryBuffer(String pKeyBuffer, Object pEntry) {
    return fWrappedContext.getEntryBuffer(pKeyBuffer, pEntry);
  }

  @Override
  public IUniverse getUniverse() {
    return fWrappedContext.getUniverse();
  }

  @Override
  public void putBuffer(String pKey, Object pBuffer) {
    fWrappedContext.putBuffer(pKey, pBuffer);
  }

  @Override
  public Object removeBuffer(String pKey) {
    return fWrappedContext.removeBuffer(pKey);
  }

  @Override
  public void setContextCode(String pCode) {
    fWrappedContext.setContextCode(pCode);

  }

  @Override
  public void setContextExecFrame(IExecFrame pExecFrame) {
    // Side effects belong to the wrapped context; Context, for example, also replaces its universe
    // from the frame.
    fWrappedContext.setContextExecFrame(pExecFrame);

  }

  @Override
  public void setContextUser(IUser pUser) {
    fWrappedContext.setContextUser(pUser);

  }

  @Override
  public void setContextLang(String pLang) {
    fWrappedContext.setContextLang(pLang);
  }


  @Override
  public boolean setEntryBuffer(String pKeyBuffer, Object pEntry, Object pValueEntry) throws Exception {
    return fWrappedContext.setEntryBuffer(pKeyBuffer, pEntry, pValueEntry);
  }


}
