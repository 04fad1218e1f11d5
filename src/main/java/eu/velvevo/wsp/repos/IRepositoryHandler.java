package eu.velvevo.wsp.repos;

/** Holder of a repository (a service, a batch context...). */
public interface IRepositoryHandler {

  /**
   * The repository held; services and batch contexts reach it through this handler.
   */
  IRepository getRepository();
}
