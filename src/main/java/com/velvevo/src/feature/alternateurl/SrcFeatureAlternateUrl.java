package com.velvevo.src.feature.alternateurl;

import com.velvevo.src.ISrcContent;

/**
 * Other ways to reach a content than its streams.
 */
public class SrcFeatureAlternateUrl {

  /**
   * Path of the local file or folder holding pContent, null when it is not on the disk (or when the
   * node changes the content of the file it stands on).
   */
  public static String getFilePath(ISrcContent pContent) {
    // No such aspect means no local file: null, not an exception. pContent must not be null.
    IAlternateUrlAspect vAspect = pContent.getAspect(IAlternateUrlAspect.TYPE);
    return vAspect != null ? vAspect.getFilePath() : null;
  }
}
