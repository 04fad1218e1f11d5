/*
 * Wraps a JSON activity logger as a universe service. Callers get the frontal logger, which starts
 * as the built-in JSON logger and can be replaced, and supplementary loggers can sit beside it.
 * initAndLinkSvcs registers these loggers in the universe, then startSvc and stopSvc start and
 * stop each of them.
 */
package eu.velvevo.core.service.actlogjson;

import eu.velvevo.commons.actlog.IActLogger;
import eu.velvevo.commons.actlog.json.ActLoggerJsonFinal;
import eu.velvevo.commons.actlog.json.DailyFileJsonOutput;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Description : Service de log d'activité au format JSON.<br/>
 */
public class SvcActLogJson extends SvcBase implements ISvcActLog {

  /**
   * Created in the constructor, so getJsonLogger and forceRotate never see null; it keeps its own
   * output even after another frontal logger is set.
   */
  protected ActLoggerJsonFinal fJsonLogger;
  protected IActLogger.IActLoggerInternal fFrontalLogger;
  /**
   * Null until addSupplementaryLogger is first called, which is why every loop below checks it
   * first.
   */
  protected List<IActLogger.IActLoggerInternal> fSupplementaryLoggers;
  /**
   * Defaults to true; the loader turns it off only from the declareAsUniverseLogger attribute.
   */
  protected boolean fDeclareAsUniverseLogger = true;

  public SvcActLogJson() {
    fJsonLogger = new ActLoggerJsonFinal();
    fFrontalLogger = fJsonLogger;
  }

  @Override
  public IActLogger.IActLoggerInternal getLogger() {
    return fFrontalLogger;
  }

  /**
   * Only a daily file output can rotate; with any other output type, or none set, the call does
   * nothing.
   */
  public void forceRotate() {
    ActLoggerJsonFinal.IActLogJsonOutput vOutput = fJsonLogger.getOutput();
    if(vOutput instanceof DailyFileJsonOutput) {
      ((DailyFileJsonOutput)vOutput).forceRotate();
    }
  }


  @Override
  public final ISvcDialog newDialog() {
    return new SvcActLogJsonDialog(this);
  }

  @Override
  public void initAndLinkSvcs() {
    // Registers whatever getLogger returns at this moment, so setFrontalLogger must be called
    // before this step for a replacement to be registered instead of the JSON logger.
    if (fDeclareAsUniverseLogger) {
      getUniverse().getActLoggers().add(getLogger()); // Le service logge dans tout l'univers
    }

    // Supplementary loggers are registered even when the frontal one is not declared.
    if (fSupplementaryLoggers != null) {
      for (IActLogger.IActLoggerInternal vLogger : fSupplementaryLoggers) {
        getUniverse().getActLoggers().add(vLogger); // Le service logge dans tout l'univers
      }
    }
  }

  @Override
  public void startSvc() {
    // A failure here propagates and leaves the supplementary loggers unstarted, whereas each
    // supplementary failure is only published so the remaining ones still start.
    fFrontalLogger.startActLogger();

    if (fSupplementaryLoggers != null) {
      for (IActLogger.IActLoggerInternal vActLogger : fSupplementaryLoggers) {
        try {
          vActLogger.startActLogger();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }
  }

  @Override
  public void stopSvc() {
    fFrontalLogger.stopActLogger();

    if (fSupplementaryLoggers != null) {
      for (IActLogger.IActLoggerInternal vActLogger : fSupplementaryLoggers) {
        try {
          vActLogger.stopActLogger();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }
  }

  public ActLoggerJsonFinal getJsonLogger() {
    return fJsonLogger;
  }

  public void setFrontalLogger(IActLogger.IActLoggerInternal pNewFrontalLogger) {
    fFrontalLogger = pNewFrontalLogger;
  }

  public void addSupplementaryLogger(IActLogger.IActLoggerInternal pLogger) {
    if (fSupplementaryLoggers == null) {
      fSupplementaryLoggers = new ArrayList<>();
    }
    fSupplementaryLoggers.add(pLogger);
  }

  public void declareAsUniverseLogger(boolean pDeclare) {
    fDeclareAsUniverseLogger = pDeclare;
  }
}
