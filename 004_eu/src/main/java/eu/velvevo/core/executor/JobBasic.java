/*
 * Keeps a job's properties in one map that is also its JSON form: initFromJson and setProps store
 * the given map as is, writeJson emits it as a single value, and getProps returns the same map.
 */
package eu.velvevo.core.executor;

import eu.velvevo.commons.syntax.json.IJsonSerializer;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class JobBasic extends JobAbstract {

  protected Map<String, Object> fProps;

  public JobBasic() {
  }

  public JobBasic(Map<String, Object> pProps) {
    initFromJson(pProps);
  }

  @Override
  public IJob initFromJson(Map<String, Object> pJson) {
    fProps = pJson;
    return this;
  }

  @Override
  public void writeJson(@NotNull IJsonSerializer pJson) {
    pJson.val(fProps);
  }

  @Override
  public Map<String, Object> getProps() {
    return fProps;
  }

  /**
   * Creates an empty HashMap on first use, so callers can add keys after the no-argument
   * constructor, where getProps would still return null.
   */
  public Map<String, Object> getOrCreateProps() {
    if (fProps == null) {
      fProps = new HashMap<>();
    }
    return fProps;
  }

  public void setProps(Map<String, Object> pProps) {
    fProps = pProps;
  }

}
