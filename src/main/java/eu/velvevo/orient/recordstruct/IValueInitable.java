package eu.velvevo.orient.recordstruct;

import eu.velvevo.orient.recordstruct.impl.StructReader;

/**
 * A value created by its {@link eu.velvevo.orient.recordstruct.struct.Struct} through its no-arg
 * constructor, then initialised from a Java object or from a stream.
 */
public interface IValueInitable {

  /**
   * Used instead of initFromStream when the value is built from a Java object.
   */
  void initFromPojo(IStruct<?> pStruct, Object pPojo);

  /**
   * @param pReader positioned on the body of the value, which is pLen bytes long.
   * @param pInitFromDb true when the stream is the persisted form of the value.
   */
  void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb);
}
