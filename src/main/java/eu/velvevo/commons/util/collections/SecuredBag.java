package eu.velvevo.commons.util.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A bag (typically of listeners) that can be changed while it is walked: changes make a new list,
 * and {@link #asFrozenList()} gives the list as it is now, which will not change. Elements are
 * compared with equals.
 */
public class SecuredBag<E> {

  /**
   * Current immutable list.
   */
  protected volatile List<E> fEntries = Collections.emptyList();

  /**
   * Writers are synchronized and build a new list, while readers take the volatile list without
   * any lock.
   */
  public synchronized void add(E pEntry) {
    List<E> vNew = new ArrayList<>(fEntries.size() + 1);
    vNew.addAll(fEntries);
    vNew.add(pEntry);
    // The wrapped list is new and not shared anywhere else, so the list a reader holds never
    // changes.
    fEntries = Collections.unmodifiableList(vNew);
  }

  /**
   * Adds pEntry unless an equal entry is there.
   *
   * @return true if added.
   */
  public synchronized boolean addOnce(E pEntry) {
    // The check and the add run under the same lock (synchronized is reentrant), so two threads
    // cannot both add an equal entry.
    if (fEntries.contains(pEntry)) return false;
    add(pEntry);
    return true;
  }

  /**
   * Removes the first entry equal to pEntry.
   *
   * @return true if one was removed.
   */
  public synchronized boolean remove(E pEntry) {
    int vIdx = fEntries.indexOf(pEntry);
    if (vIdx < 0) return false;
    List<E> vNew = new ArrayList<>(fEntries);
    vNew.remove(vIdx);
    // When the last entry is removed, the field goes back to the shared empty list.
    fEntries = vNew.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(vNew);
    return true;
  }

  /**
   * @return the entries now, in the order added; this list never changes.
   */
  public List<E> asFrozenList() {
    return fEntries;
  }

}
