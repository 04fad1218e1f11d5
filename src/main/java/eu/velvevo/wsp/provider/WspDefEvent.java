package eu.velvevo.wsp.provider;

/** A change of a workspace definition, sent by its provider to its listeners. */
public class WspDefEvent {

  public static final String TYPE_CREATED = "created";
  public static final String TYPE_DELETED = "deleted";
  public static final String TYPE_PROPERTIES_UPDATED = "propertiesUpdated";

  /**
   * Kept as given; the constructor does not check it against the TYPE_xxx constants.
   */
  protected String fEventType;
  /**
   * The workspace concerned. For TYPE_CREATED, it is the one the provider has just created.
   */
  protected IWspDefinition fWspDefinition;

  /** @param pEventType one of the TYPE_xxx constants (compared by reference). */
  public WspDefEvent(String pEventType, IWspDefinition pWspDefinition) {
    fEventType = pEventType;
    fWspDefinition = pWspDefinition;
  }

  public String getEventType() {
    return fEventType;
  }

  public IWspDefinition getWspDefinition() {
    return fWspDefinition;
  }
}
