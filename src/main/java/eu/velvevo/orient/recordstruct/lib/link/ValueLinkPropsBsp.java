package eu.velvevo.orient.recordstruct.lib.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueLink;

import java.util.Objects;

/**
 * Link value with properties whose reverse entry depends on the link state (its properties, and in
 * subclasses other data of the linker): when this state changes, the reverse entry is moved. The
 * state as last persisted is given by {@link #getOriginalLink()}.
 * 
 * @param <BSP> the kind of state kept on the reverse side.
 */
public class ValueLinkPropsBsp<P extends IValue<?>, BSP extends IValue<?>> extends ValueLinkProps<P> {

  /** Properties as last persisted. */
  protected P fOriginalProps;

  /**
   * The link as last persisted.
   */
  protected class OriginalLink implements ILink {

    @Override
    public ORID getLinkerId() {
      return ValueLinkPropsBsp.this.getLinkerId();
    }

    @Override
    public ORID getLinkedId() {
      return fOriginalLinkedId;
    }

    @Override
    public IStruct<?> getLinkStruct() {
      return fStruct;
    }

    @Override
    public IValue<?> getLinkProperties() {
      return fOriginalProps;
    }

    @Override
    public <RET extends IValueLink> RET getLinkValueInLinker() {
      return (RET) ValueLinkPropsBsp.this;
    }

    @Override
    public <T> T getAdapted(Class<T> pInterface) {
      // Only this class itself is adapted to. Other interfaces give null.
      return pInterface.isInstance(this) ? (T) this : null;
    }
  }

  public ValueLinkPropsBsp() {
  }

  @Override
  protected boolean isBspDirty() {
    // Relies on the equals of the props value. Two null props count as equal.
    return !Objects.equals(fOriginalProps, fProps);
  }

  @Override
  protected ILink getOriginalLink() {
    // Must be called before onLinkPersisted, which overwrites the original state it reads. When
    // nothing changed, this link itself stands for the original.
    return isBspDirty() ? new OriginalLink() : this;
  }

  @Override
  protected void onLinkRead(boolean pInitFromDb) {
    // Outside the database, the original props stay null, like fOriginalLinkedId.
    if(pInitFromDb) fOriginalProps = fProps;
  }

  @Override
  protected void onLinkPersisted() {
    // Called at the end of onPersist, after the reverse entries were moved.
    fOriginalProps = fProps;
  }
}
