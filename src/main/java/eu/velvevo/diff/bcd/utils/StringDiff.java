package eu.velvevo.diff.bcd.utils;

import java.util.LinkedList;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

/**
 * Character diff of two strings, through the diff-match-patch library.
 */
public class StringDiff {

  /**
   * The names must stay those of the library's Operation: values go across by name, and a mismatch
   * throws IllegalArgumentException.
   */
  public enum Operation {
    DELETE, INSERT, EQUAL
  }

  /** One part of a diff: a text deleted from the first string, inserted, or common to both. */
  public static class Diff {
    public Operation operation;
    public String text;

    public Diff(Operation pOperation, String pText) {
      operation = pOperation;
      text = pText;
    }

    @Override
    public String toString() {
      return operation + ":" + text;
    }
  }

  protected final DiffMatchPatch fDmp = new DiffMatchPatch();

  /** The parts turning pText1 into pText2. */
  public LinkedList<Diff> diff_main(String pText1, String pText2) {
    return xFrom(fDmp.diffMain(pText1, pText2));
  }

  /** Merges the parts into units a reader makes sense of (words rather than scattered letters). */
  public void diff_cleanupSemantic(LinkedList<Diff> pDiffs) {
    LinkedList<DiffMatchPatch.Diff> vDiffs = xTo(pDiffs);
    fDmp.diffCleanupSemantic(vDiffs);
    pDiffs.clear();
    pDiffs.addAll(xFrom(vDiffs));
  }

  /** Number of inserted, deleted or substituted characters. */
  public int diff_levenshtein(LinkedList<Diff> pDiffs) {
    return fDmp.diffLevenshtein(xTo(pDiffs));
  }

  /**
   * Copies each part, so edits to the result do not reach the library's list.
   */
  protected static LinkedList<Diff> xFrom(LinkedList<DiffMatchPatch.Diff> pDiffs) {
    LinkedList<Diff> vResult = new LinkedList<>();
    for (DiffMatchPatch.Diff vDiff : pDiffs) vResult.add(new Diff(Operation.valueOf(vDiff.operation.name()), vDiff.text));
    return vResult;
  }

  protected static LinkedList<DiffMatchPatch.Diff> xTo(LinkedList<Diff> pDiffs) {
    LinkedList<DiffMatchPatch.Diff> vResult = new LinkedList<>();
    for (Diff vDiff : pDiffs) vResult.add(new DiffMatchPatch.Diff(DiffMatchPatch.Operation.valueOf(vDiff.operation.name()), vDiff.text));
    return vResult;
  }
}
