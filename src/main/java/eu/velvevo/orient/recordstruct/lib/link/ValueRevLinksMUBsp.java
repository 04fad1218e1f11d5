package eu.velvevo.orient.recordstruct.lib.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableSortedMap;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedMap;

/**
 * Reverse links of a record from any number of linkers: a sorted map of a key built from each link
 * (the linker RID by default) to a copy of the link properties (or null).
 */
public class ValueRevLinksMUBsp<K> extends ValueBigableSortedMap<K, IValue<?>> implements IValueRevLinks<SortedMap<K, IValue<?>>> {

  public ValueRevLinksMUBsp() {
  }

  /**
   * @return the key of a link in this collection.
   */
  protected K buildKey(ILink pLink) {
    // The key is a copy, so later changes to the linker's ORID object cannot alter a key inside
    // the sorted map.
    return (K) pLink.getLinkerId().copy();
  }

  /**
   * @return the linker RID of an entry key.
   */
  protected ORID getLinkerId(K pKey) {
    // Subclasses whose buildKey gives other keys must override this to match.
    return (ORID) pKey;
  }

  @Override
  public void addRevLink(ILink pLink) {
    IValue<?> vProps = pLink.getLinkProperties();
    // One entry per key: a second link from the same linker replaces the first. The props are
    // copied with this map as owner.
    getPojo().put(buildKey(pLink), vProps != null ? vProps.copy(this, CopyObjective.forDuplicate) : null);
  }

  @Override
  public void removeRevLink(ILink pLink) {
    // pLink must give the same key as when it was added, so a changed link is removed through its
    // original state.
    getPojo().remove(buildKey(pLink));
  }

  @Override
  public void clearRevLinks() {
    getPojo().clear();
  }

  @Override
  public Collection<ORID> getLinkerIds() {
    // The RIDs come in key order.
    ArrayList<ORID> vResult = new ArrayList<>(size());
    for(K vKey : getPojo().keySet()) {
      vResult.add(getLinkerId(vKey));
    }
    return vResult;
  }

  /**
   * When the record is deleted, the links to it are handled as their struct says.
   */
  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Acts only on deletion of the whole record, not when the value is merely removed from it.
    if(pRemovedValue && pStep == PersistEvent.onDelete && pRecord != null) RevLinksHelper.onLinkedDeleted(pRecord, this);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }
}
