package eu.velvevo.orient.recordstruct;

import java.util.List;

/**
 * A value which is a list.
 */
public interface IValueList<E> extends IValue<List<E>>, List<E> {
}
