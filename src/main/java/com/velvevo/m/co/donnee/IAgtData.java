package com.velvevo.m.co.donnee;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtType;
import eu.velvevo.core.data.FixedData;

import org.apache.xpath.XPathContext;

/**
 * A data declared in an agent type (see {@link HADonneeMgr}). The declaration is shared by the
 * agents of the type; {@link #initDataForAgent} gives the data one agent reads.
 */
public interface IAgtData extends IData {

  /** The data of a field an agent type did not declare: its value is null. */
  IAgtData NULL = new FixedData(null);

  /**
   * The mime read from the attribute "mime" of the definition; getMime returns null when none was
   * declared.
   */
  void wSetMime(String pMimeType);

  /**
   * pValue is the definition as text (expression, stylesheet or fragment, depending on the type);
   * pDataResolver resolves its relative paths and prefixes.
   */
  void wSetValue(IAgtType pAgtType, String pValue, IDataResolver pDataResolver) throws Exception;

  /**
   * The definition is the content of pDocSource, the node an href points to.
   */
  void wSetValueParRef(IAgtType pAgtType, ISrcNode pDocSource) throws Exception;

  /**
   * Lets the data read the content of the element the parent handler has just started.
   *
   * @return false when the data does not read it itself: the content is then read as a string and
   *         given to {@link #wSetValue}.
   */
  boolean wSetValueParSaxHandler(IAgtType pAgtType, FragmentSaxHandlerBase pParentHandler, IDataResolver pDataResolver) throws Exception;

  /**
   * The data agent pAgent reads: this data itself when it is computed on each read; for a static
   * data, its value computed once for the agent.
   *
   * @param pXPathContext context of the agent's XPath evaluations; its current node, if any, is
   *          the context node of a static evaluation.
   */
  IData initDataForAgent(IAgent pAgent, XPathContext pXPathContext) throws Exception;

}
