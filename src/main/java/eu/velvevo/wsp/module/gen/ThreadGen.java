package eu.velvevo.wsp.module.gen;

import com.velvevo.m.ge.generator.IGeneratorStatic;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IContext;

/**
 * A generation: runs the generator of a module in a context, then closes its destination (the
 * destination is taken by the caller, see IGeneratorStatic#initDestination) and tells the callback.
 */
public class ThreadGen implements Runnable {

  /** Told of the steps of a generation. */
  public interface ICallback {

    enum StepGen {
      /** The destination is written and released: its status is known. */
      afterCloseDest
    }

    void onProgressGen(ThreadGen pThreadGen, StepGen pStep);
  }

  protected IModuleGen fModule;
  protected IGeneratorStatic fGen;
  protected IContext fContext;
  protected ICallback fCallback;

  public void setProps(IModuleGen pModule, IGeneratorStatic pGen, IContext pContext) {
    fModule = pModule;
    fGen = pGen;
    fContext = pContext;
  }

  public void setCallback(ICallback pCallback) {
    fCallback = pCallback;
  }

  public IGeneratorStatic getGen() {
    return fGen;
  }

  public IModuleGen getModule() {
    return fModule;
  }

  /** Generates in the current thread; an error of the generator becomes a trace (status failed). */
  @Override
  public void run() {
    try {
      try {
        fGen.generate(fContext);
      } catch (Exception e) {
        fGen.addTrace(LogMgr.getMessage(e).readAsTextFormat(true), ILogMsg.LogType.Error);
        LogMgr.removeException(e);
      }
      try {
        fGen.closeDestination(false);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
      if (fCallback != null) fCallback.onProgressGen(this, ICallback.StepGen.afterCloseDest);
    } finally {
      fModule.freeGenerator(fGen);
    }
  }
}
