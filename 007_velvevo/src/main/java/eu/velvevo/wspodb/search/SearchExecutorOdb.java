/*
 * Turns search expressions into executable ones for this store: makeExecutableExp picks a handler
 * by the expression's exact class and hands it the expression and the make context. This executor
 * never coalesces with other executors and is not optimized for logical expressions.
 */
package eu.velvevo.wspodb.search;

import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.exp.Responsibilities;
import com.velvevo.src.search.exp.act.TasksAll;
import com.velvevo.src.search.exp.act.TasksByUsers;

import eu.velvevo.wspodb.search.execexp.ResponsibilitiesExecExp;
import eu.velvevo.wspodb.search.execexp.TasksAllExecExp;
import eu.velvevo.wspodb.search.execexp.TasksByUsersExecExp;

public class SearchExecutorOdb implements ISearchExecutor {

  public final static SearchExecutorOdb SINGLETON = new SearchExecutorOdb();

  @Override
  public boolean isCoalescable(ISearchExecutor pOtherExecutor, ISearchExp pMergableExp, IMakeExecutableExpContext pMakeContext) {
    return false;
  }

  @Override
  public boolean isOptimizedForLogicalExp() {
    return false;
  }

  @Override
  public ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext) {
    // The class comparison is exact, so a subclass of a supported expression falls through to null
    // rather than reusing its parent's handler.
    Class<?> vClass = pExp.getClass();
    if (vClass == Responsibilities.class) return new ResponsibilitiesExecExp(this).init((Responsibilities) pExp, pMakeContext);
    if (vClass == TasksAll.class) return new TasksAllExecExp(this).init((TasksAll) pExp, pMakeContext);
    if (vClass == TasksByUsers.class) return new TasksByUsersExecExp(this).init((TasksByUsers) pExp, pMakeContext);
    return null;
  }

}
