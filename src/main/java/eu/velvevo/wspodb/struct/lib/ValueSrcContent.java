package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;

import java.util.Map;

/**
 * A node of a source tree: a dictionary with its name (nm), status (st: 1 file, 2 folder), last
 * modification (lm), content (data, base 64), children (ch: name to link), and for a root its
 * scId (the workspace code) and the properties of its workspace.
 */
public class ValueSrcContent extends ValueDictionary<IValue<?>> implements IValueSrcContent<Map<String, IValue<?>>> {

  public static final String KEY_CHILDREN = "ch";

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
    return vName != null ? (String) vName.getPojo() : "";
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Map<String, IValueLink> getChildrenLinkMap() {
    return (Map) get(KEY_CHILDREN);
  }

  /** The children, created empty if needed. */
  @SuppressWarnings("unchecked")
  public ValueDictionary<IValueLink> getOrCreateChildren() {
    ValueDictionary<IValueLink> vCh = (ValueDictionary<IValueLink>) (IValue<?>) get(KEY_CHILDREN);
    if (vCh == null) {
      vCh = new ValueDictionary<>(this);
      put(KEY_CHILDREN, vCh);
    }
    return vCh;
  }

  @Override
  public Object getExtension(Object pKey) {
    IValue<?> vValue = get(pKey);
    return vValue != null ? vValue.getPojo() : null;
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(WspOdbTypes.SRC_CONTENT_ID, 16383);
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
      if (pPojo instanceof Map) vValue.putAllPojo((Map<?, ?>) pPojo);
      return vValue;
    }
  }
}
