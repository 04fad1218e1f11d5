package eu.velvevo.wsp.service.comment;

/**
 * A change made to the comments of a document: fAction is 1 (add), 2 (delete) or 3 (update), at
 * the place pOripath, giving the thread pCommentThread; fTime is when it was made.
 */
public class CommentAction {

  /**
   * Only 2 (delete) is tested, by CommentActionsStack#trackOripathEvolutions.
   */
  public int fAction;

  /**
   * Set at creation. It is compared with the clients' time stamps and with the retention.
   */
  public long fTime = System.currentTimeMillis();

  protected OriPath fOripath;

  protected CommentThread fCommentThread;

  public CommentAction(int pAction, OriPath pOripath, CommentThread pCommentThread) {
    fAction = pAction;
    fOripath = pOripath;
    fCommentThread = pCommentThread;
  }

  public OriPath getOripath() {
    return fOripath;
  }

  public CommentThread getCommentThread() {
    return fCommentThread;
  }
}
