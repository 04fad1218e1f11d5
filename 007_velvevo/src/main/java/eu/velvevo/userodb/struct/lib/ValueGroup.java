/*
 * Holds a group record: a name plus the account, nick names, flags, disabled date, touch stamp,
 * groups and roles, email and extendable data handled by inherited helpers. writeValue emits a
 * fixed field sequence tagged with version 4. initFromStream reads the same sequence back,
 * skipping or substituting fields that older versions lacked, so the two methods must keep one
 * order.
 */
package eu.velvevo.userodb.struct.lib;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.userodb.config.UserOdbTypes;

public class ValueGroup extends ValueUserGroupAbstract<ValueGroup> {

  /**
   * initFromStream compares the stored byte against 2, 3 and 4 to decide which base fields are
   * present.
   */
  protected static final byte VERS_SER_GROUP = 4;

  // 0*
  protected String fName = null;

  public ValueGroup() {
  }

  /**
   * Constructeur avec compte et propriétaire.
   */
  public ValueGroup(String pAccount, IValueOwnerAware pOwner) {
    super(pAccount, pOwner);
  }

  // Implémentation de IValue

  @Override
  public IStruct<ValueGroup> getStruct() {
    return UserOdbTypes.GROUP;
  }

  // Informations

  public String getName() {
    return fName;
  }

  public void setName(String pName) {
    fName = pName;
    setDirty();
  }

  // Ecriture, lecture et transfert dans le cache

  @Override
  public <RET extends IValue<ValueGroup>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    // The source must be a ValueGroup, or the cast throws ClassCastException.
    fName = ((ValueGroup) pFromValue).fName;
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 16383);
    pWriter.addAsByte(VERS_SER_GROUP); // version actuelle
    // 0 : Base (Account, NickNames, Delete / Disabled, TouchStamp)
    pWriter.addAsString(fAccount);
    writeNickNames(pWriter);
    writeFlags(pWriter);
    writeDisabled(pWriter);
    writeTouchStamp(pWriter);
    // 1 : Name
    pWriter.addAsString(fName);
    // 2* : GroupsAndRoles
    writeGroupsAndRoles(pWriter);
    // 3* : Email, Extendable
    writeEmail(pWriter);
    writeExtandable(pWriter);

    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // Version
    byte vVers = pReader.getAsByte();

    // pushOwner and popOwner bracket the reads of nested fields with this group as owner, so they
    // must stay paired.
    pReader.pushOwner(this);
    // 0 : Base
    fAccount = pReader.getAsString();
    // For a version 2 stream this reads account, deleted marker, disabled end date and touch
    // stamp, with no nick names; version 1 also lacks the disabled date.
    if(vVers >= 3) {
      readNickNames(pReader);
    }
    if(vVers >= 4) {
      readFlags(pReader);
    } else {
      // Before version 4 the stream held a deleted marker where the flags block now sits.
      readDeleted(pReader);
    }
    if(vVers >= 2) {
      readDisabledEndDt(pReader);
    }
    readTouchStamp(pReader);
    // 1 : Name
    fName = pReader.getAsString();
    // 2* : GroupsAndRoles
    readGroupsAndRoles(pReader);
    // 3* : Email, Extendable
    readEmail(pReader);
    readExtandable(pReader);
    pReader.popOwner();
    // A value read from the database starts clean; one built from any other stream starts marked
    // dirty.
    fDirty = !pInitFromDb;
  }

}
