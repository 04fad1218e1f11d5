package eu.velvevo.commons.actlog;

/**
 * Type of an activity log entry. Besides its IRI, its {@link ActLogField} members are written in
 * each entry of this type.
 */
public interface IActLogType {

  /**
   * Identifier of the type, e.g. "session:login".
   */
  String getIRI();

}
