package eu.velvevo.core.agt;

/**
 * An agent: an object of the content model computing views of its data (see IAgentComputor),
 * organised as a tree of named child agents.
 */
public interface IAgent {

  /**
   * The child agent named pCode (an internal process such as "xhtmlContent"), null when there is
   * none.
   */
  IAgent getAgtChild(String pCode);

}
