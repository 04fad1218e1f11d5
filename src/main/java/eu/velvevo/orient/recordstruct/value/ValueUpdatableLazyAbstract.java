package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;

/**
 * Updatable value decoded only when first used: reading from a stream keeps the position of the
 * body, {@link #unmarshall()} decodes it. A value never decoded is written back as its original
 * bytes.
 */
public abstract class ValueUpdatableLazyAbstract<T> extends ValueUpdatableAbstract<T> {

  /** Buffer holding the body not yet decoded, null once decoded. */
  protected byte[] fLazyBuffer;
  protected int fLazyPosition;
  protected int fLazyLen;
  protected boolean fLazyInitFromDb;

  protected ValueUpdatableLazyAbstract() {
  }

  protected ValueUpdatableLazyAbstract(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  /**
   * Value read from a record: its body is at pPosition in the reader's buffer, pLen bytes.
   */
  protected ValueUpdatableLazyAbstract(StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pOwner, false);
    // The reader's buffer is kept by reference: its bytes at this position must stay unchanged
    // until the value is decoded or written.
    fLazyBuffer = pReader.getUnderlyingBuffer();
    fLazyPosition = pPosition;
    fLazyLen = pLen;
    fLazyInitFromDb = true;
  }

  /**
   * Keeps the body at the reader's position for a later decoding.
   */
  public void initFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    fLazyBuffer = pReader.getUnderlyingBuffer();
    fLazyPosition = pReader.getPosition();
    fLazyLen = pLen;
    fLazyInitFromDb = pInitFromDb;
    // A body that does not come from the database counts as a change still to be persisted.
    fDirty = !pInitFromDb;
  }

  public boolean isUnmarshalled() {
    return fLazyBuffer == null;
  }

  /**
   * Decodes the body if not done yet; values read meanwhile are owned by this value.
   */
  protected void unmarshall() {
    // Fast path with no lock once decoded; the check is repeated under the lock in case another
    // thread decoded meanwhile.
    if(fLazyBuffer == null) return;
    synchronized(this) {
      byte[] vBuffer = fLazyBuffer;
      if(vBuffer == null) return;
      // Cleared before decoding so that a nested unmarshall on the same thread, the lock being
      // reentrant, returns at once instead of decoding twice.
      fLazyBuffer = null;
      readFromStream(new StructReader(vBuffer, fLazyPosition, this), fLazyLen, fLazyInitFromDb);
    }
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Read once into a local, so a decoding in another thread between the test and the copy cannot
    // leave a null buffer here.
    byte[] vBuffer = fLazyBuffer;
    if(vBuffer != null) {
      // The stored bytes are copied as they are, with no decode and re-encode.
      pWriter.startValue(getStruct(), fLazyLen);
      pWriter.writeBytes(vBuffer, fLazyPosition, fLazyLen);
      pWriter.endValue(getStruct());
    } else {
      writeToStream(pWriter);
    }
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // Decoded first so that the visitor sees the content and not the raw body.
    unmarshall();
    return super.accept(pVisitor);
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // Without the flag the event leaves the body undecoded.
    if(pForceUnmarshall) unmarshall();
  }

  /**
   * Decodes the body: pReader is at its start and its root owner is this value.
   */
  protected abstract void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb);

  /**
   * Writes the whole value, ids and body (see {@link IStructWriter#startValue}).
   */
  protected abstract void writeToStream(IStructWriter pWriter);
}
