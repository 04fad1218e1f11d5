package eu.velvevo.core.service.actlogjson;

import eu.velvevo.commons.actlog.IActLogger;
import eu.velvevo.core.service.IService;

/**
 * A service that logs the activities (see {@link IActLogger}), e.g. for the universe.
 */
public interface ISvcActLog extends IService {

  /**
   * The logger to give the activities to.
   */
  IActLogger getLogger();

}
