/*
 * Operations on an R engine: add, refresh or drop sources, register algorithms, run an algorithm
 * with parameters, list registrations as blobs, and give a redirect prefix.
 */
package eu.velvevo.core.service.rdriver;

import eu.velvevo.commons.stream.bytes.IBlob;

import java.util.Map;

public interface IRProcess {


  void addSource(String pId, String pParams);

  void removeSource(String pId);

  void refreshSource(String pId, String pParams);

  void registerAlgoByPath(String pAlgoId, String pFilePath);

  IBlob execAlgo(String pAlgoId, Map<String, Object> pParams);

  IBlob viewSources();

  IBlob viewAlgos();

  String getRedirectPrefix();
}
