package eu.velvevo.commons.actlog;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field, or a getter without parameters, whose value is written in the activity log under
 * the given name. It is read on the activity type and on each object given to
 * {@link IActLogger#logActivity(IActLogType, Object...)}; private members are read too.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ActLogField {

  /**
   * Name of the field in the log entry.
   */
  String value();

}
