package eu.velvevo.commons.syntax.json;

/**
 * Serializer sending what is written into it as events to a handler, for instance to a
 * {@link JsonStandardHandler} to get the Java form of what an {@link IJsonisable} writes. The
 * events go straight to the given handler, which must not install other handlers. Numbers are
 * passed as doubles; a string written in pieces (valStringStart...) is passed whole at its end.
 * It writes no text: {@link #getAppendable()} is null.
 */
public class JsonSerializerToHandler implements IJsonSerializer {

  protected JsonHandlerBase fHandler;

  /** Pieces of a string being written by valStringPush, null outside such a string. */
  protected StringBuilder fPendingString;

  public JsonSerializerToHandler(JsonHandlerBase pHandler) {
    fHandler = pHandler;
  }

  @Override
  public Appendable getAppendable() {
    return null;
  }

  @Override
  public JsonSerializerToHandler startObject() {
    fHandler.startObject();
    return this;
  }

  @Override
  public JsonSerializerToHandler endObject() {
    fHandler.endObject();
    return this;
  }

  @Override
  public JsonSerializerToHandler startArray() {
    fHandler.startArray();
    return this;
  }

  @Override
  public JsonSerializerToHandler endArray() {
    fHandler.endArray();
    return this;
  }

  @Override
  public JsonSerializerToHandler key(CharSequence pKey) {
    // Passed as a String so that a handler keeping the key holds no CharSequence that may change
    // later.
    fHandler.setKey(pKey.toString());
    return this;
  }

  @Override
  public JsonSerializerToHandler valString(Object pValue) {
    if (pValue == null) {
      // A null string becomes a JSON null, as in JsonSerializer.
      fHandler.setNull();
    } else {
      fHandler.setString(pValue.toString());
    }
    return this;
  }

  @Override
  public JsonSerializerToHandler valStringStart() {
    // Each call drops the pieces of a string not yet ended.
    fPendingString = new StringBuilder();
    return this;
  }

  @Override
  public JsonSerializerToHandler valStringPush(CharSequence pChars) {
    fPendingString.append(pChars);
    return this;
  }

  @Override
  public JsonSerializerToHandler valStringEnd() {
    String vValue = fPendingString.toString();
    // Back to "outside a string" before the handler runs.
    fPendingString = null;
    fHandler.setString(vValue);
    return this;
  }

  @Override
  public JsonSerializerToHandler valNumber(long pValue) {
    // Passed as a double: a long above 2^53 may change, 9007199254740993 arriving as
    // 9007199254740992.
    fHandler.setNumber(pValue);
    return this;
  }

  @Override
  public JsonSerializerToHandler valNumber(double pValue) {
    fHandler.setNumber(pValue);
    return this;
  }

  @Override
  public JsonSerializerToHandler valBoolean(boolean pValue) {
    fHandler.setBoolean(pValue);
    return this;
  }

  @Override
  public JsonSerializerToHandler valNull() {
    fHandler.setNull();
    return this;
  }
}
