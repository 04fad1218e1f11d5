package eu.velvevo.wspodb.wsp.src;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeBase;

import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** The current state of a node of a database workspace ({@link OdbWspDefinition}). */
public class OdbLiveSrcNode extends SrcNodeBase {

  protected final OdbWspDefinition fWspDef;
  protected final String fUri;

  public OdbLiveSrcNode(OdbWspDefinition pWspDef, String pUri) {
    fWspDef = pWspDef;
    fUri = pUri;
  }

  public OdbWspDefinition getWspDefinition() {
    return fWspDef;
  }

  @Override
  public String getSrcUri() {
    return fUri;
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    return new OdbLiveSrcNode(fWspDef, pUri);
  }

  @Override
  public int getContentStatus() {
    return fWspDef.getStatus(fUri);
  }

  @Override
  public long getContentSize() {
    return fWspDef.getSize(fUri);
  }

  @Override
  public long getLastModif() {
    return fWspDef.getLastModif(fUri);
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return new ByteArrayInputStream(fWspDef.read(fUri));
  }

  /** The content is written in the database when the stream is closed. */
  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return new ByteArrayOutputStream() {
      boolean fClosed;

      @Override
      public void close() throws IOException {
        if (fClosed) return;
        fClosed = true;
        fWspDef.write(fUri, toByteArray());
      }
    };
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    return fWspDef.listChildren(fUri, pStatusChilds, pListToAppend);
  }

  @Override
  public void createAsFile() throws Exception {
    if (getContentStatus() != 1) fWspDef.write(fUri, new byte[0]);
  }

  @Override
  public void createAsFolder() throws Exception {
    fWspDef.mkdir(fUri);
  }

  @Override
  public boolean removeSrc() throws Exception {
    return fWspDef.remove(fUri);
  }
}
