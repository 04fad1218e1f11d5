package eu.velvevo.commons.syntax.json;

/**
 * An object that writes itself as one JSON value.
 */
public interface IJsonisable {

  /**
   * Writes this object as one value (an object most of the time) into pJson.
   */
  void writeJson(IJsonSerializer pJson);
}
