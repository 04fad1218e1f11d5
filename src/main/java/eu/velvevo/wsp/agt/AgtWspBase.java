package eu.velvevo.wsp.agt;

import com.velvevo.m.ge.agent.AgtDialogNavigableBase;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.paths.ISrcAliasResolver;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtTypeDef;
import eu.velvevo.core.agt.agent.AgtTypeBase;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.item.IWspSrc;

import org.w3c.dom.Element;

/** An agent of a type of the universe (see AgtTypeLoaderBase) on an item of a workspace. */
public abstract class AgtWspBase implements IAgent, ISrcAliasResolver {

  protected AgtTypeBase fType;
  protected IWspSrc fSrc;

  /** The agent of the type pTypeCode of pUniverse on pSrc, null if the universe has no such type. */
  public static AgtWspBase newAgent(IUniverse pUniverse, String pTypeCode, IWspSrc pSrc) throws Exception {
    // Returns null rather than failing when the code is unknown or its definition is not an
    // AgtTypeBase, so callers must test the result.
    IAgtTypeDef vDef = pUniverse.getAgtTypeDef(pTypeCode);
    if (!(vDef instanceof AgtTypeBase)) return null;
    // The agent class needs a no-argument constructor. fType and fSrc are set only after it runs,
    // so that constructor must not use them. A class that is not an AgtWspBase throws
    // ClassCastException here.
    AgtWspBase vAgent = (AgtWspBase) ((AgtTypeBase) vDef).getAgtClass().getDeclaredConstructor().newInstance();
    vAgent.fType = (AgtTypeBase) vDef;
    vAgent.fSrc = pSrc;
    return vAgent;
  }

  /** The item of the agent. */
  public IWspSrc getSrc() {
    return fSrc;
  }

  /** The element of the item the agent stands for: the root element of its content. */
  public Element getSrcElement() throws Exception {
    return SrcFeatureCachedObjects.getDom(fSrc, true).getDocumentElement();
  }

  @Override
  public String resolveAlias(String pPath) {
    return fType.resolveAlias(pPath);
  }

  @Override
  public IAgent getAgtChild(String pCode) {
    return null;
  }

  /** A new dialog of this agent, to init (AgtDialogNavigableBase#initAgtDialog) then execute. */
  public abstract AgtDialogNavigableBase newDialog();
}
