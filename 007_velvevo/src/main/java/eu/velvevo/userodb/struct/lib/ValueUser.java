/*
 * Holds a user record: names, authentication method, password digest and dates, creation date, a
 * password history list and a super-admin flag. Inherited helpers handle the account, nick names,
 * flags, disabled date, touch stamp, groups and roles, email and extendable data. Setters mark the
 * value dirty. writeValue and initFromStream share one field order under version 7. initFromStream
 * reads older versions by skipping the fields they lacked, which leaves those fields at their
 * current values.
 */
package eu.velvevo.userodb.struct.lib;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.userodb.config.UserOdbTypes;

public class ValueUser extends ValueUserGroupAbstract<ValueUser> {

  /**
   * Compared on read against 2 through 7; each threshold gates the fields added at that version,
   * marked beside the field declarations.
   */
  protected static final byte VERS_SER_CURRENT = 7;

  // 0*
  protected String fLastName = "";
  protected String fFirstName = "";
  /**
   * Defaults to an empty string, so a stream older than version 3 leaves it empty rather than
   * null.
   */
  protected String fAuthMethod = "";
  protected byte[] fDigestPwd;
  /**
   * Read only from version 4 on; earlier streams leave it at 0 on a freshly built value.
   */
  protected long fPwdDt;
  protected long fPwdEndDt; // v5
  protected long fCreationDt; // v2
  protected boolean fSuperAdmin = false;
  protected ValueList<ValuePwdHisto> fPwdHistos; // v5

  public ValueUser() {
  }

  /**
   * Constructeur avec compte et propriétaire.
   */
  public ValueUser(String pAccount, IValueOwnerAware pOwner) {
    super(pAccount, pOwner);
    // Only this constructor stamps the creation date; the no-argument one leaves it 0 until
    // initFromStream or setCreationDt sets it.
    fCreationDt = System.currentTimeMillis();
  }



  // Implémentation de IValue

  @Override
  public IStruct<ValueUser> getStruct() {
    return UserOdbTypes.USER;
  }

  public String getFirstName() {
    return fFirstName;
  }

  public String getLastName() {
    return fLastName;
  }

  public boolean isSuperAdmin() {
    return fSuperAdmin;
  }

  public String getAuthMethod() {
    return fAuthMethod;
  }

  public byte[] getDigestPwd() {
    return fDigestPwd;
  }

  public long getPwdDt() {
    return fPwdDt;
  }

  public long getPwdEndDt() {
    return fPwdEndDt;
  }

  public long getCreationDt() {
    return fCreationDt;
  }

  public ValueList<ValuePwdHisto> getPwdHistos() {
    return fPwdHistos;
  }

  // Informations

  public void setFirstName(String pFirstName) {
    fFirstName = pFirstName;
    setDirty();
  }

  public void setLastName(String pLastName) {
    fLastName = pLastName;
    setDirty();
  }

  public void setSuperAdmin(boolean pSuperAdmin) {
    fSuperAdmin = pSuperAdmin;
    setDirty();
  }

  public void setDigestPwd(byte[] pDigestPassword) {
    fDigestPwd = pDigestPassword;
    setDirty();
  }

  public void setPwdDt(long pPwdDt) {
    fPwdDt = pPwdDt;
    setDirty();
  }

  public void setPwdEndDt(long pPwdEndDt) {
    fPwdEndDt = pPwdEndDt;
    setDirty();
  }

  public void setAuthMethod(String pAuthMethod) {
    fAuthMethod = pAuthMethod;
    setDirty();
  }

  public void setCreationDt(long pCreationDt) {
    fCreationDt = pCreationDt;
    setDirty();
  }

  public void setPwdHistos(ValueList<ValuePwdHisto> pPwdHistos) {
    // Passing the list instance already held changes nothing and does not mark the value dirty.
    if(fPwdHistos != pPwdHistos) {
      fPwdHistos = pPwdHistos;
      setDirty();
    }
  }


  // Ecriture, lecture et transfert dans le cache

  @Override
  public <RET extends IValue<ValueUser>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // Names, auth method, digest, password dates, creation date, history and super-admin flag
    // are copied.
    super.copyFrom(pFromValue, pObjective);
    ValueUser vFrom = (ValueUser) pFromValue;
    fLastName = vFrom.fLastName;
    fFirstName = vFrom.fFirstName;
    fAuthMethod = vFrom.fAuthMethod;
    fDigestPwd = vFrom.fDigestPwd;
    fPwdDt = vFrom.fPwdDt;
    fPwdEndDt = vFrom.fPwdEndDt;
    fCreationDt = vFrom.fCreationDt;
    // The history list goes through copy(this, pObjective) instead of being shared, and a null
    // list stays null; the digest array, by contrast, is assigned by reference.
    fPwdHistos = vFrom.fPwdHistos != null ? (ValueList<ValuePwdHisto>) vFrom.fPwdHistos.copy(this, pObjective) : null;
    fSuperAdmin = vFrom.fSuperAdmin;
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 16383);
    pWriter.addAsByte(VERS_SER_CURRENT);
    // 0 : Base (Account, NickNames, Deleted / Disabled, TouchStamp, AuthMethod)
    pWriter.addAsString(fAccount);
    writeNickNames(pWriter);
    writeFlags(pWriter);
    writeDisabled(pWriter);
    writeTouchStamp(pWriter);
    pWriter.addAsString(fAuthMethod);
    // 1 : Pwd
    pWriter.addAsByteArray(fDigestPwd);
    pWriter.addAsLong(fPwdDt);
    // 2 : PwdEndDt, PwdHistos
    pWriter.addAsLongDynLength(fPwdEndDt);// v5
    pWriter.addAsValueOrNull(fPwdHistos);// v5
    // 3
    pWriter.addAsLong(fCreationDt); // v2
    // 4 : Divers
    pWriter.addAsBoolean(fSuperAdmin);
    // 5* : GroupsAndRoles
    writeGroupsAndRoles(pWriter);
    // 6* : FirstName, LastName
    pWriter.addAsString(fLastName);
    // Last name precedes first name in the stream, and initFromStream reads them in that order.
    pWriter.addAsString(fFirstName);
    // 7* : Email, Extendable
    writeEmail(pWriter);
    writeExtandable(pWriter);

    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // Version
    byte vVers = pReader.getAsByte();

    // The push and pop bracket the nested reads, such as the history list and groups and roles,
    // with this user as owner, so they must stay paired.
    pReader.pushOwner(this);
    // 0 : Base
    fAccount = pReader.getAsString();
    // Version 4 example: account, deleted marker, touch stamp, auth method, digest, password date,
    // creation date, super-admin flag, then the rest. Nick names, the disabled date, the password
    // end date and the history are all absent.
    if(vVers >= 6) {
      readNickNames(pReader);
    }
    if(vVers >= 7) {
      readFlags(pReader);
    } else {
      readDeleted(pReader);
    }
    if(vVers >= 5) {
      readDisabledEndDt(pReader);
    }
    readTouchStamp(pReader);
    if(vVers >= 3) {
      fAuthMethod = pReader.getAsString();
    }
    // 1
    fDigestPwd = pReader.getAsByteArray();
    if(vVers >= 4) {
      fPwdDt = pReader.getAsLong();
    }
    if(vVers >= 5) {
      fPwdEndDt = pReader.getAsLongDynLength(); // v5
      // Unchecked cast: the stream must hold a list of password history values or null here.
      fPwdHistos = (ValueList<ValuePwdHisto>) pReader.getAsValueOrNull(); // v5
    }
    // A version 1 stream has no creation date, so the field keeps its prior value, which is 0 for
    // a value from the no-argument constructor.
    if(vVers >= 2) {
      fCreationDt = pReader.getAsLong();
    }
    // 4
    fSuperAdmin = pReader.getAsBoolean();
    // 5
    readGroupsAndRoles(pReader);
    // 6
    fLastName = pReader.getAsString();
    fFirstName = pReader.getAsString();
    // 7
    readEmail(pReader);
    readExtandable(pReader);
    pReader.popOwner();
    // A value read from the database starts clean; any other stream leaves it marked dirty.
    fDirty = !pInitFromDb;
  }
}
