/*
 * Represents one immutable password-history entry: a password digest and its date. The entry is
 * serialised as a version byte, the digest bytes and the date as a long. For JSON, the digest is
 * passed through PasswordHasher.exportHashPassword. Fields are set only by the constructor or
 * initFromStream; initFromPojo throws instead of updating.
 */
package eu.velvevo.userodb.struct.lib;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.PasswordHasher;
import eu.velvevo.commons.user.UserAbstract;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;
import eu.velvevo.userodb.config.UserOdbTypes;

public class ValuePwdHisto extends ValueImmutableAbstract<ValuePwdHisto> implements IValueInitable, UserAbstract.IPwdHisto, IJsonisable {

  /**
   * Written on each write but skipped on read, so the reader assumes the version 0 layout.
   */
  protected static final byte VERS_SER = 0;

  protected byte[] fDigestPwd;
  protected long fPwdDt;

  public ValuePwdHisto() {
  }

  /**
   * pEndPwd becomes fPwdDt, the date that getPwdDt returns and writeJson emits under PROP_pwdDt.
   */
  public ValuePwdHisto(byte[] pDigestPwd, long pEndPwd) {
    fDigestPwd = pDigestPwd;
    fPwdDt = pEndPwd;
  }

  @Override
  public IStruct getStruct() {
    return UserOdbTypes.PWDHISTO;
  }

  @Override
  public byte[] getDigestPwd() {
    return fDigestPwd;
  }

  @Override
  public long getPwdDt() {
    return fPwdDt;
  }


  // Lecture/Ecriture, Transfert, Init

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Imutable
    throw new ScException("Imutable value can not be updated.");
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // The version byte is passed over without a check; the fields then follow in the order
    // writeValue uses.
    pReader.skipByte(); // VERS_SER
    fDigestPwd = pReader.getAsByteArray();
    fPwdDt = pReader.getAsLong();
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 0);
    pWriter.addAsByte(VERS_SER);
    pWriter.addAsByteArray(fDigestPwd);
    pWriter.addAsLong(fPwdDt);
    pWriter.endValue(getStruct());
  }

  // Serialisation Json

  @Override
  public void writeJson(IJsonSerializer pJson) {
    // Produces an object with two keys: the exported digest string and the date as a number.
    pJson.startObject();
    pJson.key(UserAbstract.PROP_digestPwd).valString(PasswordHasher.exportHashPassword(fDigestPwd));
    pJson.key(IUser.PROP_pwdDt).valNumber(fPwdDt);
    pJson.endObject();
  }
}
