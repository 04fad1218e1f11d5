/*
 * Implements java.util.List over a byte array holding fixed-width entries back to back, starting
 * at fOffset. A list read from a StructReader keeps a reference to the reader's buffer and
 * position; isolateBufferForUpdates runs before the buffer is changed, marking the value dirty and
 * moving entries into a fresh array at offset 0 when they start elsewhere or space runs short.
 * Subclasses give the entry width and encode or decode one entry by index, while this class shifts
 * raw bytes for inserts and removals. Every change increments the shared fModCount object, which
 * the fail-fast ListIter compares against and getModificationFlag exposes.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.utils.collection.IListRemoveRange;
import eu.velvevo.orient.utils.collection.SubListSc;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Reusable implementation as a base class of classes representing an
 * immutable list of fixed size objects
 *
 * @param <E>
 */
public abstract class ValueListImmutableFixed<E> extends ValueUpdatableAbstract<List<E>> implements IValueList<E>, IListRemoveRange{
  /**
   * Entries stored back to back, each getFixedLengthEntry bytes, from fOffset for fSize entries;
   * may be the reader's buffer until isolated.
   */
  protected byte[] fRawEntries;
  /** Position of the list start within fRawEntries */
  protected int fOffset;
  /**
   * Our modCount as an object for fast test of changes in buffer Its value is
   * incremented on each significant operation whether it then result in a
   * change in the buffer or not.
   *
   */
  protected MutableInt fModCount = new MutableInt();
  /** Actual current size of the list */
  protected int fSize;

  /**
   * Cursor-based list iterator; fLastReturned is -1 when no entry may be removed or set, and
   * fExpectedModCount snapshots fModCount at creation.
   */
  protected class ListIter implements ListIterator<E> {
    protected int fPos = 0;
    protected int fLastReturned = -1;
    protected int fExpectedModCount = fModCount.fValue;

    protected ListIter(int index) {
      fPos = index;
    }

    public boolean hasNext() {
      return (fPos < size());
    }

    public E next() {
      checkForComodification();
      try {
        // get only asserts its index, so running past the end surfaces as an
        // IndexOutOfBoundsException, turned into NoSuchElementException after checking for
        // concurrent changes.
        E next = get(fPos);
        fLastReturned = fPos++;
        return next;
      } catch (IndexOutOfBoundsException e) {
        checkForComodification();
        throw new NoSuchElementException();
      }
    }

    public void remove() {
      if (fLastReturned == -1)
        throw new IllegalStateException();
      checkForComodification();

      try {
        // Removal shifts later entries left; after next() returned index 2 the cursor is 3 and
        // becomes 2, while after previous() the cursor equals fLastReturned and stays.
        ValueListImmutableFixed.this.remove(fLastReturned);
        if (fLastReturned < fPos)
          fPos--;
        fLastReturned = -1;
        // The removal incremented the shared counter, so resynchronize to keep this iterator
        // valid.
        fExpectedModCount = fModCount.fValue;
      } catch (IndexOutOfBoundsException e) {
        throw new ConcurrentModificationException();
      }
    }

    public boolean hasPrevious() {
      return (fPos > 0);
    }

    public E previous() {
      checkForComodification();
      try {
        int i = fPos - 1;
        E previous = get(i);
        fPos = i;
        fLastReturned = i;
        return previous;
      } catch (IndexOutOfBoundsException e) {
        checkForComodification();
        throw new NoSuchElementException();
      }
    }

    public int nextIndex() {
      return fPos;
    }

    public int previousIndex() {
      return fPos - 1;
    }

    public void set(E e) {
      if (fLastReturned == -1)
        throw new IllegalStateException();
      checkForComodification();

      try {
        ValueListImmutableFixed.this.set(fLastReturned, e);
        fExpectedModCount = fModCount.fValue;
      } catch (IndexOutOfBoundsException ex) {
        throw new ConcurrentModificationException();
      }
    }

    public void add(E e) {
      checkForComodification();

      try {
        // Inserts at the cursor and moves past it, so next() returns the entry that followed;
        // remove and set then need a new next or previous.
        ValueListImmutableFixed.this.add(fPos++, e);
        fLastReturned = -1;
        fExpectedModCount = fModCount.fValue;
      } catch (IndexOutOfBoundsException ex) {
        throw new ConcurrentModificationException();
      }
    }

    protected void checkForComodification() {
      if (fModCount.fValue != fExpectedModCount) {
        throw new ConcurrentModificationException();
      }
    }
  }
  
  protected ValueListImmutableFixed(IValueOwnerAware pOwner) {
    super(pOwner);
  }
  
  protected ValueListImmutableFixed(IValueOwnerAware pOwner, boolean pIsDirty) {
    super(pOwner, pIsDirty);
  }
  
  /**
   * Wraps pLen bytes of the reader's buffer from its current position; with 8-byte entries, pLen
   * 24 gives 3 entries, and the value starts not dirty.
   */
  protected ValueListImmutableFixed(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    super(pOwner, false);
    fRawEntries = pReader.getUnderlyingBuffer();
    fOffset = pReader.getPosition();
    fSize = pLen/ getFixedLengthEntry();
  }
  
  /**
   * Empty private buffer with room for pCapacity entries.
   */
  protected void initRawEntries(int pCapacity) {
    fRawEntries = new byte[pCapacity * getFixedLengthEntry()];
    fOffset = 0;
    fSize = 0;
  }
  
  /**
   * Sizes for the list plus 10 spare entries, then appends each item through add, casting without
   * a check.
   */
  protected void initRawEntries(List<?> pValue) {
    fRawEntries = new byte[(pValue.size() + 10) * getFixedLengthEntry()];
    fOffset = 0;
    for(Object vItem:pValue) add((E)vItem);
  }
  
  @Override
  public IStruct getStruct() {
    return TypesBase.LIST_RID;
  }

  @Override
  public int size() {
    return fSize;
  }
  
  @Override
  public boolean isEmpty() {
    return fSize == 0;
  }

  @Override
  public boolean contains(Object pO) {
    for (int i = 0; i < fSize; i++) {
      // Each comparison decodes an entry with readEntry and calls equals on it.
      if (readEntry(i).equals(pO)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Iterator<E> iterator() {
    return new ListIter(0);
  }

  @Override
  public Object[] toArray() {
    Object[] vResult = new Object[fSize];
    for(int i=0;i<fSize;i++) {
      vResult[i] = readEntry(i);
    }
    return vResult;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T[] toArray(T[] pArray) {
    if (pArray.length < fSize)
      pArray = (pArray.getClass() == Object[].class)? (T[])new Object[fSize] : (T[])Array.newInstance(pArray.getClass().getComponentType(), fSize);
    for (int i=0; i<fSize; i++) {
      pArray[i] = (T)(readEntry(i));
    }
    return pArray;
  }

  @Override
  public boolean add(E pElement) {
    fModCount.fValue++;
    // Isolate first so the buffer is private and big enough, then grow fSize so index fSize-1 is
    // valid for writeEntry.
    isolateBufferForUpdates(fSize+1);
    fSize++;
    writeEntry(pElement, fSize-1);
    return true;
  }
  
  @Override
  public boolean remove(Object pO) {
    fModCount.fValue++;
    int vOffset = fOffset;
    for(int i=0;i< fSize; i++) {
      if (readEntry(i).equals(pO)) {
        // Found
        if (i < fSize-1) {
          isolateBufferForUpdates(fSize-1);
          // The buffer may have been reallocated
          vOffset = index2Offset(i);
          // Shifts the tail left one entry: size 5, i 1, width 8 moves 24 bytes from offset+16 to
          // offset+8.
          System.arraycopy(fRawEntries, vOffset+getFixedLengthEntry(), fRawEntries, vOffset, (fSize-1-i)* getFixedLengthEntry());
        } 
        else 
          isolateBufferForUpdates(fSize-1); // The end of the list value has changed
        fSize--;
        return true;
      }
      vOffset += getFixedLengthEntry();
    }
    return false;
  }

  @Override
  public boolean addAll(Collection<? extends E> pC) {
    fModCount.fValue++;
    int vCountToAdd = pC.size();
    // An empty collection returns false, yet the counter has already been incremented.
    if (vCountToAdd == 0) return false;
    int vCurrentSize = fSize;
    isolateBufferForUpdates(vCurrentSize+vCountToAdd);
    fSize += vCountToAdd;
    Iterator<? extends E> vEntry = pC.iterator();
    while(vEntry.hasNext()) writeEntry(vEntry.next(), vCurrentSize++);
    return true;
  }

  @Override
  public boolean addAll(int pIndex, Collection<? extends E> pC) {
    fModCount.fValue++;
    int vCountToAdd = pC.size();
    if (vCountToAdd == 0) return false;
    int vCurrentSize = fSize;
    isolateBufferForUpdates(vCurrentSize+vCountToAdd);
    fSize += vCountToAdd;
    // Computed after isolation since fOffset may have become 0.
    int vOffset = index2Offset(pIndex);
    if (pIndex < vCurrentSize) // There is a tail to shift
      System.arraycopy(fRawEntries, vOffset, fRawEntries, vOffset+vCountToAdd * getFixedLengthEntry(), (vCurrentSize-pIndex)* getFixedLengthEntry());
    Iterator<? extends E> vIt = pC.iterator();
    while(vIt.hasNext()) writeEntry(vIt.next(), pIndex++);
    return true;
  }

  @Override
  public void clear() {
    fModCount.fValue++;
    // Isolating with capacity 0 still marks the value dirty and detaches it from a buffer with a
    // nonzero offset.
    isolateBufferForUpdates(0);
    fSize = 0;
    setDirty();
  }

  @Override
  public void removeRange(int pFromIndex, int pToIndex) {
    if (pFromIndex == pToIndex) 
      return;
    assert (pToIndex > pFromIndex);
    fModCount.fValue++;
    int vNewSize = fSize-(pToIndex-pFromIndex);
    if (pToIndex < fSize) {
      // Two separated areas to copy so we eliminate the fOffset
      byte[] vOldRaw = fRawEntries;
      int vOldOffsetTo = index2Offset(pToIndex);
      isolateBufferForUpdates(vNewSize);
      int vNewOffsetFrom = index2Offset(pFromIndex);
      System.arraycopy(vOldRaw, vOldOffsetTo, fRawEntries, vNewOffsetFrom, (fSize-pToIndex)*getFixedLengthEntry());
    } else 
      isolateBufferForUpdates(vNewSize);

    fSize = vNewSize;
  }

  @Override
  public E get(int pIndex) {
    // Checked by assertion only; with assertions off, out-of-range handling is left to readEntry.
    assert (pIndex >= 0 && pIndex < fSize);
    return readEntry(pIndex);
  }

  @Override
  public E set(int pIndex, E pElement) {
    fModCount.fValue++;
    assert (pIndex >= 0 && pIndex <= fSize);
    // Isolates at the current size so writeEntry never writes into a buffer not yet isolated; the
    // old entry is read before being overwritten.
    isolateBufferForUpdates(fSize);
    E vElt = readEntry(pIndex);
    writeEntry(pElement, pIndex);
    return vElt;
  }

  @Override
  public void add(int pIndex, E pElement) {
    assert (pIndex >= 0 && pIndex <= fSize);
    fModCount.fValue++;
    int vCurrentSize = fSize;
    isolateBufferForUpdates(fSize+1);
    fSize++;

    // Index 2 with width 8 and offset 0 starts at byte 16; entries from there move right by one
    // width.
    int vOffset = index2Offset(pIndex);
    if (pIndex < vCurrentSize) // There is a tail to shift
      System.arraycopy(fRawEntries, vOffset, fRawEntries, vOffset+ getFixedLengthEntry(), (vCurrentSize-pIndex)* getFixedLengthEntry());
    writeEntry(pElement, pIndex);
  }

  @Override
  public E remove(int pIndex) {
    assert (pIndex >= 0 && pIndex < fSize);
    fModCount.fValue++;
    // Read before the shift overwrites this entry.
    E vElt = readEntry(pIndex);
    if (pIndex < fSize-1) {
      isolateBufferForUpdates(fSize-1);
      int vOffset = index2Offset(pIndex);
      System.arraycopy(fRawEntries, vOffset+getFixedLengthEntry(), fRawEntries, vOffset, (fSize-pIndex-1)* getFixedLengthEntry());
    } else 
      isolateBufferForUpdates(fSize-1); // The end of the list value has changed

    fSize--;
    return vElt;
  }

  @Override
  public int indexOf(Object pO) {
    for(int i = 0; i< fSize; i++) {
      if (readEntry(i).equals(pO)) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public int lastIndexOf(Object pO) {
    for(int i = fSize-1; i>= 0; i--) {
      if (readEntry(i).equals(pO)) {
        return i;
      }
    } 
    return -1;
  }

  @Override
  public List<E> subList(int pFromIndex, int pToIndex) {
    assert (pFromIndex >= 0 && pFromIndex <= fSize);
    assert (pToIndex >= 0 && pToIndex <= fSize);
    assert pFromIndex <= pToIndex;
    // Bounds are checked only by assertions; the result comes from SubListSc over this list.
    return SubListSc.subList(this, pFromIndex, pToIndex);
  }

  @Override
  public boolean containsAll(Collection<?> pC) {
    // Bulk membership and removal operations throw ScException.
    throw new ScException("not implemented");
  }

  @Override
  public boolean removeAll(Collection<?> pC) {
    throw new ScException("not implemented");
  }

  @Override
  public boolean retainAll(Collection<?> pC) {
    throw new ScException("not implemented");
  }

  @Override
  public ListIterator<E> listIterator() {
    return new ListIter(0);
  }

  @Override
  public ListIterator<E> listIterator(int pIndex) {
    return new ListIter(pIndex);
  }

  @Override
  public boolean isConcurrentReadAccessAware() {
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<List<E>>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // Copies only the source's used bytes, from its offset, into a new array with 10 spare
    // entries: 3 entries of 8 bytes give a 104-byte array holding 24 bytes. The result is marked
    // dirty.
    ValueListImmutableFixed<E> vFrom = (ValueListImmutableFixed<E>)pFromValue;
    int vLen = (vFrom.fSize+10) * getFixedLengthEntry();
    fRawEntries = new byte[vLen];
    System.arraycopy(vFrom.fRawEntries, vFrom.fOffset, fRawEntries, 0, vFrom.fSize* getFixedLengthEntry());
    fOffset = 0;
    fSize = vFrom.fSize;
    setDirty();
    return (RET)this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Declares a byte length of fSize times the width, then emits the raw bytes from fOffset;
    // human-readable writers first receive writeEntriesInfo output.
    assert (fRawEntries.length >= fSize * getFixedLengthEntry() + fOffset);
    int vLen = fSize * getFixedLengthEntry();
    pWriter.startValue(getStruct(), vLen);
    if (pWriter.isForHumanRead()) 
      writeEntriesInfo(pWriter);
    
    pWriter.writeBytes(fRawEntries, fOffset, vLen);
    pWriter.endValue(getStruct());
  }
  
  /**
   * Hook for subclasses; does nothing here.
   */
  protected void writeEntriesInfo(IStructWriter pWriter) {
  }
  
  @Override
  public Object getModificationFlag() {
    // Returns the counter object itself, so a holder can read fValue later to detect changes.
    return fModCount;
  }

  /**
   * Isolate the data within the buffer and render it modifiable.
   * @param pMinCapacity Minimum number of entries to allocate (could be larger)
   */
  protected void isolateBufferForUpdates(int pMinCapacity) {
    final int vLenEntry = getFixedLengthEntry();
    // A value not yet dirty may still share the reader's buffer; it is marked dirty, and when
    // entries start at a nonzero offset they are copied out immediately.
    if (!fDirty) {
      // Mark as modified
      setDirty();
      if (fOffset != 0) {
        // Force realloc (no fOffset)
        int vLenUsed = fSize * vLenEntry;
        // Holds at least the used bytes: 5 entries of 8 bytes with minimum 4 gives max(40, 112) =
        // 112 bytes.
        byte[] vNew = new byte[Math.max(vLenUsed,(pMinCapacity+10) * vLenEntry)];
        System.arraycopy(fRawEntries, fOffset, vNew, 0, vLenUsed);
        fRawEntries = vNew;
        fOffset = 0;
        return;
      }
    }
    // Otherwise the array is kept and only grown when too small.
    if (fRawEntries.length < pMinCapacity* vLenEntry) {
      // Realloc needed because the buffer is too small
      // Over-allocate to auto-accomodate small size increases (prevents numerous
      // realloc)
      byte[] vNew = new byte[(pMinCapacity+10)* vLenEntry];
      System.arraycopy(fRawEntries, fOffset, vNew, 0, fSize* vLenEntry);
      fRawEntries = vNew;
      fOffset = 0;
    }
  }

  /**
   * Byte position of the entry at the given index within fRawEntries
   */
  protected int index2Offset(int pIndex) {
    // Index 3, width 8, offset 100 gives byte 124.
    return pIndex * getFixedLengthEntry() + fOffset;
  }
  
  /**
   * Width in bytes of one entry; must stay constant, since all offsets and sizes multiply by it.
   */
  protected abstract int getFixedLengthEntry();
  /**
   * Decodes the entry at a list index.
   */
  protected abstract E readEntry(int pIndex);
  /**
   * Encodes an entry at a list index; callers ensure the buffer is isolated and the index is below
   * fSize.
   */
  protected abstract void writeEntry(E pEntry, int pIndex);
}
