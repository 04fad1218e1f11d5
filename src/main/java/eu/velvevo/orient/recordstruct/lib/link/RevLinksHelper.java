/*
 * When a record holding reverse links is deleted, loads each linker listed there, collects the
 * values in it of the matching link struct that point at the deleted record, applies the struct's
 * on-deletion policy and saves the linker. A thread-local set records the RIDs being deleted on
 * the current thread. Through isDeleting, link code can skip updating reverse links or deleting a
 * target while that target is being deleted.
 */
package eu.velvevo.orient.recordstruct.lib.link;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.link.IStructLink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.link.StructLink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Applies the {@link IValueLink.OnLinkedDeletion} policy when a record with reverse links is
 * deleted.
 */
public class RevLinksHelper {

  /** Records being deleted by the current thread: their reverse links are not updated. */
  protected static final ThreadLocal<Set<ORID>> sDeleting = ThreadLocal.withInitial(HashSet::new);

  public static boolean isDeleting(ORID pRid) {
    // A null RID is never reported as being deleted.
    return pRid != null && sDeleting.get().contains(pRid);
  }

  /**
   * The record pDeleted is deleted: the links to it recorded in pRevLinks are handled as their struct
   * says.
   */
  public static void onLinkedDeleted(IRecordStruct<?> pDeleted, IValueRevLinks<?> pRevLinks) {
    final IStructLink<?> vLinkStruct = StructLink.getLinkStructForRevLinks(pRevLinks.getStruct());
    IDatabase vDb = pDeleted.getDb();
    // Nothing happens when the reverse-links struct has no link struct, the record has no
    // database, or no policy is set.
    if(vLinkStruct == null || vDb == null || vLinkStruct.getOnLinkedDeletion() == null) return;
    final ORID vDeletedId = pDeleted.getIdentity();
    Set<ORID> vDeleting = sDeleting.get();
    // vAdded is false when an outer call on this thread already marked the RID, so only the call
    // that added it removes it in the finally block.
    boolean vAdded = vDeleting.add(vDeletedId);
    try {
      // The loop runs over a copy, so it does not depend on pRevLinks staying unchanged while
      // linkers are saved.
      for(ORID vLinkerId : new ArrayList<>(pRevLinks.getLinkerIds())) {
        ORecordInternal<?> vRecord = vDb.load(vLinkerId);
        // Linkers that fail to load as record structs are skipped.
        if(!(vRecord instanceof IRecordStruct)) continue;
        final List<IValueLink> vLinks = new ArrayList<>();
        ((IRecordStruct.IRecordStructInternal) vRecord).accept(new IValueVisitor() {
          @Override
          public Result visitValue(IValue<?> pValue) {
            // Only links whose struct is this exact instance and whose target equals the deleted
            // RID are collected; other links in the linker are left alone.
            if(pValue instanceof IValueLink && pValue.getStruct() == vLinkStruct && vDeletedId.equals(((IValueLink) pValue).getLinkedId())) {
              vLinks.add((IValueLink) pValue);
            }
            return Result.gotoNext;
          }
        });
        if(vLinks.isEmpty()) continue;
        // Only removeLinkValue has an action; with any other policy the linker is still saved but
        // the collected links stay as they are.
        switch(vLinkStruct.getOnLinkedDeletion()) {
          case removeLinkValue:
            for(IValueLink vLink : vLinks) {
              vLink.removeValue();
            }
            break;
        }
        vDb.save(vRecord);
      }
    } finally {
      if(vAdded) vDeleting.remove(vDeletedId);
    }
  }
}
