/*
 * Value for a blob kept by the database's "blobManager": the record stores only a path, a digest
 * and a content type, while the content lives in the manager. Accessors call unmarshall before
 * touching fields, which are otherwise set by readFromStream. Writes go through a new blob builder
 * and end in setNewPath, which marks the value dirty. onPersist then adjusts reference counts,
 * releasing the blob last persisted (fOriginalPath) and taking a reference to the new one. The
 * check and rebuild adapters recount references for the tools.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.manager.blob.IBlobBuilder;
import eu.velvevo.orient.manager.blob.IBlobDbMgr;
import eu.velvevo.orient.manager.blob.IValueBlob;
import eu.velvevo.orient.manager.blob.impl.BlobDbMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.ICheckValueAdapter;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class ValueBlob extends ValueUpdatableLazyAbstract<IValueBlob> implements IValueBlob, ICheckValueAdapter, IRebuildValueAdapter {

	/**
	 * Blob path in the manager; null means no blob, and an empty string read from the stream is
	 * mapped to null.
	 */
	protected String fPath;

	/**
	 * Content digest, passed with the path to each reference-count call on the manager.
	 */
	protected byte[] fDigest;

	// For update
	protected String fOriginalPath;
	
	/**
	 * Digest paired with fOriginalPath, the blob loaded from the database or last persisted;
	 * onPersist releases that reference when the value is removed or points elsewhere.
	 */
	protected byte[] fOriginalDigest;

	protected String fContentType;
	
	/**
	 * Two blobs count as equal when both are absent (null or not existing), or when both exist
	 * with equal digests. Paths are not compared, so the same content stored under two paths is
	 * equal. For example, a null pB1 and an existing pB2 give false.
	 */
	public static boolean isBlobsEquals(IValueBlob pB1, IValueBlob pB2) {
  	if(pB1 == null || !pB1.isExist()) {
  		return pB2 ==null || !pB2.isExist();
  	}
  	if(pB2 == null || !pB2.isExist()) {
  		return !pB1.isExist();
  	}
  	return Arrays.equals(pB1.getDigest(), pB2.getDigest());
  }

	public ValueBlob(IValueOwnerAware pOwner) {
		super(pOwner);
	}

	/**
	 * Lazy constructor: keeps the reader position and length so the fields are decoded later.
	 */
	protected ValueBlob(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
		super(pBuffer, pPosition, pLen, pOwner);
	}

	/**
	 * Answers check and rebuild adapter requests with this instance, which routes CheckDb and
	 * Rebuild to checkValue and rebuildValue below.
	 */
	@Override
	public <T> T getAdapted(Class<T> pInterface) {
		if (pInterface == ICheckValueAdapter.class)
			return (T) this;
		if (pInterface == IRebuildValueAdapter.class)
			return (T) this;
		return super.getAdapted(pInterface);
	}

	@Override
	public IStruct getStruct() {
		return TypesBase.BLOB;
	}

	@Override
	public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
		// Returns null rather than an empty stream when no blob is set; the close flag is not
		// used.
		unmarshall();
		return fPath != null ? getBlobDbManager().getInputStream(fPath) : null;
	}

	@Override
	public long getLength() {
		unmarshall();
		// Reports 0 when no blob is set, without asking the manager.
		return fPath != null ? (int) getBlobDbManager().getLength(fPath) : 0;
	}

	@Override
	public String getContentType() {
		unmarshall();
		return fContentType;
	}

	/**
	 * Empty: this value keeps no stream of its own to close.
	 */
	@Override
	public void closeStream() {
	}

	@Override
	public IBlob transformAsBlob() throws Exception {
		return this;
	}

	@Override
	public void writeIn(OutputStream pStream) throws Exception {
		StreamUtils.write(getInputStream(false), pStream);
	}

	@Override
	public void setContentType(String pContentType) {
		unmarshall();
		fContentType = pContentType;
		// Marks the value dirty even though the blob content itself is unchanged.
		setDirty();
	}

	@Override
	public void truncate() {
		// Setting the path to null detaches the blob; its reference is released by onPersist at
		// the next persist.
		setNewPath(null, null);
	}

	@Override
	public boolean isExist() {
		unmarshall();
		return fPath != null;
	}

  @Override
  public String getTimestamp() {
    unmarshall();
    return fPath;
  }

	public String getPath() {
		unmarshall();
		return fPath;
	}

	@Override
	public byte[] getDigest() {
		unmarshall();
		return fDigest;
	}

	@Override
	public File getFile() {
		unmarshall();
		if (fPath == null)
			return null;
		// Casts to BlobDbMgr, so a "blobManager" of another class throws ClassCastException here.
		return ((BlobDbMgr) getBlobDbManager()).getFile(fPath);
	}

	@Override
	public void writeFrom(InputStream pInput, boolean pConcat) throws IOException {
		if (pConcat)
			throw new ScException("Concat write not implemented");
		writeFrom(pInput);
	}

	/**
	 * Streams the input into a fresh blob from the manager and closes the builder's output before
	 * reading back its path and digest, then points this value at them. The input stream itself is
	 * not closed here, and checked failures are rethrown wrapped in TunneledException.
	 */
	public void writeFrom(InputStream pInput) {
		unmarshall();
		try {
			IBlobBuilder vBlobBuilder = getBlobDbManager().newBlob();
			StreamUtils.write(pInput, vBlobBuilder.getOutputStream());
			vBlobBuilder.getOutputStream().close();
			setNewPath(vBlobBuilder.getBlobPath(), vBlobBuilder.getBlobDigest());
		} catch (Exception e) {
			throw TunneledException.wrap(e);
		}
	}

	@Override
	public void writeFrom(IBlob pBlob, boolean pConcat) {
		if (pConcat)
			throw new ScException("Concat write not implemented");

		// A ValueBlob source is shared by path and digest without copying any bytes, and the
		// reference is only added when this value is persisted; other blobs are copied through
		// their input stream.
		if (pBlob instanceof ValueBlob) {
			// TODO: Vérifier si les 2 blob sont dans la même manager
			ValueBlob vOther = (ValueBlob) pBlob;
			setNewPath(vOther.getPath(), vOther.getDigest());
		}else {
			try {
				writeFrom(pBlob.getInputStream(false));
			} catch (Exception e) {
				throw TunneledException.wrap(e);
			}
		}
		// The content type is copied from the source in both branches, after the path.
		fContentType = pBlob.getContentType();
	}

	@Override
	public OutputStream asOutputStream(boolean pConcat, boolean pEnsureBuffered) {
		if (pConcat)
			throw new ScException("Concat blob not implemented!");
		try {
			final IBlobBuilder vBlobBuilder = getBlobDbManager().newBlob();
			if (pEnsureBuffered)
				// Convertir le stream en buffer, écriture sur l'os du blob builder
				return new BufferedOutputStream(vBlobBuilder.getOutputStream()) {
					@Override
					public void close() throws IOException {
						super.close();
						setNewPath(vBlobBuilder.getBlobPath(), vBlobBuilder.getBlobDigest());
					}
				};
			else
				// Juste filtrer le stream pour récuperer les appels à close
				return new FilterOutputStream(vBlobBuilder.getOutputStream()) {
					// FilterOutputStream writes arrays one byte at a time by default; these
					// overrides hand whole arrays straight to the builder stream.
					@Override
					public void write(byte[] pB) throws IOException {
						out.write(pB);
					}

					@Override
					public void write(byte[] pB, int pOff, int pLen) throws IOException {
						out.write(pB, pOff, pLen);
					}

					@Override
					public void close() throws IOException {
						super.close();
						setNewPath(vBlobBuilder.getBlobPath(), vBlobBuilder.getBlobDigest());
					}
				};
		} catch (Exception e) {
			throw TunneledException.wrap(e);
		}
	}

	@Override
	public <RET extends IValue<IValueBlob>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
		ValueBlob vFrom = (ValueBlob) pFromValue;
		setNewPath(vFrom.getPath(), vFrom.getDigest());
		fContentType = vFrom.fContentType;
		return (RET) this;
	}

	@Override
	public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
		// Release or update the blob references
		if (pRemovedValue || fDirty) {
			// Clearing the flag first means a repeated onPersist with no new change does nothing
			// for a kept value.
			if (fDirty)
				fDirty = false;
			if (pRemovedValue) {
				// unmarshall makes sure fOriginalPath has been read from the stream before its
				// reference is released.
				unmarshall();
				IBlobDbMgr vBlobMgr = (IBlobDbMgr) getDb().getManager("blobManager");
				if (fOriginalPath != null)
					vBlobMgr.decrementRef(fOriginalPath, fOriginalDigest);
				fOriginalPath = null;
				fOriginalDigest = null;
			} else {
				IBlobDbMgr vBlobMgr = (IBlobDbMgr) getDb().getManager("blobManager");
				if (fOriginalPath != null && fOriginalPath != fPath)
					vBlobMgr.decrementRef(fOriginalPath, fOriginalDigest);
				if (fPath != null && fOriginalPath != fPath)
					vBlobMgr.incrementRef(fPath, fDigest);
				fOriginalPath = fPath;
				fOriginalDigest = fDigest;
			}
		}
	}

	/**
	 * Calls that keep the same path (both null, or equal strings) are ignored, so the value is not
	 * marked dirty and the digest is only replaced together with a path change.
	 */
	protected void setNewPath(String pPath, byte[] pDigest) {
		unmarshall();
		if (fPath == null && pPath == null)
			return;
		if (fPath != null && pPath != null && fPath.equals(pPath))
			return;

		fPath = pPath;
		fDigest = pDigest;
		setDirty();
	}

	protected IBlobDbMgr getBlobDbManager() {
		try {
			// Fails when the owner has no bound database; the error is logged with a hint and then
			// rethrown.
			return (IBlobDbMgr) fOwner.getDb().getManager("blobManager");
		} catch (RuntimeException e) {
			LogMgr.addMessage(e, "This value is not attached to a record with a binded database.");
			throw e;
		}
	}

	@Override
	protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
		// Stored layout: path string, digest bytes, content-type string, in the order
		// writeToStream emits them.
		fPath = pReader.getAsString();
		if (fPath.length() == 0)
			fPath = null;
		fDigest = pReader.getAsByteArray();
		fContentType = pReader.getAsString();
		// Only values loaded from the database take the read path as their original, so a value
		// built in memory starts with no blob to release.
		if (pInitFromDb) {
			fOriginalPath = fPath;
			fOriginalDigest = fDigest;
		}
	}

	@Override
	protected void writeToStream(IStructWriter pWriter) {
		// Goes through getPath and getDigest so that lazily read fields are decoded before they
		// are written back.
		pWriter.startValue(getStruct(), 0);
		pWriter.addAsString(getPath());
		pWriter.addAsByteArray(getDigest());
		pWriter.addAsString(fContentType);
		pWriter.endValue(getStruct());
	}

	@Override
	public void checkValue(CheckDb pCheckProcess, IValue<?> pValue, StringBuilder pResults) {
		// During the checkValues stage, each existing blob reports one reference to the manager's
		// checkIncrementRef.
		if (pCheckProcess.getCurrentStage() == CheckDb.ECheckStage.checkValues && isExist()) {
			((BlobDbMgr) getBlobDbManager()).checkIncrementRef(pCheckProcess, getPath(), getDigest());
		}
	}

	@Override
	public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue) {
		// During the rebuildValues stage, each existing blob adds one reference, so counts are
		// rebuilt from the records that use them.
		if (pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.rebuildValues && isExist()) {
			getBlobDbManager().incrementRef(getPath(), getDigest());
		}
	}
}
