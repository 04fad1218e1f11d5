package eu.velvevo.userodb.struct.lib;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkProps;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.orient.struct.lib.synch.ValueStamp;
import eu.velvevo.userodb.config.UserOdbTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What users ({@link ValueUser}) and groups ({@link ValueGroup}) of the users database share: the
 * account, the nick names, the flags (deleted, hidden, read-only), the date until which the account
 * is disabled, the touch stamp (changed with each update, for the synchronisation), the groups it
 * belongs to (links {@link UserOdbTypes#LINK_USER_ISMEMBER} to the group records, recorded in
 * their reverse links {@link UserOdbTypes#REVLINKS_USER_ISMEMBER}), the granted and refused roles,
 * the email and a dictionary of other properties.
 * <p>
 * The subclasses write and read these parts in their own order through the write* and read*
 * methods, within their own versioned layout.
 * </p>
 */
public abstract class ValueUserGroupAbstract<T extends ValueUserGroupAbstract<T>> extends ValueUpdatableAbstract<T> implements IValueInitable, IValueUser {

  /**
   * Bits of fFlags that can be combined: deleted and hidden gives 3.
   */
  public static final int FLAG_DELETED = 1;
  public static final int FLAG_HIDDEN = 2;
  public static final int FLAG_READONLY = 4;

  protected String fAccount;
  protected List<String> fNickNames = Collections.emptyList();
  protected int fFlags;
  /** Date (ms) until which the account is disabled, 0 when it is not, Long.MAX_VALUE for ever. */
  protected long fDisabledEndDt;
  protected ValueStamp fTouchStamp;
  /** Links to the groups, null when there is none. */
  protected ValueList<ValueLinkProps<ValueString>> fGroups;
  protected List<String> fGrantedRoles = Collections.emptyList();
  protected List<String> fRefusedRoles = Collections.emptyList();
  protected String fEmail = "";
  /** Other properties, null when there is none. */
  protected ValueDictionary<IValue<?>> fExtendable;

  protected ValueUserGroupAbstract() {
  }

  protected ValueUserGroupAbstract(String pAccount, IValueOwnerAware pOwner) {
    super(pOwner);
    fAccount = pAccount;
  }

  @Override
  public T getPojo() {
    return (T) this;
  }

  // Account

  @Override
  public String getAccount() {
    return fAccount;
  }

  /**
   * Gives the value a new account; the links to its groups and from its members are kept (they
   * are between records).
   */
  public void renameAccount(String pNewAccount) {
    fAccount = pNewAccount;
    setDirty();
  }

  public List<String> getNickNames() {
    return fNickNames;
  }

  public void setNickNames(List<String> pNickNames) {
    // A copy is stored, made unmodifiable, and null becomes the empty list, so the getter never
    // returns null.
    fNickNames = pNickNames != null ? Collections.unmodifiableList(new ArrayList<>(pNickNames)) : Collections.<String> emptyList();
    setDirty();
  }

  // Flags

  public boolean isFlag(int pFlag) {
    return (fFlags & pFlag) != 0;
  }

  public void setFlag(int pFlag, boolean pValue) {
    // Only the given bits change: flags 3 with setFlag(2, false) gives 1; the value is marked
    // dirty only if the bits actually change.
    int vFlags = pValue ? fFlags | pFlag : fFlags & ~pFlag;
    if(vFlags != fFlags) {
      fFlags = vFlags;
      setDirty();
    }
  }

  public long getDisabledEndDt() {
    return fDisabledEndDt;
  }

  public void setDisabledEndDt(long pDisabledEndDt) {
    fDisabledEndDt = pDisabledEndDt;
    setDirty();
  }

  /**
   * @return true while the disabled end date is not passed.
   */
  public boolean isDisabled() {
    // 0 is never in the future, so it means not disabled; Long.MAX_VALUE stays disabled for ever.
    return fDisabledEndDt > System.currentTimeMillis();
  }

  // Touch stamp

  /**
   * @return the touch stamp, created if needed.
   */
  public ValueStamp getTouchStamp() {
    // Creating the stamp marks the value dirty, even though this is a getter.
    if(fTouchStamp == null) {
      fTouchStamp = new ValueStamp(this);
      setDirty();
    }
    return fTouchStamp;
  }

  // Groups and roles

  /**
   * @return the RIDs of the group records this account belongs to.
   */
  public List<ORID> getGroupIds() {
    if(fGroups == null) return Collections.emptyList();
    List<ORID> vResult = new ArrayList<>(fGroups.size());
    for(ValueLinkProps<ValueString> vLink : fGroups) {
      // Links without a linked id are left out.
      if(vLink.getLinkedId() != null) vResult.add(vLink.getLinkedId());
    }
    return vResult;
  }

  /**
   * Makes the account a member of exactly these groups: links to the other groups are removed,
   * links to new ones added.
   */
  public void setGroups(List<IRecordStruct<?>> pGroupRecords) {
    if(fGroups == null) {
      // With no list yet and no groups wanted, nothing is created and the value stays clean.
      if(pGroupRecords.isEmpty()) return;
      fGroups = new ValueList<>(this);
      setDirty();
    }
    List<ORID> vWanted = new ArrayList<>(pGroupRecords.size());
    for(IRecordStruct<?> vGroup : pGroupRecords) {
      vWanted.add(vGroup.getIdentity());
    }
    // Walks backwards so that removing by index never shifts an entry not yet checked.
    for(int i = fGroups.size() - 1; i >= 0; i--) {
      if(!vWanted.contains(fGroups.get(i).getLinkedId())) fGroups.remove(i);
    }
    // Taken after the removals, so only the groups not held yet are added.
    List<ORID> vHeld = getGroupIds();
    for(IRecordStruct<?> vGroup : pGroupRecords) {
      if(!vHeld.contains(vGroup.getIdentity())) fGroups.add(UserOdbTypes.LINK_USER_ISMEMBER.toValue(vGroup, fGroups));
    }
  }

  public List<String> getGrantedRoles() {
    return fGrantedRoles;
  }

  public void setGrantedRoles(List<String> pRoles) {
    fGrantedRoles = pRoles != null ? Collections.unmodifiableList(new ArrayList<>(pRoles)) : Collections.<String> emptyList();
    setDirty();
  }

  public List<String> getRefusedRoles() {
    return fRefusedRoles;
  }

  public void setRefusedRoles(List<String> pRoles) {
    fRefusedRoles = pRoles != null ? Collections.unmodifiableList(new ArrayList<>(pRoles)) : Collections.<String> emptyList();
    setDirty();
  }

  // Email, other properties

  public String getEmail() {
    return fEmail;
  }

  public void setEmail(String pEmail) {
    fEmail = pEmail != null ? pEmail : "";
    setDirty();
  }

  /**
   * @return the other properties, null if none.
   */
  public ValueDictionary<IValue<?>> getExtendable() {
    return fExtendable;
  }

  public ValueDictionary<IValue<?>> getOrCreateExtendable() {
    if(fExtendable == null) {
      fExtendable = new ValueDictionary<>(this);
      setDirty();
    }
    return fExtendable;
  }

  // Value

  @Override
  public <RET extends IValue<T>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueUserGroupAbstract<?> vFrom = (ValueUserGroupAbstract<?>) pFromValue;
    fAccount = vFrom.fAccount;
    // The string lists are shared; every assignment stores an unmodifiable list, so sharing them
    // is harmless. The sub-values below are copied with this value as their owner.
    fNickNames = vFrom.fNickNames;
    fFlags = vFrom.fFlags;
    fDisabledEndDt = vFrom.fDisabledEndDt;
    fTouchStamp = vFrom.fTouchStamp != null ? (ValueStamp) vFrom.fTouchStamp.copy(this, pObjective) : null;
    fGroups = vFrom.fGroups != null ? (ValueList<ValueLinkProps<ValueString>>) vFrom.fGroups.copy(this, pObjective) : null;
    fGrantedRoles = vFrom.fGrantedRoles;
    fRefusedRoles = vFrom.fRefusedRoles;
    fEmail = vFrom.fEmail;
    fExtendable = vFrom.fExtendable != null ? (ValueDictionary<IValue<?>>) vFrom.fExtendable.copy(this, pObjective) : null;
    setDirty();
    return (RET) this;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if(pPojo instanceof String) {
      fAccount = (String) pPojo;
    } else if(pPojo != null) {
      // Only an account string or null is accepted; null leaves the account unchanged.
      throw new ConversionException(pStruct, pPojo);
    }
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if(fTouchStamp != null) fTouchStamp.onPersist(pStep, pRecord, pRemovedValue);
    if(fGroups != null) fGroups.onPersist(pStep, pRecord, pRemovedValue);
    if(fExtendable != null) fExtendable.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if(fTouchStamp != null) fTouchStamp.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    if(fGroups != null) fGroups.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    if(fExtendable != null) fExtendable.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // The sub-values are visited only when the visitor asks to go on into this value; a stop from
    // any of them ends the visit at once.
    if(vResult == IValueVisitor.Result.gotoNext) {
      if(fTouchStamp != null && fTouchStamp.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(fGroups != null && fGroups.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(fExtendable != null && fExtendable.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  // Parts of the layout, written and read by the subclasses in their order. The reads run with
  // this value pushed as owner of the reader.

  protected void writeNickNames(IStructWriter pWriter) {
    writeStrings(pWriter, fNickNames);
  }

  protected void readNickNames(StructReader pReader) {
    fNickNames = readStrings(pReader);
  }

  protected void writeFlags(IStructWriter pWriter) {
    pWriter.addAsIntDynLength(fFlags);
  }

  protected void readFlags(StructReader pReader) {
    fFlags = pReader.getAsIntDynLength();
  }

  /**
   * Layout before the flags: the deleted marker alone.
   */
  protected void readDeleted(StructReader pReader) {
    // In this older layout only the deleted bit can be set; hidden and read-only read as cleared.
    fFlags = pReader.getAsBoolean() ? FLAG_DELETED : 0;
  }

  protected void writeDisabled(IStructWriter pWriter) {
    pWriter.addAsLongDynLength(fDisabledEndDt);
  }

  protected void readDisabledEndDt(StructReader pReader) {
    fDisabledEndDt = pReader.getAsLongDynLength();
  }

  protected void writeTouchStamp(IStructWriter pWriter) {
    pWriter.addAsValueOrNull(fTouchStamp);
  }

  protected void readTouchStamp(StructReader pReader) {
    fTouchStamp = pReader.getAsValueOrNull();
  }

  protected void writeGroupsAndRoles(IStructWriter pWriter) {
    // An empty list is written as null, so it is read back as null, which matches "null when there
    // is none".
    pWriter.addAsValueOrNull(fGroups != null && !fGroups.isEmpty() ? fGroups : null);
    writeStrings(pWriter, fGrantedRoles);
    writeStrings(pWriter, fRefusedRoles);
  }

  protected void readGroupsAndRoles(StructReader pReader) {
    fGroups = pReader.getAsValueOrNull();
    fGrantedRoles = readStrings(pReader);
    fRefusedRoles = readStrings(pReader);
  }

  protected void writeEmail(IStructWriter pWriter) {
    pWriter.addAsString(fEmail);
  }

  protected void readEmail(StructReader pReader) {
    fEmail = pReader.getAsString();
  }

  protected void writeExtandable(IStructWriter pWriter) {
    // As with the groups, an empty dictionary is written as null.
    pWriter.addAsValueOrNull(fExtendable != null && !fExtendable.isEmpty() ? fExtendable : null);
  }

  protected void readExtandable(StructReader pReader) {
    fExtendable = pReader.getAsValueOrNull();
  }

  protected static void writeStrings(IStructWriter pWriter, List<String> pStrings) {
    // Layout: the count, then each string; readStrings reads in the same order. A count of 0 is
    // read back as the shared empty list.
    pWriter.addAsIntDynLength(pStrings.size());
    for(String vString : pStrings) {
      pWriter.addAsString(vString);
    }
  }

  protected static List<String> readStrings(StructReader pReader) {
    int vCount = pReader.getAsIntDynLength();
    if(vCount == 0) return Collections.emptyList();
    List<String> vResult = new ArrayList<>(vCount);
    for(int i = 0; i < vCount; i++) {
      vResult.add(pReader.getAsString());
    }
    // Unmodifiable, like the lists stored by the setters, so that copyFrom can share them.
    return Collections.unmodifiableList(vResult);
  }

  @Override
  public String toString() {
    return getStruct() + ":" + fAccount;
  }
}
