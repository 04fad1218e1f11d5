package eu.velvevo.core.universe;

import eu.velvevo.core.service.IServiceProvider;

/**
 * Gives, for a context id, the services of that context (e.g. the services of a workspace). A
 * universe holds one per URL anchor: "&lt;anchor&gt;/&lt;contextId&gt;/&lt;svcCode&gt;".
 */
public interface IContextualServiceProvider {

  /**
   * @return the services of the context pContextId, or null when this context is unknown.
   */
  IServiceProvider getServiceProvider(String pContextId);

}
