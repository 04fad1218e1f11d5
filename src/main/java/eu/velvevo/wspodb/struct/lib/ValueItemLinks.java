/*
 * Keeps an item's list of links, each carrying a string property, together with one flag, and
 * stores both as a single value: a flag byte, a dynamic-length count, then each link or null. The
 * getters and setters call unmarshall first so that a value read lazily from a stream is decoded
 * before its field is touched, and the setter calls setDirty so the change gets written.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueListAbstract;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkProps;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.wspodb.config.WspOdbTypes;

import eu.velvevo.orient.recordstruct.IValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The links of an item to the nodes its content refers to: each link holds as property the local
 * reference written in the content ({@link WspOdbTypes#LINK_ITEM}).
 */
public class ValueItemLinks extends ValueListAbstract<ValueLinkProps<ValueString>> implements IValueInitable {

  /** True when the content must be rewritten to show the references by id. */
  protected boolean fNeedRenameStream;

  public ValueItemLinks() {
    super(null);
  }

  @Override
  public IStruct<?> getStruct() {
    return WspOdbTypes.ITEM_LINKS;
  }

  public boolean isNeedRenameStream() {
    // Decodes first, because fNeedRenameStream is only filled by readFromStream; reading the field
    // before that would give the default false.
    unmarshall();
    return fNeedRenameStream;
  }

  public void setNeedRenameStream(boolean pNeed) {
    unmarshall();
    fNeedRenameStream = pNeed;
    setDirty();
  }

  /** Index of the first link from pFrom whose local reference is pLocalRef, -1 if none. */
  public int indexOfLocalRef(String pLocalRef, int pFrom) {
    // Scans in order from pFrom, skipping links without a property; pLocalRef must not be null. To
    // find the next match, call again with the returned index plus one. Example: refs [a, b, a]
    // and indexOfLocalRef("a", 1) return 2.
    for (int i = pFrom; i < size(); i++) {
      ValueString vRef = get(i).getLinkProperties();
      if (vRef != null && pLocalRef.equals(vRef.getPojo())) return i;
    }
    return -1;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <RET extends IValue<List<ValueLinkProps<ValueString>>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    unmarshall();
    ValueItemLinks vFrom = (ValueItemLinks) pFromValue;
    // The flag is read through the getter so the source list is decoded first; the links are then
    // copied one by one with this list as owner, replacing the current content.
    fNeedRenameStream = vFrom.isNeedRenameStream();
    clear();
    for (ValueLinkProps<ValueString> vLink : vFrom) add((ValueLinkProps<ValueString>) vLink.copy(this, pObjective));
    return (RET) this;
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    // Reads in the order writeToStream writes: the flag byte (any nonzero byte is true), the
    // count, then the links. fList is replaced, not appended to.
    fNeedRenameStream = pReader.getAsByte() != 0;
    int vCount = pReader.getAsIntDynLength();
    fList = new ArrayList<>(vCount);
    for (int i = 0; i < vCount; i++) fList.add((ValueLinkProps<ValueString>) pReader.getAsValue());
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 16383);
    pWriter.addAsByte((byte) (fNeedRenameStream ? 1 : 0));
    // The count comes before the links so that readFromStream can size the list before reading
    // them; null links are written as null entries.
    pWriter.addAsIntDynLength(fList.size());
    for (ValueLinkProps<ValueString> vLink : fList) pWriter.addAsValueOrNull(vLink);
    pWriter.endValue(getStruct());
  }
}
