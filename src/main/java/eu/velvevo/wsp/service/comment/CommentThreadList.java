package eu.velvevo.wsp.service.comment;

import java.util.ArrayList;

/** The comment threads of a document, with the time they were read at (the client's next time stamp). */
public class CommentThreadList extends ArrayList<CommentThread> {

  /**
   * Given back to the client as the time stamp of its next request.
   */
  public long fTimeStamp;
}
