package com.velvevo.src.feature.fields;

import eu.velvevo.commons.util.collector.DatasCollector;
import eu.velvevo.commons.util.collector.DatasCollectorSingle;
import eu.velvevo.commons.util.collector.IDatasCollector;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the collectors of the fields asked for in a string: names separated by '*', each one the
 * key of a field or the name of a group of fields ("basis": the fields every node has, see
 * {@link SrcFeatureFields}). Other groups are declared by {@link #addFieldsGroup(String, String...)}.
 */
public class FieldsCollectorBuilder {

  /** The fields every node has. */
  public static final String GROUP_BASIS = "basis";

  /**
   * Concurrent, because groups may be declared while other threads build collectors. Each array is
   * filled before it is put and is not changed afterwards.
   */
  protected static final Map<String, String[]> sGroups = new ConcurrentHashMap<>();

  static {
    addFieldsGroup(GROUP_BASIS, SrcFeatureFields.DATAKEY_URI, SrcFeatureFields.DATAKEY_NAME, SrcFeatureFields.DATAKEY_STATUS, SrcFeatureFields.DATAKEY_SIZE,
        SrcFeatureFields.DATAKEY_LASTMODIF, SrcFeatureFields.DATAKEY_CONTENTTYPE, SrcFeatureFields.DATAKEY_ID);
  }

  /**
   * Declares (or replaces) the group of fields pGroup.
   */
  public static void addFieldsGroup(String pGroup, String... pDataKeys) {
    // Keys are interned because SrcFeatureFields.fillFields compares them with == against its
    // DATAKEY_ constants.
    String[] vKeys = new String[pDataKeys.length];
    for (int i = 0; i < vKeys.length; i++)
      vKeys[i] = pDataKeys[i].intern();
    sGroups.put(pGroup, vKeys);
  }

  /**
   * A collector of the fields pFieldKeys asks for (each one once, in the order asked); no field
   * when pFieldKeys is null or empty.
   */
  public static IDatasCollector newFieldsCollector(String pFieldKeys) {
    Set<String> vKeys = new LinkedHashSet<>();
    if (pFieldKeys != null) {
      // "basis*srcTreeDt" gives the seven basis keys and then srcTreeDt. A key asked twice,
      // directly or through a group, is kept once, where it first appeared.
      for (String vName : pFieldKeys.split("\\*")) {
        vName = vName.trim();
        if (vName.isEmpty()) continue;
        // A group name wins over a field key spelled the same.
        String[] vGroup = sGroups.get(vName);
        if (vGroup != null) {
          for (String vKey : vGroup)
            vKeys.add(vKey);
        } else {
          vKeys.add(vName.intern());
        }
      }
    }
    // One key gets the single-field collector. Zero keys, from null, "" or only separators, still
    // get a DatasCollector, with an empty array.
    if (vKeys.size() == 1) return new DatasCollectorSingle(vKeys.iterator().next());
    return new DatasCollector(vKeys.toArray(new String[vKeys.size()]));
  }
}
