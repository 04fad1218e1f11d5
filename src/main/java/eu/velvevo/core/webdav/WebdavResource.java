package eu.velvevo.core.webdav;

import java.util.Date;

/**
 * A resource listed in a PROPFIND answer ({@link HttpRespPropfind}). A property left null (or a
 * negative length) is not listed.
 */
public class WebdavResource {

  protected final String fPath;
  protected final String fDisplayName;
  protected final String fResourceType;
  protected final Date fCreationDate;
  protected final Date fModifDate;
  protected final long fContentLength;

  /**
   * @param pPath path of the resource on the server (not encoded), e.g. "/a/u/userDatas/docs/".
   * @param pResourceType "collection" for a folder, "" for a file.
   */
  public WebdavResource(String pPath, String pDisplayName, String pResourceType, Date pCreationDate, Date pModifDate, long pContentLength) {
    // Values are kept as given, unchecked: null or a negative length are allowed and mean an
    // unlisted property. The Dates are shared, not copied.
    fPath = pPath;
    fDisplayName = pDisplayName;
    fResourceType = pResourceType;
    fCreationDate = pCreationDate;
    fModifDate = pModifDate;
    fContentLength = pContentLength;
  }

  public String getPath() {
    return fPath;
  }

  public String getDisplayName() {
    return fDisplayName;
  }

  public String getResourceType() {
    return fResourceType;
  }

  public Date getCreationDate() {
    return fCreationDate;
  }

  public Date getModifDate() {
    return fModifDate;
  }

  public long getContentLength() {
    return fContentLength;
  }
}
