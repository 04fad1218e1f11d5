/*
 * Interface exposing a root fragment model and a list of responses.
 */
package eu.velvevo.core.urldyn;

import java.util.List;

public interface IUrlDynMgr {

  public IUrlDynFragmentModel getRootFragmentModel();

  public List<IUrlDynResponse> getResponses();
}
