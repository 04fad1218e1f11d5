package eu.velvevo.wspodb.struct.lib.act;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.act.IAct;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueArrayString;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueAct;

/**
 * The task extension of a node: title (ti), stage (sg), deadline (dl), completion date (cd) and
 * author (cb), scheduled date (sd) and flag (sc), links to the involved users (us, responsibilities
 * as properties), to the touched contents (co) and to the workspace owning it (ws). Its sorting
 * date is the completion date of a completed task, else its deadline.
 */
public class ValueTask extends ValueDictionary<IValue<?>> implements IValueAct {

  /**
   * Stage and sorting date as last read from the database or persisted. The sorting date stays -1
   * and the stage null until readFromStream or onPersist sets them.
   */
  protected IAct.ActStage fActStageOriginal;
  protected long fActSortingDtOriginal = -1;

  public ValueTask(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  protected ValueTask(StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pPosition, pLen, pOwner);
  }

  @Override
  public StructTask getStruct() {
    return WspOdbTypes.TASK;
  }

  /**
   * -1 when the key is absent. A stored value that is not a Number throws ClassCastException.
   */
  protected long lng(String pKey) {
    IValue<?> vValue = get(pKey);
    return vValue != null ? ((Number) vValue.getPojo()).longValue() : -1;
  }

  protected String str(String pKey) {
    IValue<?> vValue = get(pKey);
    return vValue != null ? (String) vValue.getPojo() : null;
  }

  /**
   * A null removes the key, so an unset field reads back as -1 from lng or null from str.
   */
  protected void set(String pKey, Object pValue) {
    if (pValue == null) remove(pKey);
    else putPojo(pKey, pValue);
  }

  public String getActTitle() {
    return str("ti");
  }

  public void setActTitle(String pTitle) {
    set("ti", pTitle);
  }

  @Override
  public IAct.ActStage getActStage() {
    // The stage is stored by enum name. An unknown name throws IllegalArgumentException from
    // valueOf.
    String vStage = str("sg");
    return vStage != null ? IAct.ActStage.valueOf(vStage) : null;
  }

  public void setActStage(IAct.ActStage pStage) {
    set("sg", pStage != null ? pStage.name() : null);
  }

  @Override
  public long getActSortingDt() {
    // For a completed task with cd 1000 and dl 2000 this gives 1000; for any other stage it gives
    // 2000. It is -1 when the chosen key is absent.
    return getActStage() == IAct.ActStage.completed ? getCompletedDt() : getDeadline();
  }

  @Override
  public IAct.ActStage getActStageOriginal() {
    // Makes sure the value has been read, so readFromStream has had the chance to fill the
    // originals.
    unmarshall();
    return fActStageOriginal;
  }

  @Override
  public long getActSortingDtOriginal() {
    unmarshall();
    return fActSortingDtOriginal;
  }

  public long getDeadline() {
    return lng("dl");
  }

  /**
   * A negative date removes dl, which then reads as -1.
   */
  public void setDeadline(long pDt) {
    set("dl", pDt >= 0 ? Long.valueOf(pDt) : null);
  }

  public long getCompletedDt() {
    return lng("cd");
  }

  public void setCompletedDt(long pDt) {
    set("cd", pDt >= 0 ? Long.valueOf(pDt) : null);
  }

  public String getCompletedBy() {
    return str("cb");
  }

  public void setCompletedBy(String pBy) {
    set("cb", pBy);
  }

  /** The scheduled date, null when none. */
  public ValueLong getScheduledDt() {
    return (ValueLong) get("sd");
  }

  public boolean isScheduled() {
    IValue<?> vValue = get("sc");
    return vValue != null && Boolean.TRUE.equals(vValue.getPojo());
  }

  /**
   * sd is removed when pDt is negative. sc is always written and is true only when a date is set
   * and pPutInScheduler is true.
   */
  public void setScheduled(long pDt, boolean pPutInScheduler) {
    set("sd", pDt >= 0 ? Long.valueOf(pDt) : null);
    set("sc", Boolean.valueOf(pPutInScheduler && pDt >= 0));
  }

  @SuppressWarnings("unchecked")
  protected <L> ValueList<L> getOrCreateList(String pKey) {
    // The list is created and put into the dictionary only when absent, so even a read adds an
    // empty list.
    ValueList<L> vList = (ValueList<L>) (IValue<?>) get(pKey);
    if (vList == null) {
      vList = new ValueList<>(this);
      put(pKey, vList);
    }
    return vList;
  }

  /** The links to the involved users (linked: the user's record, ref id: the account, properties: the responsibilities). */
  public ValueList<ValueLinkAct<ValueArrayString, ?>> getOrCreateUsers() {
    return getOrCreateList("us");
  }

  /** The links to the touched contents (ref id: the scId of the content). */
  public ValueList<ValueLinkAct<?, ?>> getOrCreateContents() {
    return getOrCreateList("co");
  }

  /** The link to the root of the workspace owning the task, null when none. */
  public ValueLinkActWsp<?, ?> getWspOwner() {
    return (ValueLinkActWsp<?, ?>) get("ws");
  }

  public void setWspOwner(ORID pWspRid) {
    // The link is created once; later calls only retarget it.
    ValueLinkActWsp<?, ?> vLink = getWspOwner();
    if (vLink == null) {
      vLink = WspOdbTypes.LINK_TASK_WSP.toValue(null, this);
      put("ws", vLink);
    }
    vLink.setLinkedId(pWspRid);
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    super.readFromStream(pReader, pLen, pInitFromDb);
    // Only a read from the database sets the originals. Values built otherwise keep -1 and null.
    if (pInitFromDb) {
      fActStageOriginal = getActStage();
      fActSortingDtOriginal = getActSortingDt();
    }
  }

  /** The links are persisted with the stage and date they had, then these become the original ones. */
  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    super.onPersist(pStep, pRecord, pRemovedValue);
    // Only done for an unmarshalled value; otherwise the originals are left as they are.
    if (isUnmarshalled()) {
      fActStageOriginal = getActStage();
      fActSortingDtOriginal = getActSortingDt();
    }
  }

  /** Struct of {@link ValueTask}. */
  public static class StructTask extends StructAbstract<ValueTask> {

    public StructTask(ExtendedStructId pId) {
      super(pId, -6, "task");
    }

    @Override
    public ValueTask readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
      return new ValueTask(pReader, pReader.getPosition(), pLen, pOwner);
    }

    @Override
    public ValueTask toValue(Object pPojo, IValueOwnerAware pOwner) {
      ValueTask vValue = new ValueTask(pOwner);
      // A ValueTask pojo is copied as a duplicate; any other pojo gives an empty task.
      if (pPojo instanceof ValueTask) vValue.copyFrom((ValueTask) pPojo, IValue.CopyObjective.forDuplicate);
      return vValue;
    }
  }
}
