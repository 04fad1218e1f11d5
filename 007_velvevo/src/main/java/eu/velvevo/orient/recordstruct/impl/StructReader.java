/*
 * Decodes typed values from a byte buffer in which each value starts with a one-byte core struct
 * id, optional extended id bytes and, for variable-size structs, an encoded length. getAsValue
 * resolves the struct through xGetStruct, reads the length through xReadLength, lets the struct
 * decode the body and then forces the cursor to the body's end. A stack of owners is shared with
 * struct readers: callers push an owner before reading nested values and pop it afterwards, and
 * the top owner is handed to each decoded value.
 */
package eu.velvevo.orient.recordstruct.impl;

import com.orientechnologies.common.exception.OException;

import eu.velvevo.commons.util.coder.BytesReader;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;
import eu.velvevo.orient.recordstruct.struct.StructProvider;

import java.util.ArrayList;

public class StructReader extends BytesReader {

	/**
	 * Owner stack with its top at the end of the list; it is empty unless filled by the
	 * three-argument constructor or pushOwner.
	 */
	protected ArrayList<IValueOwnerAware> fStackOwners = new ArrayList<IValueOwnerAware>();

	public StructReader(byte[] pBuffer) {
		super(pBuffer);
	}

	public StructReader(byte[] pBuffer, int pPosition) {
		super(pBuffer, pPosition);
	}

	public StructReader(byte[] pBuffer, int pPosition, IValueOwnerAware pRootOwner) {
		super(pBuffer, pPosition);
		fStackOwners.add(pRootOwner);
	}
	
	public void pushOwner(IValueOwnerAware pOwner) {
		fStackOwners.add(pOwner);
	}
	
	/**
	 * Pops the top owner; each call must match an earlier push, since removing from an empty
	 * ArrayList throws IndexOutOfBoundsException.
	 */
	public void popOwner() {
		fStackOwners.remove(fStackOwners.size()-1);
	}
	
	/**
	 * Returns null instead of failing when no owner has been pushed.
	 */
	public IValueOwnerAware peekOwner() {
		int vSize = fStackOwners.size();
		return vSize>0 ? fStackOwners.get(fStackOwners.size()-1) : null;
	}

	public <RET extends IValue<?>> RET getAsValue() {
		// Masking with 255 turns the signed byte into 0..255, so the byte 0xC8 gives id 200 rather
		// than -56.
		int vCoreStructId = fBuffer[fPosition++] & 255;
		IStruct<IValue> vStruct = xGetStruct(vCoreStructId);
		int vLen = xReadLength(vStruct, vCoreStructId);
		int vStartBody = fPosition;
		IValue<?> vValue = vStruct.readValue(this, vLen, peekOwner());
		// Resetting to body start plus length keeps the cursor right even when the struct reads
		// only part of its body, or none of it, as StructBlob.readValue does by recording just the
		// position and length.
		fPosition = vStartBody + vLen;
		return (RET) vValue;
	}
	
	public <RET extends IValue<?>> RET getAsValueOrNull() {
		IValue<?> vValue = getAsValue();
		// The shared ValueNull.NULL instance is matched by identity and turned into Java null.
		return vValue==ValueNull.NULL ? null : (RET) vValue;
	}
	
	/**
	 * Consumes the same header as getAsValue, then jumps over the body without decoding it.
	 */
	public void skipValue() {
		int vCoreStructId = fBuffer[fPosition++] & 255;
		IStruct<IValue> vStruct = xGetStruct(vCoreStructId);
		int vLen = xReadLength(vStruct, vCoreStructId);
		fPosition += vLen;
	}

	/**
	 * When the core id maps to a CoreExtStruct, the next 1 to 5 bytes are read as the extended id.
	 * For example, an extended id length of 2 reads two bytes and moves the cursor on by 2. Any
	 * other extended length reads nothing and returns the CoreExtStruct itself. Unknown ids throw
	 * ScException listing the bytes read.
	 */
	public IStruct<IValue> xGetStruct(int pCoreStructId) {
		IStruct<IValue> vStruct = StructProvider.getStructByCoreId(pCoreStructId);
		if (vStruct == null) throw new ScException("Struct unknown : coredStrucId=" + pCoreStructId);
		if (vStruct.getClass() == StructAbstract.CoreExtStruct.class) {
			StructAbstract.CoreExtStruct vCoreExtStruct = (StructAbstract.CoreExtStruct) vStruct;
			switch (vCoreExtStruct.getExtendedIdLength()) {
			case 1:
				vStruct = ((StructAbstract.CoreExtStruct) vStruct).getStruct(fBuffer[fPosition++]);
				if (vStruct == null) throw new ScException("Struct unknown : coredStrucId=" + pCoreStructId + " extStructId=" + fBuffer[fPosition - 1]);
				break;
			case 2:
				// Java evaluates arguments left to right, so the bytes reach getStruct in buffer
				// order.
				vStruct = ((StructAbstract.CoreExtStruct) vStruct).getStruct(fBuffer[fPosition++], fBuffer[fPosition++]);
				if (vStruct == null) throw new ScException("Struct unknown : coredStrucId=" + pCoreStructId + " extStructId=" + fBuffer[fPosition - 2] + "-" + fBuffer[fPosition - 1]);
				break;
			case 3:
				vStruct = ((StructAbstract.CoreExtStruct) vStruct).getStruct(fBuffer[fPosition++], fBuffer[fPosition++], fBuffer[fPosition++]);
				if (vStruct == null) throw new ScException("Struct unknown : coredStrucId=" + pCoreStructId + " extStructId=" + fBuffer[fPosition - 3] + "-" + fBuffer[fPosition - 2] + "-" + fBuffer[fPosition - 1]);
				break;
			case 4:
				vStruct = ((StructAbstract.CoreExtStruct) vStruct).getStruct(fBuffer[fPosition++], fBuffer[fPosition++], fBuffer[fPosition++], fBuffer[fPosition++]);
				if (vStruct == null) throw new ScException("Struct unknown : coredStrucId=" + pCoreStructId + " extStructId=" + fBuffer[fPosition - 4] + "-" + fBuffer[fPosition - 3] + "-" + fBuffer[fPosition - 2] + "-" + fBuffer[fPosition - 1]);
				break;
			
			case 5:
				vStruct = ((StructAbstract.CoreExtStruct) vStruct).getStruct(fBuffer[fPosition++], fBuffer[fPosition++], fBuffer[fPosition++], fBuffer[fPosition++], fBuffer[fPosition++]);
				if (vStruct == null) throw new ScException("Struct unknown : coredStrucId=" + pCoreStructId + " extStructId=" + fBuffer[fPosition - 5]+ "-" + fBuffer[fPosition - 4] + "-" + fBuffer[fPosition - 3] + "-" + fBuffer[fPosition - 2] + "-" + fBuffer[fPosition - 1]);
				break;
			}
		}
		return vStruct;
	}

	/**
	 * A non-negative predefined length is a fixed body size with no length bytes in the stream.
	 * Negative values choose the length encoding: -1 one byte, -2 a short, -4 an int, -6 a
	 * dynamic-length int, and any other negative throws OException. For example, StructBlob
	 * declares -1, so its body length comes from a single byte.
	 */
	public int xReadLength(IStruct<IValue> pStruct, int pOriginalCoreStructId) {
		int vLen = pStruct.getPredefinedLength();
		if (vLen < 0) {
			switch (vLen) {
			case -6:
				return getAsIntDynLength();
			case -4:
				return getAsInteger();
			case -2:
				return getAsShort();
			case -1:
				return getAsByte();
			default:
				throw new OException();
			}
		}

		return vLen;
	}

}
