/*
 * Holds one shared instance of each base struct as a public static constant, each built with its
 * fixed numeric id and, for some, a name. The class is abstract and has only static members, so
 * its static initialiser runs on first access to any constant or to init(), building all seventeen
 * structs in declaration order.
 */
package eu.velvevo.orient.recordstruct.types;

import eu.velvevo.orient.recordstruct.lib.base.StructBlob;
import eu.velvevo.orient.recordstruct.lib.base.StructList;
import eu.velvevo.orient.recordstruct.lib.base.StructListLong;
import eu.velvevo.orient.recordstruct.lib.base.StructListRID;
import eu.velvevo.orient.recordstruct.lib.base.StructListString;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableCollection;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableListRID;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableSortedMap;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.lib.map.StructDictionary;
import eu.velvevo.orient.recordstruct.lib.primitive.StructArrayString;
import eu.velvevo.orient.recordstruct.lib.primitive.StructBoolean;
import eu.velvevo.orient.recordstruct.lib.primitive.StructByte;
import eu.velvevo.orient.recordstruct.lib.primitive.StructLong;
import eu.velvevo.orient.recordstruct.lib.primitive.StructNull;
import eu.velvevo.orient.recordstruct.lib.primitive.StructRID;
import eu.velvevo.orient.recordstruct.lib.primitive.StructString;
import eu.velvevo.orient.recordstruct.link.StructLink;

/**
 * The base structs, with core ids 0 to 16 (TypesTree uses 64 to 73, 251 to 255 are the extended
 * ids). Ids are written with each value: they must never change.
 */
public abstract class TypesBase {

  /**
   * The ids run without gaps from 0 here to 16 for LINK, and each is used once, so a new base
   * struct takes the next free id.
   */
  public static final StructNull NULL = new StructNull(0);
  public static final StructBoolean BOOLEAN = new StructBoolean(1);
  public static final StructByte BYTE = new StructByte(2);
  public static final StructLong LONG = new StructLong(3);
  public static final StructString STRING = new StructString(4);
  public static final StructRID RID = new StructRID(5);
  public static final StructArrayString ARRAY_STRING = new StructArrayString(6);

  // Lists
  public static final StructList LIST = new StructList(7, "list");
  public static final StructListString LIST_STRING = new StructListString(8);
  /**
   * LIST_LONG and LIST_LONG_CACHED share the class StructListLong but are two distinct structs,
   * told apart by their ids (9 and 10) and names.
   */
  public static final StructListLong LIST_LONG = new StructListLong(9, "listLong");
  /** Long list used as keys by the trees. */
  public static final StructListLong LIST_LONG_CACHED = new StructListLong(10, "listLongCached");
  public static final StructListRID LIST_RID = new StructListRID(11, "listRid");

  public static final StructDictionary DICTIONARY = new StructDictionary(12);

  public static final StructBlob BLOB = new StructBlob(13);

  // Bigable collections
  public static final StructBigableCollection<ValueBigableListRID> BIGABLE_LIST_RID = new StructBigableCollection<>(14, ValueBigableListRID.class, "bigableListRid");
  /**
   * The raw class ValueBigableSortedMap.class stands for the wildcard type
   * ValueBigableSortedMap<?, ?>, since a class literal cannot carry type arguments.
   */
  public static final StructBigableCollection<ValueBigableSortedMap<?, ?>> BIGABLE_SORTEDMAP = new StructBigableCollection<>(15, ValueBigableSortedMap.class, "bigableSortedMap");

  /** One-way link. */
  public static final StructLink<ValueLinkTiny> LINK = new StructLink<ValueLinkTiny>(16, ValueLinkTiny.class, "link");

  /**
   * Forces the loading of this class, and so the declaration of its structs.
   */
  public static void init() {
  }
}
