package eu.velvevo.orient.utils;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;

import java.util.ArrayList;

/**
 * Visitor made of several visitors, each told of each value. A value's children are skipped only
 * when all visitors skip them; the visit stops when a visitor stops it.
 */
public class ValueVisitorList extends ArrayList<IValueVisitor> implements IValueVisitor {

  private static final long serialVersionUID = 1L;

  @Override
  public Result visitValue(IValue<?> pValue) {
    // An empty list visits children. Otherwise children are skipped unless a visitor asks for
    // gotoNext.
    Result vResult = isEmpty() ? Result.gotoNext : Result.skipChildren;
    for(IValueVisitor vVisitor : this) {
      Result vSub = vVisitor.visitValue(pValue);
      // Visitors after the one that stops are not told of this value.
      if(vSub == Result.stopVisiting) return Result.stopVisiting;
      if(vSub == Result.gotoNext) vResult = Result.gotoNext;
    }
    return vResult;
  }
}
