package eu.velvevo.commons.syntax.json;

/**
 * Receives the events of one JSON value from a {@link JsonReader} (its holder), or from any event
 * source such as {@link JsonSerializerToHandler}.
 * <p>
 * A handler is installed in a holder by {@link #initHandler(JsonReader)}: it then gets the events
 * of the next value, including those of everything nested in it. Once that value is complete, the
 * holder gives the events back to the handler that was current before (its parent). So a handler
 * can delegate the value following a key to another handler by installing it from
 * {@link #setKey(CharSequence)}, and the whole content of an object just started to another one
 * by installing it with {@link #initHandlerInObject(JsonReader)} from {@link #xStartObject()}.
 * <p>
 * This base class ignores every value; subclasses override the x* hooks. The public event methods
 * keep track of the nesting depth and of the end of the value, so subclasses overriding them must
 * call the super method.
 */
public class JsonHandlerBase {

  /** Reader giving the events, null when events are pushed directly. */
  protected JsonReader fHolder;

  /** Handler current in the holder before this one. */
  protected JsonHandlerBase fParent;

  /** Objects and arrays opened and not yet closed within the value. */
  protected int fDepth;

  /** Installed by {@link #initHandlerInObject(JsonReader)}. */
  protected boolean fInObject;

  /**
   * Installs this handler in pHolder for the next value. Installing it again while it is already
   * current restarts it without changing its parent.
   * @return this handler.
   */
  public JsonHandlerBase initHandler(JsonReader pHolder) {
    // The parent is kept when the handler is already current; otherwise it would become its own
    // parent, and ending it would loop back to itself.
    if (pHolder.fHandler != this) {
      fParent = pHolder.fHandler;
      pHolder.fHandler = this;
    }
    fHolder = pHolder;
    fDepth = 0;
    fInObject = false;
    return this;
  }

  /**
   * Installs this handler in pHolder for the rest of the object just started: it gets the members
   * of that object, and its end, which is then also passed to the parent's
   * {@link #endObject()}.
   * @return this handler.
   */
  public JsonHandlerBase initHandlerInObject(JsonReader pHolder) {
    initHandler(pHolder);
    // The depth starts at 1 because the parent already received the start of the object. The
    // closing of that object brings the depth to 0 and ends this handler.
    fDepth = 1;
    fInObject = true;
    return this;
  }

  public void startObject() {
    // The depth is raised before the hook, so xStartObject and xEndObject see the same depth: 1
    // for a top object.
    fDepth++;
    xStartObject();
  }

  public void endObject() {
    xEndObject();
    // Lowered after the hook. A depth of 0 then means this handler's own value is complete, and
    // xEndValue ends the handler.
    fDepth--;
    xEndValue();
  }

  public void startArray() {
    fDepth++;
    xStartArray();
  }

  public void endArray() {
    xEndArray();
    fDepth--;
    xEndValue();
  }

  /**
   * The key of the next member of the current object.
   */
  public void setKey(CharSequence pKey) {
  }

  public void setString(CharSequence pValue) {
    // At depth 0 a scalar is the whole value and ends the handler at once. Inside a container the
    // depth is above 0, so the handler goes on.
    xSetString(pValue);
    xEndValue();
  }

  public void setNumber(double pValue) {
    xSetNumber(pValue);
    xEndValue();
  }

  public void setBoolean(boolean pValue) {
    xSetBoolean(pValue);
    xEndValue();
  }

  public void setNull() {
    xSetNull();
    xEndValue();
  }

  protected void xStartObject() {
  }

  protected void xEndObject() {
  }

  protected void xStartArray() {
  }

  protected void xEndArray() {
  }

  protected void xSetString(CharSequence pValue) {
  }

  protected void xSetNumber(double pValue) {
  }

  protected void xSetBoolean(boolean pValue) {
  }

  protected void xSetNull() {
  }

  /**
   * Called after each value completed at the current level (a scalar, the end of an object or
   * array, or a value consumed by a delegate handler); ends this handler once its own value is
   * complete.
   */
  protected void xEndValue() {
    // Uses <= 0 rather than == 0, so a depth that went negative also ends the handler.
    if (fDepth <= 0) {
      xEndHandler();
    }
  }

  /**
   * Gives the events back to the parent in the holder, and tells the parent its value is complete.
   */
  protected void xEndHandler() {
    JsonReader vHolder = fHolder;
    // The handler ends only while it is still current in its holder. Without a holder, or once
    // another handler has taken over, nothing happens.
    if (vHolder == null || vHolder.fHandler != this) {
      return;
    }
    JsonHandlerBase vParent = fParent;
    // The parent link is cleared so that a later initHandler starts from a clean state.
    fParent = null;
    vHolder.fHandler = vParent;
    if (vParent != null) {
      if (fInObject) {
        // This handler consumed the closing of the object the parent opened, so the parent gets
        // endObject to lower its own depth and run its end hooks. Example: a parent at depth 1
        // goes to 0 and ends.
        vParent.endObject();
      } else {
        // A delegate for one value only tells the parent that the value is done; the parent's
        // depth is unchanged.
        vParent.xEndValue();
      }
    }
  }
}
