/*
 * Keeps, for each account key, one string array of responsibility codes on a node. The static
 * helper works out a new code list from an old one plus additions and removals. As with the other
 * extensions, the struct WspOdbTypes.RESPS builds instances from stored data or from a Java
 * object.
 */
package eu.velvevo.wspodb.struct.lib.resp;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueArrayString;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The responsibilities extension of a node: by account, the codes of the user's responsibilities there. */
public class ValueResps extends ValueDictionary<ValueArrayString> {

  public ValueResps(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  protected ValueResps(StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pPosition, pLen, pOwner);
  }

  /** pResps (may be null) with pToAdd added (once each) and pToRemove removed, in their order. */
  public static List<String> updateRespList(String[] pResps, String[] pToAdd, String[] pToRemove) {
    // Copying into a fresh ArrayList makes the result growable and leaves pResps untouched. A null
    // pResps starts an empty list, and a null pToAdd or pToRemove is skipped. For example, pResps
    // [a,b], pToAdd [b,c] and pToRemove [a] give [a,b,c] after adding, then [b,c].
    List<String> vResult = new ArrayList<>(pResps != null ? Arrays.asList(pResps) : List.of());
    // Only codes from pToAdd are checked against the list. Duplicates already present in pResps
    // are kept.
    if (pToAdd != null) for (String vResp : pToAdd) if (!vResult.contains(vResp)) vResult.add(vResp);
    // removeAll drops every occurrence. Because it runs after the additions, a code that is in
    // both pToAdd and pToRemove ends up absent.
    if (pToRemove != null) vResult.removeAll(Arrays.asList(pToRemove));
    return vResult;
  }

  @Override
  public StructResps getStruct() {
    return WspOdbTypes.RESPS;
  }

  /** Struct of {@link ValueResps}. */
  public static class StructResps extends StructAbstract<ValueResps> {

    public StructResps(ExtendedStructId pId) {
      super(pId, -6, "resps");
    }

    @Override
    public ValueResps readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
      return new ValueResps(pReader, pReader.getPosition(), pLen, pOwner);
    }

    @Override
    public ValueResps toValue(Object pPojo, IValueOwnerAware pOwner) {
      ValueResps vValue = new ValueResps(pOwner);
      // Only another ValueResps is copied, as a duplicate. Anything else gives an empty value.
      if (pPojo instanceof ValueResps) vValue.copyFrom((ValueResps) pPojo, IValue.CopyObjective.forDuplicate);
      return vValue;
    }
  }
}
