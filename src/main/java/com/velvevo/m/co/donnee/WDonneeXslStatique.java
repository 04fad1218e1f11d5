package com.velvevo.m.co.donnee;

import eu.velvevo.core.agt.IAgent;

import org.apache.xpath.XPathContext;

/**
 * Data type "xsl-statique" of the agent types: a stylesheet applied once for each agent (to an empty document), as {@link SDataXsl}.
 */
public class WDonneeXslStatique extends SDataXsl {

  @Override
  public int getLevel() {
    return LEVEL_STATIC;
  }

  @Override
  public IData initDataForAgent(IAgent pAgent, XPathContext pXPathContext) throws Exception {
    // Computed once for pAgent, as for a static XPath; pXPathContext is not used.
    return xFreezeForAgent(pAgent);
  }

}
