package com.velvevo.src.search;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/** Runs the searches on a tree of nodes (the executors of a tree are listed by SrcFeatureSearch). */
public interface ISearchExecutor {

  ISrcAspectDef<ISearchExecutor> TYPE = new SrcAspectDef<>("searchExecutor", false);
}
