package eu.velvevo.wsp.module.gen;

import com.velvevo.m.ge.generator.IGeneratorStatic;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.m.ge.generator.base.GeneratorStatic;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IContext;

import java.util.Collections;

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

  /** A skin given by the caller of a generation: a node (file or folder). */
  public static class CustomSkin implements ISkin {
    protected final String fCode;
    protected final ISrcNode fSkinSrc;

    public CustomSkin(String pCode, ISrcNode pSkinSrc) {
      fCode = pCode;
      fSkinSrc = pSkinSrc;
    }

    @Override
    public String getCode() {
      return fCode;
    }

    @Override
    public String getOwner() {
      return null;
    }

    @Override
    public String getTitle() {
      return fCode;
    }

    @Override
    public ISrcNode getIcon() {
      return null;
    }

    @Override
    public ISrcNode getSkinSrc() {
      return fSkinSrc;
    }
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

  /** The generator uses only the skin pSkinSrc, of code pCode. */
  public void setCustomSkin(String pCode, ISrcNode pSkinSrc) {
    // Replaces every skin of the generator with this one.
    fGen.setMapSkins(Collections.singletonMap(pCode, new CustomSkin(pCode, pSkinSrc)));
  }

  /**
   * Takes the destination and generates in the current thread: false if the destination is locked
   * (a failed generation is told to the callback, after the destination is closed).
   */
  public boolean synchRun() throws Exception {
    // A refused destination still gives the generator back. run is not called, so the callback is
    // told nothing.
    if (!fGen.initDestination()) {
      fModule.freeGenerator(fGen);
      return false;
    }
    run();
    return true;
  }

  /** Generates in the current thread; an error of the generator becomes a trace (status failed). */
  @Override
  public void run() {
    try {
      // The destination gets the account of the context user when there is one.
      if (fGen instanceof GeneratorStatic && fContext != null && fContext.getContextUser() != null)
        ((GeneratorStatic) fGen).setDestUser(fContext.getContextUser().getAccount());
      // A generator error does not stop the close. It becomes an error trace, and the exception is
      // removed from the log.
      try {
        fGen.generate(fContext);
      } catch (Exception e) {
        fGen.addTrace(LogMgr.getMessage(e).readAsTextFormat(true), ILogMsg.LogType.Error);
        LogMgr.removeException(e);
      }
      // Close errors are published, not thrown, and the callback is still told.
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
