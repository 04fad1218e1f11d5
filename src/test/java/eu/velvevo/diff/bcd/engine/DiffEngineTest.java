/*
 * Compares two XML strings with the tree diff engine and its default schema, and checks the
 * human-readable differences, one per line, for reordered, added, removed and renamed children and
 * for whitespace and CDATA.
 */
package eu.velvevo.diff.bcd.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.service.xmldiff.SvcXmlDiffDialog;
import eu.velvevo.diff.tree.DiffTreeFactory;
import eu.velvevo.diff.tree.SkipWhiteSpaces;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Rules of the tree diff, with the default schema. */
class DiffEngineTest {

  /**
   * Both trees are built with the same context taken from the engine and skip whitespace-only
   * text, and an empty result string means no difference.
   */
  static String diff(String pBase, String pCandidate) {
    DiffEngine vEngine = new DiffEngine().setAnalyzerFinder(new DiffSchemaDefault().initDefault());
    IDiffContext vContext = vEngine.popContext();
    List<IDifference> vDiffs = vEngine.computeDifferences(DiffTreeFactory.get().buildBNodeFromDom(SvcXmlDiffDialog.parseDom(pBase), SkipWhiteSpaces.SINGLETON, vContext),
        DiffTreeFactory.get().buildCNodeFromDom(SvcXmlDiffDialog.parseDom(pCandidate), SkipWhiteSpaces.SINGLETON, vContext), vContext);
    return vDiffs.stream().map(IDifference::toHumanReadable).collect(Collectors.joining("\n"));
  }

  @Test
  void childrenAreAlignedThenMovedAddedOrRemoved() {
    // "three" moves to the front, d is added, and e keeps its place but loses its text.
    assertEquals("Moved element <i> from /r/i[3] to /r/i[1]\nAdded element <d> at /r/d\nRemoved text 'x' at /r/e/text()[1]",
        diff("<r><i>one</i><i>two</i><i>three</i><e>x</e></r>", "<r><i>three</i><i>one</i><i>two</i><d/><e/></r>"));
    // Another name is another node, never an update.
    assertEquals("Removed element <a> at /r/a\nAdded element <b> at /r/b", diff("<r><a/></r>", "<r><b/></r>"));
  }

  @Test
  void indentationAndCdataBoundsAreNoDifference() {
    // Indentation is skipped and a CDATA section equals the same characters escaped, yet a
    // trailing space inside text still counts, as the next check shows.
    assertEquals("", diff("<r>\n  <a x=\"1\">text <![CDATA[<b>]]></a>\n</r>", "<r><a x=\"1\">text &lt;b></a></r>"));
    assertEquals("Changed text at /r/a/text()[1]: 'text ' -> 'text'", diff("<r><a>text </a></r>", "<r><a>text</a></r>"));
  }
}
