package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectable;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The content of a source node: a file, a folder, or nothing yet.
 */
public interface ISrcContent extends ISrcAspectable {

  /**
   * -1: no content (the node does not exist), 1: a file, 2: a folder.
   */
  int getContentStatus();

  /**
   * Size in bytes of a file; -1 when it is unknown or the content is not a file.
   */
  long getContentSize();

  /**
   * Date (ms since 1970) of the last change of this content; -1 when it does not exist or is unknown.
   */
  long getLastModif();

  /**
   * Mime type of the content, null when unknown.
   */
  String getContentType();

  /**
   * Reads the content of a file.
   *
   * @param pEnsureBuffered true: the stream is buffered.
   */
  InputStream newInputStream(boolean pEnsureBuffered) throws Exception;

  /**
   * Writes the content of a file, created (with its folders) if it does not exist, replaced
   * otherwise.
   *
   * @param pEnsureBuffered true: the stream is buffered.
   */
  OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception;

  /**
   * Adds to pListToAppend (a new list if null) the names of the children of this folder whose
   * content status is pStatusChilds (1: files, 2: folders; any other value: all children). Nothing
   * is added if this content is not a folder.
   */
  List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds);

  /**
   * Makes this content an empty file (with its parent folders) if it does not exist. Fails if it is
   * a folder.
   */
  void createAsFile() throws Exception;

  /**
   * Makes this content a folder (with its parent folders) if it does not exist. Fails if it is a
   * file.
   */
  void createAsFolder() throws Exception;

  /**
   * Removes this content (a folder with all its children).
   *
   * @return false if there was nothing to remove.
   */
  boolean removeSrc() throws Exception;
}
