package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.wsp.item.IItemProblem;

import java.util.Iterator;

/** A type of objects of a workspace, made of modules. */
public interface IObjectType {

  /** What a module loader may do on the type it loads into. */
  interface IObjectTypeInternal extends IObjectType {
    /**
     * In ItemType, any added problem turns the compile status to -1.
     */
    void addCompilProblem(IItemProblem pProblem);

    void putModule(IHModule pModule);
  }

  String getCode();

  IHWorkspace getWorkspace();

  /** null if no module has this code. */
  IHModule getModule(String pCode);

  /** The module pCode if it is a pSgn (any module for null), else null. */
  default IHModule getSgnModule(String pCode, Class<?> pSgn) {
    IHModule vModule = getModule(pCode);
    // null when the module exists but is not a pSgn, just as when it is missing.
    return vModule != null && (pSgn == null || pSgn.isInstance(vModule)) ? vModule : null;
  }

  /** 1: compiled without error, -1: with errors. */
  int getCompilStatus();

  Iterator<IItemProblem> getCompilProblems();
}
