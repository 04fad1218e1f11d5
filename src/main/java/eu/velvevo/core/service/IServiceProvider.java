package eu.velvevo.core.service;

/**
 * Gives the services it holds by their code.
 */
public interface IServiceProvider {

  /**
   * @return the service of this code, or null.
   */
  IService getService(String pSvcCode);

}
