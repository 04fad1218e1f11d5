package eu.velvevo.wsp.service.comment;

/**
 * One comment of a thread: its author, creation and last update times (milliseconds, as strings),
 * the last user who updated it and its text.
 */
public class ScComment {

  protected String fUser;

  protected String fCreationTime;

  protected String fUpdateTime;

  protected String fUpdateUser;

  protected String fContent;

  /**
   * pContent may be null until initContent, as CommentSaxHandler does at the end of the element.
   */
  public ScComment(String pUser, String pCreationTime, String pUpdateTime, String pContent) {
    fUser = pUser;
    fCreationTime = pCreationTime;
    fUpdateTime = pUpdateTime;
    fContent = pContent;
  }

  public String getUser() {
    return fUser;
  }

  public String getCreationTime() {
    return fCreationTime;
  }

  public String getUpdateTime() {
    return fUpdateTime;
  }

  public String getUpdateUser() {
    return fUpdateUser;
  }

  public String getContent() {
    return fContent;
  }

  /** pUser changes the text to pContent at pTime. */
  public void updateComment(String pContent, String pTime, String pUser) {
    // Text, time and user change together.
    fContent = pContent;
    fUpdateTime = pTime;
    fUpdateUser = pUser;
  }

  public void setUpdateTime(String pTime) {
    fUpdateTime = pTime;
  }

  public void setUpdateUser(String pUser) {
    fUpdateUser = pUser;
  }

  public void initContent(String pContent) {
    fContent = pContent;
  }
}
