/*
 * Forwards every IContext call to the context given at construction, so reads and writes through
 * the wrapper reach that wrapped object's state. Subclasses override only the calls they want to
 * change. Because each forward goes straight to the wrapped object, an override here does not
 * alter what the wrapped object's other methods return.
 */
package eu.velvevo.core.dialog;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

/**
 * Contexte délégant tous ses appels au contexte enveloppé.
 */
public abstract class ContextWrapperBase implements IContext {

   /**
    * The argument is stored unchecked; a null context makes every later call throw
    * NullPointerException.
    */
   public ContextWrapperBase(IContext pWrappedContext) {
      super();
      fWrappedContext = pWrappedContext;
   }

   protected IContext fWrappedContext;

   @Override
   public <T> T getAdapted(Class<T> pInterface) {
      return fWrappedContext.getAdapted(pInterface);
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
   public Object getContextProperty(String pKey) {
      // Resolved by the wrapped context, so a subclass overriding getContextUser or getContextLang
      // does not change what the KEY_USER or KEY_LANG property returns.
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
      // The wrapped context's own rule applies, such as Context also taking the frame's universe.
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
