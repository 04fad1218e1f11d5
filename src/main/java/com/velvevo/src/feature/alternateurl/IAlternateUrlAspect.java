package com.velvevo.src.feature.alternateurl;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect of the contents that can be reached another way than by their streams.
 */
public interface IAlternateUrlAspect {

  /**
   * true: a local file path exposes the content, so a node that changes the content it wraps must
   * not pass it on.
   */
  ISrcAspectDef<IAlternateUrlAspect> TYPE = new SrcAspectDef<>("alternateUrl", true);

  /**
   * Path of the local file or folder holding the content, null when there is none.
   */
  String getFilePath();
}
