package eu.velvevo.commons.syntax.json;

/**
 * Parses a JSON text into its Java form, as built by {@link JsonStandardHandler}: Map, List,
 * String, Integer, Long, Double, Boolean or null.
 */
public class JsonParser {

  /**
   * @throws eu.velvevo.commons.util.lang.ScException if pJson is not a JSON value.
   */
  public Object parseValue(CharSequence pJson) {
    JsonStandardHandler vHandler = new JsonStandardHandler();
    new JsonReader(vHandler).parseValue(pJson);
    // The text null also gives null here; a text that is not JSON throws instead.
    return vHandler.getRoot();
  }
}
