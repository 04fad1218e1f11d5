/*
 * Holds the state of one dialog context: a code, user, language, execution frame and universe,
 * plus a map of named buffers created on first use. Buffers are arbitrary objects. The static
 * getEntryBuffer and setEntryBuffer helpers choose their behaviour from the buffer's runtime type
 * (Collection, Map or Appendable), and the instance methods simply pass the lazily built map to
 * them. Setting the execution frame also replaces the universe, so a value given to setUniverse
 * only lasts if that call comes after setContextExecFrame.
 */
package eu.velvevo.core.dialog;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class Context implements IContext {

  protected String fContextCode;
  protected IUser fUser;
  protected String fLang;
  protected IExecFrame fExecFrame;
  protected IUniverse fUniverse;

  /**
   * Null until getBuffers is first called, so code should go through getBuffers rather than read
   * this field directly.
   */
  protected Map<String, Object> fBuffers;


  /**
   * A null entry returns the buffer itself. Otherwise a Collection gives Boolean.TRUE or FALSE for
   * membership, a Map gives the value stored under the entry, and an Appendable gives its whole
   * text whatever the entry is. A missing key or any other buffer type gives null; for example, a
   * Set buffer holding "a" returns TRUE for entry "a".
   */
  static public Object getEntryBuffer(Map<String, Object> pBuffers, String pKeyBuffer, Object pEntry) {
    Object vBuf = pBuffers.get(pKeyBuffer);
    if (vBuf != null) {
      if (pEntry == null) {
        return vBuf;
      } else if (vBuf instanceof Collection) {
        return ((Collection) vBuf).contains(pEntry) ? Boolean.TRUE : Boolean.FALSE;
      } else if (vBuf instanceof Map) {
        return ((Map) vBuf).get(pEntry);
      } else if (vBuf instanceof Appendable) {
        return vBuf.toString();
      }
    }
    return null;
  }


  /**
   * Mirrors getEntryBuffer: a Collection receives the entry (the value is ignored) and reports
   * add's result, and a Map stores entry to value and returns true only when put returned null. An
   * Appendable gets entry.toString() appended. Returns false when the key has no buffer or the
   * buffer is of another type.
   */
  static public boolean setEntryBuffer(Map<String, Object> pBuffers, String pKeyBuffer, Object pEntry, Object pEntryValue) throws Exception {
    Object vBuf = pBuffers.get(pKeyBuffer);
    if (vBuf != null) {
      if (vBuf instanceof Collection) {
        return ((Collection) vBuf).add(pEntry);
      } else if (vBuf instanceof Map) {
        return ((Map) vBuf).put(pEntry, pEntryValue) == null;
      } else if (vBuf instanceof Appendable) {
        ((Appendable) vBuf).append(pEntry.toString());
        return true;

      }
    }
    return false;
  }


  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Always null, so this context adapts to no interface.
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
    // Requires a non-null frame, because the frame's universe is read here and overwrites any
    // value set earlier through setUniverse.
    fUniverse = pExecFrame.getUniverse();
  }


  @Override
  public @Nullable Object getContextProperty(String pKey) {
    // A null or unrecognised key yields null; keys are matched exactly and case-sensitively.
    if (pKey != null) {
      if (pKey.equals(KEY_USER)) {
        return fUser;
      } else if (pKey.equals(KEY_LANG)) {
        return fLang;
      } else if (pKey.equals(KEY_CONTEXTCODE)) {
        return fContextCode;
      } else if (pKey.equals(KEY_EXECFRAME)) {
        return fExecFrame;
      } else if (pKey.equals(KEY_UNIVERSE)) {
        // Reads the stored universe field, the same value getUniverse() returns.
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
    return getEntryBuffer(getBuffers(), pKeyBuffer, pEntry);
  }


  @Override
  public boolean setEntryBuffer(String pKeyBuffer, Object pEntry, Object pEntryValue) throws Exception {
    return setEntryBuffer(getBuffers(), pKeyBuffer, pEntry, pEntryValue);
  }

  public Map<String, Object> getBuffers() {
    if (fBuffers == null) {
      // Created lazily on first access, so a context that never uses buffers allocates no map.
      fBuffers = new HashMap<>();
    }
    return fBuffers;
  }

}
