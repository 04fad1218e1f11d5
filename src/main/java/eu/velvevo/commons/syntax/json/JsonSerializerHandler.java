package eu.velvevo.commons.syntax.json;

/**
 * Handler writing the value it receives into a serializer, so that a JSON text read by a
 * {@link JsonReader} can be copied into another output, possibly with members added by a
 * subclass.
 */
public class JsonSerializerHandler extends JsonHandlerBase {

  protected IJsonSerializer fSerializer;

  public JsonSerializerHandler(IJsonSerializer pSerializer) {
    fSerializer = pSerializer;
  }

  @Override
  public void setKey(CharSequence pKey) {
    // Whitespace of the read text is not kept: the serializer writes none.
    fSerializer.key(pKey);
  }

  @Override
  protected void xStartObject() {
    fSerializer.startObject();
  }

  @Override
  protected void xEndObject() {
    fSerializer.endObject();
  }

  @Override
  protected void xStartArray() {
    fSerializer.startArray();
  }

  @Override
  protected void xEndArray() {
    fSerializer.endArray();
  }

  @Override
  protected void xSetString(CharSequence pValue) {
    fSerializer.valString(pValue);
  }

  @Override
  protected void xSetNumber(double pValue) {
    // The reader gives every number as a double, so the copy is reformatted: 1.50 becomes 1.5 and
    // 1e2 becomes 100.
    fSerializer.valNumber(pValue);
  }

  @Override
  protected void xSetBoolean(boolean pValue) {
    fSerializer.valBoolean(pValue);
  }

  @Override
  protected void xSetNull() {
    fSerializer.valNull();
  }
}
