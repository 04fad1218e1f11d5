package eu.velvevo.diff.bcd.difference;

import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.diff.bcd.utils.StringDiff;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

import java.util.LinkedList;

import org.xml.sax.ContentHandler;

/**
 * A changed value given as the parts of its text diff. XML: &lt;sd:update xpB xpC&gt; holding, in
 * order, &lt;sd:eq&gt; (common text), &lt;sd:del&gt; (text of the base only) and &lt;sd:ins&gt;
 * (text of the candidate only).
 */
public class UpdateValueDelta extends UpdateValue {

  /**
   * Null until first needed when the object is built with a StringDiff.
   */
  protected LinkedList<StringDiff.Diff> fDeltas;
  protected StringDiff fStringDiff;

  public UpdateValueDelta(IDiffBNode pBase, IDiffCNode pCandidate, LinkedList<StringDiff.Diff> pDeltas) {
    super(pBase, pCandidate);
    fDeltas = pDeltas;
  }

  /** The parts are computed by pStringDiff when first needed. */
  public UpdateValueDelta(IDiffBNode pBase, IDiffCNode pCandidate, StringDiff pStringDiff) {
    super(pBase, pCandidate);
    fStringDiff = pStringDiff;
  }

  public LinkedList<StringDiff.Diff> getDeltas() {
    // Computed on the first call and kept; this needs fStringDiff when no deltas were given.
    if (fDeltas == null) {
      LinkedList<StringDiff.Diff> vDeltas = fStringDiff.diff_main(fBase.getValue(), fCandidate.getValue());
      fStringDiff.diff_cleanupSemantic(vDeltas);
      // Stored only after cleanup, so toHumanReadable and the XML show the same parts.
      fDeltas = vDeltas;
    }
    return fDeltas;
  }

  /** The parts inline: deleted texts as [-text-], inserted texts as {+text+}. */
  @Override
  public String toHumanReadable() {
    // Example: base "red car" and candidate "blue car" can read "Changed text at /p:
    // '[-red-]{+blue+} car'".
    StringBuilder vBuf = new StringBuilder("Changed text at ").append(fBase.getXPath(EXpMode.localName)).append(": '");
    for (StringDiff.Diff vDiff : getDeltas()) {
      switch (vDiff.operation) {
      case DELETE:
        vBuf.append("[-").append(vDiff.text).append("-]");
        break;
      case INSERT:
        vBuf.append("{+").append(vDiff.text).append("+}");
        break;
      default:
        // Common text is written unmarked.
        vBuf.append(vDiff.text);
      }
    }
    return vBuf.append("'").toString();
  }

  @Override
  protected void xWriteValues(ContentHandler pHandler, SaxAttributes pAtts) throws Exception {
    for (StringDiff.Diff vDiff : getDeltas()) {
      // Each part becomes its own element, in order; any operation other than DELETE or INSERT is
      // written as eq.
      xTextElt(pHandler, pAtts, vDiff.operation == StringDiff.Operation.DELETE ? "del" : vDiff.operation == StringDiff.Operation.INSERT ? "ins" : "eq", vDiff.text);
    }
  }
}
