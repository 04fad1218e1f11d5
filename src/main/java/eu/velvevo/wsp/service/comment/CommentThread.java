package eu.velvevo.wsp.service.comment;

import java.util.ArrayList;

/**
 * A thread of comments, held in a document by one XML comment whose text is
 * <code>&lt;commentThread closed="false"&gt;&lt;comment user="..." creationTime="..."
 * [updateTime="..." updateUser="..."]&gt;text&lt;/comment&gt;...&lt;/commentThread&gt;</code> (see {@link #toXml()}).
 */
public class CommentThread extends ArrayList<ScComment> {

  /** Status of a thread in an answer: listed, added, updated or removed since the client's time stamp. */
  public static final String sSTATUT_LIST = "list";
  /**
   * Values of fStatut. A thread starts as sSTATUT_LIST.
   */
  public static final String sSTATUT_ADD = "add";
  public static final String sSTATUT_UPDATE = "update";
  public static final String sSTATUT_REMOVE = "remove";

  /** Root element of the XML of a thread. */
  public static final String TAG_THREAD = "commentThread";
  public static final String TAG_COMMENT = "comment";

  protected String fOriPath;

  /**
   * A new thread is open.
   */
  protected boolean fClosed = false;

  protected boolean fExcludedThread = false;

  protected String fStatut = sSTATUT_LIST;

  /** The relative path of the XML comment in its document. */
  public String getOriPath() {
    return fOriPath;
  }

  public void setOriPath(String pOriPath) {
    fOriPath = pOriPath;
  }

  public boolean isClosed() {
    return fClosed;
  }

  public void setClosed(boolean pClosed) {
    fClosed = pClosed;
  }

  /** true when the commented node matches one of the exclude patterns of the request. */
  public boolean isExcludedThread() {
    return fExcludedThread;
  }

  public void setExcludedThread(boolean pExcluded) {
    fExcludedThread = pExcluded;
  }

  public String getStatut() {
    return fStatut;
  }

  public void setStatut(String pStatut) {
    fStatut = pStatut;
  }

  /** Closes the thread, or opens it again when pState is "open". */
  public void checkThread(String pState) {
    // Any value other than "open", null included, closes the thread.
    fClosed = !"open".equals(pState);
  }

  /**
   * The XML of the thread, fit for the content of an XML comment: '-' is written as a character
   * reference, so that the text holds no "--".
   */
  public String toXml() {
    StringBuilder vXml = new StringBuilder();
    // closed is written as true or false, which CommentSaxHandler reads back.
    vXml.append('<').append(TAG_THREAD).append(" closed=\"").append(fClosed).append("\">");
    for (ScComment vComment : this) {
      vXml.append('<').append(TAG_COMMENT);
      xAppendAtt(vXml, "user", vComment.getUser());
      xAppendAtt(vXml, "creationTime", vComment.getCreationTime());
      // Null values, such as a never updated comment's time and user, are left out and read back
      // as null.
      xAppendAtt(vXml, "updateTime", vComment.getUpdateTime());
      xAppendAtt(vXml, "updateUser", vComment.getUpdateUser());
      vXml.append('>');
      xAppendEscaped(vXml, vComment.getContent());
      vXml.append("</").append(TAG_COMMENT).append('>');
    }
    return vXml.append("</").append(TAG_THREAD).append('>').toString();
  }

  protected static void xAppendAtt(StringBuilder pXml, String pName, String pValue) {
    if (pValue == null) return;
    pXml.append(' ').append(pName).append("=\"");
    xAppendEscaped(pXml, pValue);
    pXml.append('"');
  }

  /**
   * Attribute values use double quotes, so '"' is escaped but '\'' need not be.
   */
  protected static void xAppendEscaped(StringBuilder pXml, String pText) {
    if (pText == null) return;
    for (int i = 0; i < pText.length(); i++) {
      char vChar = pText.charAt(i);
      switch (vChar) {
        case '<': pXml.append("&lt;"); break;
        case '>': pXml.append("&gt;"); break;
        case '&': pXml.append("&amp;"); break;
        case '"': pXml.append("&quot;"); break;
        // XML comment text may hold no "--" and may not end with '-'. E.g. "a--b" is written
        // "a&#45;&#45;b", and a parser reading that text as XML gets '-' back.
        case '-': pXml.append("&#45;"); break;
        default: pXml.append(vChar);
      }
    }
  }
}
