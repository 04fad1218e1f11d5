package eu.velvevo.commons.actlog;

/**
 * Receives activities to log.
 */
public interface IActLogger {

  /**
   * Logs one activity. The entry holds the type and the {@link ActLogField} members of the type and
   * of each of pParams.
   */
  void logActivity(IActLogType pType, Object... pParams);

  /**
   * A logger run by a service, which starts and stops it.
   */
  public interface IActLoggerInternal extends IActLogger {

    /**
     * The owning service starts and stops the logger; callers of logActivity do not.
     */
    void startActLogger();

    void stopActLogger();

  }

}
