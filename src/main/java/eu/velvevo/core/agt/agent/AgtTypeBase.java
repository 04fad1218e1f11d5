package eu.velvevo.core.agt.agent;

import com.velvevo.src.feature.paths.ISrcAliasResolver;

import eu.velvevo.core.agt.IAgtType;
import eu.velvevo.core.agt.IAgtTypeDef;

/**
 * Base of the agent types declared in a universe (see AgtTypeLoaderBase): a code and the class of
 * their agents. A subclass holds the data of its type and names the default class of its agents.
 * The type resolves no path alias of its own: its data read their references as they are written.
 */
public abstract class AgtTypeBase implements IAgtType, IAgtTypeDef, ISrcAliasResolver {

  protected String fCode;

  /** Class of the agents, null for {@link #getDefaultAgtClass()}. */
  protected Class fAgtClass;

  public String getCode() {
    return fCode;
  }

  public void setCode(String pCode) {
    fCode = pCode;
  }

  /**
   * The class of the agents of this type: the one declared, or the default one of the type.
   */
  public Class getAgtClass() {
    // The default is looked up on each call, so setAgtClass(null) brings the default class back.
    return fAgtClass != null ? fAgtClass : getDefaultAgtClass();
  }

  public void setAgtClass(Class pAgtClass) {
    fAgtClass = pAgtClass;
  }

  /**
   * The agent class used when no agtClass is declared.
   */
  protected abstract Class getDefaultAgtClass();

  @Override
  public String resolveAlias(String pPath) {
    return pPath;
  }

  @Override
  public String toString() {
    // Gives null before setCode.
    return fCode;
  }

}
