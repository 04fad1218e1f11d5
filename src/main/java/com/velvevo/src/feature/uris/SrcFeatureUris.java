package com.velvevo.src.feature.uris;

/**
 * Helpers on the URIs of the source trees: "" for the root, else "/" followed by the names of the
 * nodes separated by "/" (see ISrcNode.getSrcUri()).
 */
public class SrcFeatureUris {

  /**
   * The last name of pUri: "/a/b.xml" gives "b.xml", "" gives "".
   */
  public static String extractLeafNameFromUri(String pUri) {
    // Without any "/", lastIndexOf gives -1, so the whole URI is the name.
    return pUri.substring(pUri.lastIndexOf('/') + 1);
  }

  /**
   * The URI of the parent of pUri: "/a/b.xml" gives "/a", "/a" gives "", and "" (the root has no
   * parent) gives null.
   */
  public static String extractParentUri(String pUri) {
    if (pUri.isEmpty()) return null;
    // Math.max turns the -1 of a URI without "/" into 0, so "a" gives "" as its parent, like "/a".
    return pUri.substring(0, Math.max(pUri.lastIndexOf('/'), 0));
  }

  /**
   * true when pUri is strictly below pAncestorUri: "/a" is an ancestor of "/a/b" but not of "/a" nor
   * of "/ab"; the root "" is an ancestor of every other URI.
   */
  public static boolean isAncestor(String pAncestorUri, String pUri) {
    // The length test keeps charAt in range, and the "/" after the prefix stops "/ab" from
    // counting as below "/a". For the root "", the first char must be "/".
    return pUri.length() > pAncestorUri.length() && pUri.startsWith(pAncestorUri) && pUri.charAt(pAncestorUri.length()) == '/';
  }

  /**
   * true when pUri is pAncestorUri or is below it (see {@link #isAncestor(String, String)}).
   */
  public static boolean isAncestorOrSameUri(String pAncestorUri, String pUri) {
    return pUri.equals(pAncestorUri) || isAncestor(pAncestorUri, pUri);
  }
}
