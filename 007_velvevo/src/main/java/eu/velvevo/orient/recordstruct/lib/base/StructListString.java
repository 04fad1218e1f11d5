/*
 * Struct for lists of strings whose body size uses the dynamic-length encoding (-6). It turns
 * null, a ValueListString or any List into a ValueListString for an owner, creates empty lists
 * with a given capacity, and wraps the reader position and length for later decoding.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.List;

public class StructListString extends StructAbstract<IValueList<String>> implements IStructList<IValueList<String>> {

	public StructListString(int pCoreStructId) {
		super(pCoreStructId, -6, null);
	}

	@Override
	public IValueList<String> toValue(Object pPojo, IValueOwnerAware pOwner) {
		if (pPojo == null)
			return new ValueListString(pOwner);
		// An existing ValueListString is copied for the new owner, so the two owners do not share
		// one list.
		if (pPojo instanceof ValueListString)
			return (IValueList<String>) ((IValueList<String>) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
		// Any List is accepted; the cast to List<String> is unchecked, so element types are not
		// verified at this point.
		if (pPojo instanceof List)
			return new ValueListString((List<String>) pPojo, pOwner);
		throw new ConversionException(this, pPojo);

	}

	@Override
	public IValueList<String> newValue(int pDefaultCapacity, IValueOwnerAware pOwner) {
		return new ValueListString(pDefaultCapacity, pOwner);
	}

	@Override
	public IValueList<String> readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
		return new ValueListString(pReader, pReader.getPosition(), pLen, pOwner);
	}

}
