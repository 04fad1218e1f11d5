package eu.velvevo.diff.tree.api;

import eu.velvevo.diff.tree.impl.MarkType;

/**
 * Walks a diff tree from its root as a sequence of marks (see {@link MarkType}).
 */
public interface IDiffScanner<N extends IDiffNode> {

  /** Starts the walk on pNode, with the mark {@link MarkType#root}. */
  IDiffScanner<N> setRootNode(N pNode);

  N getRootNode();

  MarkType getCurrentMark();

  N getCurrentMarkNode();

  /** Offset of the current character in the text of a {@link MarkType#character} mark. */
  int getCurrentMarkCharOffset();

  /**
   * Character at getCurrentMarkCharOffset in the text of the current character mark.
   */
  char getCurrentMarkChar();

  /** Moves to the next mark and returns it; {@link MarkType#root} again ends the walk. */
  MarkType nextMark();

  /** Skips the rest of the current node: its end is the current mark. */
  MarkType goToEndNode();

  /** A scanner at the same position, moving on its own. */
  IDiffScanner<N> cloneScanner();
}
