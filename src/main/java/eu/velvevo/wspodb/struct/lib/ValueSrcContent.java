/*
 * Represents a node of a source tree as a dictionary of short keys, reading typed fields with
 * fallbacks: "" for the name, -1 for the status and date, null for the content and user. Child
 * links and other link sets are nested dictionaries created on demand. Extensions are stored under
 * their struct's name, so getExtension and putExtension share the same key space as the plain
 * fields. writeToStream writes the entry count and then each key and value under SRC_CONTENT_ID.
 * The nested struct reads the node back from a stream or builds it from a map.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.commons.stream.bytes.BlobBytes;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContentId;

import java.util.Base64;
import java.util.Map;

/**
 * A node of a source tree: a dictionary with its name (nm), status (st: 1 file, 2 folder), last
 * modification (lm) and its user (lu), content (data, base 64), children (ch: name to link), and its extensions,
 * each under the name of its struct (e.g. scId: for a root, the workspace code).
 */
public class ValueSrcContent extends ValueDictionary<IValue<?>> implements IValueSrcContentId<Map<String, IValue<?>>> {

  public static final String KEY_CHILDREN = "ch";

  /** Of a root: its air items (nodes out of its tree), by scId. */
  public static final String KEY_AIR = "air";

  public ValueSrcContent(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  protected ValueSrcContent(StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pPosition, pLen, pOwner);
  }

  @Override
  public IStruct<?> getStruct() {
    return WspOdbTypes.SRC_CONTENT_ID;
  }

  @Override
  public String getContentName() {
    IValue<?> vName = get("nm");
    // A missing name yields "" rather than null, so callers can compare the name without a null
    // check.
    return vName != null ? (String) vName.getPojo() : "";
  }

  @Override
  public void setContentName(String pName) {
    putPojo("nm", pName);
  }

  @Override
  public int getContentStatus() {
    IValue<?> vSt = get("st");
    // -1 when the status is absent, which is distinct from 1 (file) and 2 (folder).
    return vSt != null ? ((Number) vSt.getPojo()).intValue() : -1;
  }

  @Override
  public long getLastModif() {
    IValue<?> vLm = get("lm");
    return vLm != null ? ((Number) vLm.getPojo()).longValue() : -1;
  }

  @Override
  public IBlob getContent() {
    IValue<?> vData = get("data");
    // The content is kept as a base-64 string and decoded into a new byte array on every call. A
    // malformed string makes the decoder throw IllegalArgumentException.
    return vData != null ? new BlobBytes(Base64.getDecoder().decode((String) vData.getPojo())) : null;
  }

  @Override
  public String getLastUser() {
    IValue<?> vUser = get("lu");
    return vUser != null ? (String) vUser.getPojo() : null;
  }

  @Override
  public void setLastUser(String pAccount) {
    putPojo("lu", pAccount);
  }

  @Override
  public IRecordStruct<?> getOwnerRecord() {
    return getMainRecord();
  }

  @Override
  public ValueScId getScId() {
    return getExtension(WspOdbTypes.SCID);
  }

  @Override
  public String getPublicScId() {
    // Null when the node has no scId extension. Otherwise this is the same string as the physical
    // scId.
    ValueScId vScId = getScId();
    return vScId != null ? vScId.getScId() : null;
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Map<String, IValueLink> getChildrenLinkMap() {
    // The raw cast exposes the nested dictionary as a map of links. The result is null when there
    // is no "ch" entry.
    return (Map) get(KEY_CHILDREN);
  }

  /** The children, created empty if needed. */
  public ValueDictionary<IValueLink> getOrCreateChildren() {
    return getOrCreateLinks(KEY_CHILDREN);
  }

  /** The dictionary of links pKey (e.g. {@link #KEY_CHILDREN}), created empty if needed. */
  @SuppressWarnings("unchecked")
  public ValueDictionary<IValueLink> getOrCreateLinks(String pKey) {
    ValueDictionary<IValueLink> vCh = (ValueDictionary<IValueLink>) (IValue<?>) get(pKey);
    // Created empty with this node as owner and stored under pKey, so a second call returns the
    // same dictionary.
    if (vCh == null) {
      vCh = new ValueDictionary<>(this);
      put(pKey, vCh);
    }
    return vCh;
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public <E extends IValue> E getExtension(IStruct<E> pStruct) {
    // The extension is simply the entry named after the struct, looked up in the same dictionary
    // as "nm", "st" and the other fields.
    return (E) get(pStruct.getStructName());
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public <E extends IValue> E getOrCreateExtension(IStruct<E> pStruct) {
    E vExt = getExtension(pStruct);
    if (vExt == null) {
      // toValue(null, this) asks the struct for a default value owned by this node. Storing it
      // means later calls find the same instance.
      vExt = pStruct.toValue(null, this);
      put(pStruct.getStructName(), (IValue<?>) vExt);
    }
    return vExt;
  }

  @Override
  public void putExtension(IStruct<?> pStruct, IValue<?> pValue) {
    put(pStruct.getStructName(), pValue);
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(WspOdbTypes.SRC_CONTENT_ID, 16383);
    // The entries are written as the count followed by pairs of key string and value (null
    // allowed), in the dictionary's iteration order.
    pWriter.addAsIntDynLength(size());
    for (Map.Entry<String, IValue<?>> vEntry : entrySet()) {
      pWriter.addAsString(vEntry.getKey());
      pWriter.addAsValueOrNull(vEntry.getValue());
    }
    pWriter.endValue(WspOdbTypes.SRC_CONTENT_ID);
  }

  /** Struct of {@link ValueSrcContent}. */
  public static class StructSrcContent extends eu.velvevo.orient.recordstruct.struct.StructAbstract<ValueSrcContent> {

    public StructSrcContent(eu.velvevo.orient.recordstruct.struct.ExtendedStructId pId) {
      super(pId, -6, "srcContent");
    }

    @Override
    public ValueSrcContent readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
      return new ValueSrcContent(pReader, pReader.getPosition(), pLen, pOwner);
    }

    @Override
    public ValueSrcContent toValue(Object pPojo, IValueOwnerAware pOwner) {
      ValueSrcContent vValue = new ValueSrcContent(pOwner);
      // A Map pojo fills the node through putAllPojo. Anything else, including null, gives an
      // empty node.
      if (pPojo instanceof Map) vValue.putAllPojo((Map<?, ?>) pPojo);
      return vValue;
    }
  }
}
