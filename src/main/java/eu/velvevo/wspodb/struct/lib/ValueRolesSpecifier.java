/*
 * Records each account's allowed and denied roles in one dictionary, keyed by "a:" or "d:"
 * followed by the account, so that both kinds for an account sit side by side. The setters remove
 * the key when they are given no roles. saveRolesSpecif writes the holding record through its
 * database once changes are pending.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueArrayString;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;

import java.util.LinkedHashSet;
import java.util.Set;

/** The roles specified on a node, by user: allowed roles under "a:account", denied ones under "d:account". */
public class ValueRolesSpecifier extends ValueDictionary<ValueArrayString> {

  public ValueRolesSpecifier(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  protected ValueRolesSpecifier(StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pPosition, pLen, pOwner);
  }

  /** The accounts with roles allowed or denied. */
  public Set<String> getDeclaredUsers() {
    // The LinkedHashSet drops the repeat when an account has both allowed and denied roles, and
    // keeps first-seen order. Example: keys "a:bob", "d:bob" and "a:ann" give [bob, ann].
    Set<String> vResult = new LinkedHashSet<>();
    // substring(2) strips the two-character prefix, so every key must start with "a:" or "d:".
    for (String vKey : keySet()) vResult.add(vKey.substring(2));
    return vResult;
  }

  public String[] getAllowedRoles(String pAccount) {
    return roles("a:" + pAccount);
  }

  public String[] getDeniedRoles(String pAccount) {
    return roles("d:" + pAccount);
  }

  /** pRoles null or empty: none. */
  public void setAllowedRoles(String pAccount, String[] pRoles) {
    setRoles("a:" + pAccount, pRoles);
  }

  public void setDeniedRoles(String pAccount, String[] pRoles) {
    setRoles("d:" + pAccount, pRoles);
  }

  protected String[] roles(String pKey) {
    ValueArrayString vRoles = get(pKey);
    // Null when the account has no entry of that kind.
    return vRoles != null ? vRoles.getPojo() : null;
  }

  protected void setRoles(String pKey, String[] pRoles) {
    // Removing the key instead of storing an empty array means an account drops out of
    // getDeclaredUsers once both of its kinds are gone.
    if (pRoles == null || pRoles.length == 0) remove(pKey);
    else put(pKey, new ValueArrayString(pRoles));
  }

  /** Saves the record holding the specifier. */
  public void saveRolesSpecif() {
    IRecordStruct<?> vRecord = getMainRecord();
    IDatabase vDb = getDb();
    // Nothing is saved when the value has no record or no database, or when the record has no
    // pending change.
    if (vRecord != null && vDb != null && vRecord.isDirty()) vDb.save(vRecord);
  }

  @Override
  public StructRolesSpecifier getStruct() {
    return WspOdbTypes.ROLES_SPECIFIER;
  }

  /** Struct of {@link ValueRolesSpecifier}. */
  public static class StructRolesSpecifier extends StructAbstract<ValueRolesSpecifier> {

    public StructRolesSpecifier(ExtendedStructId pId) {
      super(pId, -6, "rolesSpecifier");
    }

    @Override
    public ValueRolesSpecifier readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
      return new ValueRolesSpecifier(pReader, pReader.getPosition(), pLen, pOwner);
    }

    @Override
    public ValueRolesSpecifier toValue(Object pPojo, IValueOwnerAware pOwner) {
      ValueRolesSpecifier vValue = new ValueRolesSpecifier(pOwner);
      // Any pojo that is not a ValueRolesSpecifier, including null, gives an empty specifier.
      if (pPojo instanceof ValueRolesSpecifier) vValue.copyFrom((ValueRolesSpecifier) pPojo, IValue.CopyObjective.forDuplicate);
      return vValue;
    }
  }
}
