package eu.velvevo.wspodb.struct.lib.drv;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.wspodb.struct.lib.ValueSrcContent;

/** A node derived from another one: also the account of the user who made the derivation (drvBy). */
public class ValueDrvSrcContent extends ValueSrcContent {

  public ValueDrvSrcContent(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  public String getDrvDoneBy() {
    // null when no derivation author is stored.
    IValue<?> vBy = get("drvBy");
    return vBy != null ? (String) vBy.getPojo() : null;
  }

  public void setDrvDoneBy(String pAccount) {
    // Unlike ValueTask.set, a null is handed to putPojo rather than removing the key.
    putPojo("drvBy", pAccount);
  }
}
