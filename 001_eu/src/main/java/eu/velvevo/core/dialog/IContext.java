/*
 * Contract for a dialog context: accessors for its code, user, language, execution frame and
 * universe, a generic property lookup by key, and named buffers whose entries can be read and
 * written through getEntryBuffer and setEntryBuffer.
 */
package eu.velvevo.core.dialog;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

import org.jetbrains.annotations.Nullable;

public interface IContext extends IAdaptable {


  /**
   * These are the keys understood by getContextProperty in Context, and each one returns the same
   * value as the matching accessor.
   */
  public static final String KEY_USER = "user";
  public static final String KEY_LANG = "lang";
  public static final String KEY_CONTEXTCODE = "contextCode";
  public static final String KEY_EXECFRAME = "execFrame";
  public static final String KEY_UNIVERSE = "universe";

  public String getContextCode();

  public void setContextCode(String pCode);

  public @Nullable Object getContextProperty(String pKey);

  public IExecFrame getContextExecFrame();

  public IUniverse getUniverse();

  public void setContextExecFrame(IExecFrame pExecFrame);

  public IUser getContextUser();

  public void setContextUser(IUser pUser);

  public String getContextLang();

  public void setContextLang(String pLang);


  public void putBuffer(String pKeyBuffer, Object pBuffer);

  public Object removeBuffer(String pKeyBuffer);

  public Object getBuffer(String pKeyBuffer);

  public Object getEntryBuffer(String pKeyBuffer, Object pEntry);

  /**
   * Declared to throw because appending to an Appendable buffer can fail with an IOException.
   */
  public boolean setEntryBuffer(String pKeyBuffer, Object pEntry, Object pEntryValue) throws Exception;
}
