/*
 * Declares the shared struct descriptors for users, groups, password history entries and the
 * group-membership link with its reverse-link collection. Each descriptor gets its own negative
 * ExtendedStructId. The value classes return these descriptors from getStruct().
 */
package eu.velvevo.userodb.config;

import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableCollection;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkProps;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksMUBsp;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.recordstruct.link.IStructLink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.StructLink;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.Struct;
import eu.velvevo.orient.recordstruct.types.TypesTree;
import eu.velvevo.userodb.struct.lib.ValueGroup;
import eu.velvevo.userodb.struct.lib.ValuePwdHisto;
import eu.velvevo.userodb.struct.lib.ValueUser;

/**
 * Static fields initialise in textual order, so REVLINKS_USER_ISMEMBER must stay declared above
 * LINK_USER_ISMEMBER, which passes it to setBidirLink; moved below, it would still be null at that
 * point.
 */
public class UserOdbTypes {

  /**
   * Pojo les contenant
   */
  public static final Struct<ValueUser> USER = new Struct<>(new ExtendedStructId(-1), ValueUser.class);
  public static final Struct<ValueGroup> GROUP = new Struct<>(new ExtendedStructId(-2), ValueGroup.class);

  /**
   * RevLinks des users-isMemberOf
   */
  public static final StructBigableCollection<ValueRevLinksMUBsp<?>> REVLINKS_USER_ISMEMBER = new StructBigableCollection<>(new ExtendedStructId(-3), ValueRevLinksMUBsp.class)
      .setStructTree(TypesTree.TREE_REVLINKS, 1024, 256);

  /**
   * Liens de groupes des Users
   */
  public static final IStructLink<ValueLinkProps<ValueString>> LINK_USER_ISMEMBER = new StructLink<>(new ExtendedStructId(-4), ValueLinkProps.class)
      .setBidirLink(REVLINKS_USER_ISMEMBER, IValueLink.OnLinkedDeletion.removeLinkValue);

  /**
   * Valeurs du propkey 'PwdHistos'
   */
  public static final Struct<ValuePwdHisto> PWDHISTO = new Struct<>(new ExtendedStructId(-5), ValuePwdHisto.class);

  /**
   * The body is empty, so calling it only forces class initialisation and thus creation of every
   * descriptor above; UserDbDriverConfig calls it as its last configuration step.
   */
  public static void init() {

  }
}
