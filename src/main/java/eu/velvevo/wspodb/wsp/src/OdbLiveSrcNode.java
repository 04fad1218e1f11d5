package eu.velvevo.wspodb.wsp.src;

import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** The current state of a node of a database workspace ({@link OdbWspDefinition}). */
public class OdbLiveSrcNode extends OdbWspSrcNodeAbstract {

  protected final OdbWspDefinition fWspDef;

  public OdbLiveSrcNode(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
    fWspDef = pWspDef;
  }

  @Override
  public StatelessSrcNode getStatelessNode(boolean pCheckWspOwner) {
    return (StatelessSrcNode) fWspDef.getStatelessRoot().findNodeByUri(fUri);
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
