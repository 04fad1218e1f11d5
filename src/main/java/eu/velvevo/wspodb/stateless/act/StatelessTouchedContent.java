package eu.velvevo.wspodb.stateless.act;

import com.velvevo.src.act.IActTouchedContent;

import eu.velvevo.wspodb.struct.lib.act.ValueLinkAct;

/** A content touched by a task: its link from the task (ref id: the scId of the content). */
public class StatelessTouchedContent implements IActTouchedContent {

  protected final ValueLinkAct<?, ?> fValueLinkAct;

  public StatelessTouchedContent(ValueLinkAct<?, ?> pValueLinkAct) {
    // This keeps a reference to the link of the task; nothing is copied.
    fValueLinkAct = pValueLinkAct;
  }
}
