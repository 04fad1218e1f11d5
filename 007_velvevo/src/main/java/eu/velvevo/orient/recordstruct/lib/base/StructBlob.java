/*
 * Struct for blob values: it turns null, an existing ValueBlob, an InputStream or an IBlob into a
 * ValueBlob attached to an owner, and creates lazily decoded ValueBlob instances when a record is
 * read.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.io.InputStream;

public class StructBlob extends StructAbstract<ValueBlob> {

	public StructBlob(int pCoreStructId) {
		// Length mode -1 means each body is prefixed by a one-byte size, as read by
		// StructReader.xReadLength.
		super(pCoreStructId, -1, null);
		// Registers the two Java types that toValue converts besides ValueBlob.
		addBindingSuperClass(InputStream.class);
		addBindingSuperClass(IBlob.class);
	}

	@Override
	public ValueBlob toValue(Object pPojo, IValueOwnerAware pOwner) {
		if (pPojo == null)
			return new ValueBlob(pOwner);
		// An existing ValueBlob is duplicated for the new owner rather than shared.
		if (pPojo instanceof ValueBlob)
			return (ValueBlob) ((ValueBlob) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
		if (pPojo instanceof InputStream) {
			ValueBlob result = new ValueBlob(pOwner);
			try {
				result.writeFrom((InputStream)pPojo);
				return result;
			} catch (Exception e) {
				throw TunneledException.wrap(e);
			}
		}
		
		// This is tested after InputStream, so an object that is both is read as a stream; checked
		// exceptions from either write come back unchecked through TunneledException.
		if (pPojo instanceof IBlob) {
			ValueBlob result = new ValueBlob(pOwner);
			try {
				result.writeFrom((IBlob)pPojo, false);
				return result;
			} catch (Exception e) {
				throw TunneledException.wrap(e);
			}
		}
		throw new ConversionException(this, pPojo);
	}

	@Override
	public ValueBlob readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
		// Only records the reader, its current position and the length; ValueBlob decodes the body
		// later.
		return new ValueBlob(pReader, pReader.getPosition(), pLen, pOwner);
	}

}
