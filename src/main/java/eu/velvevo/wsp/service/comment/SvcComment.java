package eu.velvevo.wsp.service.comment;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * The comments inside the documents of the workspaces, kept as XML comments (see
 * {@link SvcCommentDialog}); the workspace is the dialog param. The service keeps the recent
 * comment actions, shared by its dialogs.
 */
public class SvcComment extends SvcWspBase {

  /**
   * One stack for each service, shared by all its dialogs.
   */
  protected final CommentActionsStack fCommentActionsStack = new CommentActionsStack();

  @Override
  public ISvcDialog newDialog() {
    // Each dialog gets the service's shared stack.
    return new SvcCommentDialog(this, fCommentActionsStack);
  }
}
