package eu.velvevo.wspodb.wsp.src;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

/** A read-only file of a database workspace: a content kept in its history. */
public class OdbReadOnlySrcNode extends SrcNodeBase {

  protected final String fUri;
  protected final byte[] fContent;
  protected final long fLastModif;

  public OdbReadOnlySrcNode(String pUri, byte[] pContent, long pLastModif) {
    fUri = pUri;
    fContent = pContent;
    fLastModif = pLastModif;
  }

  @Override
  public String getSrcUri() {
    return fUri;
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    return pUri.equals(fUri) ? this : ISrcNode.NULL;
  }

  @Override
  public int getContentStatus() {
    return 1;
  }

  @Override
  public long getContentSize() {
    return fContent.length;
  }

  @Override
  public long getLastModif() {
    return fLastModif;
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) {
    return new ByteArrayInputStream(fContent);
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    return pListToAppend != null ? pListToAppend : new java.util.ArrayList<>();
  }
}
