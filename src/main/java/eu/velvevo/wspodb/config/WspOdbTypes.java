package eu.velvevo.wspodb.config;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.wspodb.struct.lib.ValueScId;
import eu.velvevo.wspodb.struct.lib.ValueSrcContent;

/**
 * The structs of the database workspaces. Struct ids are written with the values: they must never
 * change (-20 and on, apart from the ids of the users).
 */
public class WspOdbTypes {

  /** A node of a source tree (the roots in the cluster roots). */
  public static final ValueSrcContent.StructSrcContent SRC_CONTENT_ID = new ValueSrcContent.StructSrcContent(new ExtendedStructId(-20));

  /** The extension holding the scId of a node (of a root: the code of its workspace). */
  public static final ValueScId.StructScId SCID = new ValueScId.StructScId(new ExtendedStructId(-21), "scId");

  /** Link to a child whose name is not checked against its key (none here: children links are {@link TypesBase#LINK}). */
  public static final IStruct<?> LINK_SRC_HASCHILD_LN = null;

  /** Forces the structs above to be created. */
  public static void init() {
  }
}
