package com.velvevo.src;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The content of a source node: a file, a folder, or nothing yet.
 * <p>
 * Minimal form: the members the user stores use. The full source-node API extends this interface.
 * </p>
 */
public interface ISrcContent {

  /**
   * -1: no content (the node does not exist), 1: a file, 2: a folder.
   */
  int getContentStatus();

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
   * Removes this content (a folder with all its children). Nothing is done if it does not exist.
   */
  void removeSrc() throws Exception;
}
