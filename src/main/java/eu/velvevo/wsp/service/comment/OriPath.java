package eu.velvevo.wsp.service.comment;

/**
 * The place of a comment in a document: "&lt;refUri&gt;#&lt;relative path&gt;[@&lt;comment order&gt;]".
 * The relative path gives the child indices from the document's first child ("0"), each index
 * counting every node type: "0/2/1" is the second child of the third child of the root. The
 * comment order, when given, addresses one comment inside the thread held by the XML comment at
 * that path (-1: the whole thread). E.g. "/a.note#0/3@1" is the second comment of the thread
 * held by the fourth child of the root of /a.note.
 */
public class OriPath {

  protected String fRefUri;

  protected String fRelativePath;

  protected int fRelativeCommentOrder = -1;

  public OriPath(String pOriPath) throws Exception {
    // The last '#' splits, so a refUri holding '#' stays whole.
    int vSharp = pOriPath.lastIndexOf('#');
    if (vSharp < 0) throw new Exception("Oripath '" + pOriPath + "' has no relative path (refUri#path).");
    fRefUri = pOriPath.substring(0, vSharp);
    String vPath = pOriPath.substring(vSharp + 1);
    // '@' is searched for only after the '#'.
    int vAt = vPath.indexOf('@');
    if (vAt >= 0) {
      // A non-number throws NumberFormatException. A negative order such as "@-1" is accepted.
      fRelativeCommentOrder = Integer.parseInt(vPath.substring(vAt + 1));
      vPath = vPath.substring(0, vAt);
    }
    // The path must start at 0: "0/3" passes, "1/2" and "" do not.
    if (!vPath.matches("0(/\\d+)*")) throw new Exception("Oripath '" + pOriPath + "': invalid relative path '" + vPath + "'.");
    fRelativePath = vPath;
  }

  public String getRefUri() {
    return fRefUri;
  }

  /** The relative path, e.g. "0/2/1". */
  public String getRelativePathAsString() {
    return fRelativePath;
  }

  /** The child indices of the relative path, the first one being the root's (0). */
  public int[] getRelativePath() {
    // Parsed anew on each call. An index too large for an int throws NumberFormatException here.
    String[] vSteps = fRelativePath.split("/");
    int[] vResult = new int[vSteps.length];
    for (int i = 0; i < vSteps.length; i++) vResult[i] = Integer.parseInt(vSteps[i]);
    return vResult;
  }

  /** The order of the comment in its thread, -1 for the whole thread. */
  public int getRelativeCommentOrder() {
    return fRelativeCommentOrder;
  }

  public void setRelativeCommentOrder(int pOrder) {
    fRelativeCommentOrder = pOrder;
  }

  @Override
  public String toString() {
    // Order -1 is left out, so "x#0/1@-1" is written "x#0/1".
    return fRefUri + '#' + fRelativePath + (fRelativeCommentOrder != -1 ? "@" + fRelativeCommentOrder : "");
  }
}
