/*
 * Rebuilds a CommentThread from SAX events: the first element decides whether the text is a
 * thread, then each comment element opens an ScComment whose character data is collected until its
 * end tag adds it to the thread.
 */
package eu.velvevo.wsp.service.comment;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the text of an XML comment holding a thread ({@link CommentThread#toXml()}); no thread
 * when its root is not a commentThread.
 */
public class CommentSaxHandler extends DefaultHandler {

  protected CommentThread fThread;

  protected boolean fIsThread;

  protected StringBuilder fText;

  protected ScComment fComment;

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
    if (fThread == null && !fIsThread) {
      // The thread starts at a commentThread element in no namespace; any closed value other than
      // "true" leaves it open.
      fIsThread = CommentThread.TAG_THREAD.equals(pLocalName) && pUri.isEmpty();
      if (fIsThread) {
        fThread = new CommentThread();
        fThread.setClosed("true".equals(pAtts.getValue("closed")));
      }
    } else if (fIsThread && CommentThread.TAG_COMMENT.equals(pLocalName)) {
      fComment = new ScComment(pAtts.getValue("user"), pAtts.getValue("creationTime"), pAtts.getValue("updateTime"), null);
      fComment.setUpdateUser(pAtts.getValue("updateUser"));
      fText = new StringBuilder();
    }
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) {
    // Text is kept only inside a comment element, so whitespace between elements is dropped, and
    // text split over several calls is joined.
    if (fText != null) fText.append(pCh, pStart, pLength);
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) {
    if (fComment != null && CommentThread.TAG_COMMENT.equals(pLocalName)) {
      fComment.initContent(fText.toString());
      fThread.add(fComment);
      fComment = null;
      fText = null;
    }
  }

  /** The thread read, null if the comment held none. */
  public CommentThread getCommentThread() {
    return fThread;
  }
}
