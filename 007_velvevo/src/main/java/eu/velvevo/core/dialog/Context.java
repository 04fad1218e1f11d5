/*
 * Holds the state of one procedure run: its context code, user, language, exec frame, universe and
 * a lazily created map of named buffers. getContextProperty maps the IContext key constants onto
 * those same fields. Every buffer method goes through getBuffers, and the entry methods treat a
 * buffer as a Collection, Map or Appendable. setContextExecFrame also replaces the universe with
 * the frame's own, so whichever of it and setUniverse runs last decides getUniverse.
 */
package eu.velvevo.core.dialog;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Context implements IContext {

   protected String fContextCode;

   protected IUser fUser;

   protected String fLang;

   protected IExecFrame fExecFrame;

   protected IUniverse fUniverse;

   /**
    * Stays null until the first buffer call, when getBuffers creates it.
    */
   protected Map<String,Object> fBuffers = null;

   @Override
   public <T> T getAdapted(Class<T> p_Interface) {
      // No adaptation is supported: any interface yields null.
      return null;
   }

   @Override
   public String getContextCode() {
      return fContextCode;
   }

   @Override
   public void setContextCode(String pCode) {
      fContextCode = pCode;
   }

   @Override
   public IUser getContextUser() {
      return fUser;
   }

   @Override
   public void setContextUser(IUser pUser) {
      fUser = pUser;
   }

   @Override
   public String getContextLang() {
      return fLang;
   }

   @Override
   public void setContextLang(String pLang) {
      fLang = pLang;
   }

   @Override
   public IExecFrame getContextExecFrame() {
      return fExecFrame;
   }

   @Override
   public IUniverse getUniverse() {
      return fUniverse;
   }

   public void setUniverse(IUniverse pUniverse) {
      fUniverse = pUniverse;
   }

   @Override
   public void setContextExecFrame(IExecFrame pExecFrame) {
      fExecFrame = pExecFrame;
      // Dereferences pExecFrame, so a null frame throws NullPointerException after fExecFrame has
      // already been set.
      fUniverse = pExecFrame.getUniverse();
   }

   @Override
   public Object getContextProperty(String p_Key) {
      // A null key or any key outside the five constants returns null; matching uses equals, so
      // keys are case-sensitive.
      if(p_Key != null) {
         if(p_Key.equals(IContext.KEY_USER)) {
            return fUser;
         }
         else if(p_Key.equals(IContext.KEY_LANG)) {
            return fLang;
         }
         else if(p_Key.equals(IContext.KEY_CONTEXTCODE)) {
            return fContextCode;
         }
         else if(p_Key.equals(IContext.KEY_EXECFRAME)) {
            return fExecFrame;
         }
         else if(p_Key.equals(IContext.KEY_UNIVERSE)) {
            // The universe key returns the stored universe, as getUniverse does.
            return fUniverse;
         }
      }
      return null;
   }

   @Override
   public void putBuffer(String pKeyBuffer, Object pBuffer) {
      getBuffers().put(pKeyBuffer, pBuffer);
   }

   @Override
   public Object removeBuffer(String pKeyBuffer) {
     return getBuffers().remove(pKeyBuffer);
   }

   @Override
   public Object getBuffer(String pKeyBuffer) {
      return getBuffers().get(pKeyBuffer);
   }

   @Override
   public Object getEntryBuffer(String pKeyBuffer, Object pEntry) {
      Object vBuf = getBuffers().get(pKeyBuffer);
      // An absent buffer returns null, and a null entry returns the whole buffer.
      if (vBuf == null) return vBuf;
      if (pEntry == null) return vBuf;
      // For example, a Set holding "a" gives TRUE for "a", a Map {"x"->1} gives 1 for "x", and a
      // StringBuilder holding "ab" gives "ab" whatever the entry is. Any other type gives null.
      if (vBuf instanceof Collection) {
         return ((Collection) vBuf).contains(pEntry) ? Boolean.TRUE : Boolean.FALSE;
      } else if (vBuf instanceof Map) {
         return ((Map)vBuf).get(pEntry);
      } else if (vBuf instanceof Appendable) return vBuf.toString();
      return null;
   }

   @Override
   public boolean setEntryBuffer(String pKeyBuffer, Object pEntry, Object pEntryValue) throws Exception {
      Object vBuf = getBuffers().get(pKeyBuffer);
      if (vBuf == null) return false;
      if (vBuf instanceof Collection) {
         // pEntryValue is ignored here; for a Set, adding a duplicate returns false.
         return ((Collection) vBuf).add(pEntry);
      } else if (vBuf instanceof Map) {
         // A replaced non-null value still updates the map but returns false, so true means there
         // was no previous non-null value.
         return ((Map)vBuf).put(pEntry, pEntryValue) == null;
      } else if (vBuf instanceof Appendable) {
         ((Appendable) vBuf).append(pEntry.toString());
         // Only the entry's text is appended and pEntryValue is ignored; a null entry throws
         // NullPointerException.
         return true;
      }
      // A missing buffer or an unsupported type leaves everything unchanged.
      return false;
   }

   /**
    * The single access point that the buffer methods share; the first call creates the HashMap.
    */
   public Map getBuffers() {
      if(fBuffers == null) {
         fBuffers = new HashMap<>();
      }
      return fBuffers;
   }

}
