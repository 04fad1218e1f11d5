package eu.velvevo.wspodb.struct.lib.act;

import com.velvevo.src.act.IAct;

/** Adapter of a link from an act: the stage and sorting date under which its reverse link is kept. */
public interface ILinkActAdapter {

  /**
   * A null stage makes ValueRevLinksAct file the link as forthcoming.
   */
  IAct.ActStage getActStage();

  long getActSortingDt();
}
