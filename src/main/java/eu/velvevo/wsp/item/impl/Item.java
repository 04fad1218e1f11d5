/*
 * An item as read through its item type. It holds its type, a status, its reference attributes and
 * its content problems, and writes all of them as an item XML element. The attribute and problem
 * lists stay null until their first add, and every reader treats null as empty. The status starts
 * at 1 and turns to -1 as soon as a content error is added.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Item extends ItemDef implements IItem {

  /** A reference of the item to another node. */
  public static class RefAttr implements IItemAttr {
    protected String fRefUri;

    public RefAttr(String pRefUri) {
      fRefUri = pRefUri;
    }

    @Override
    public String getAttrType() {
      return "Ref";
    }

    @Override
    public String getRefUri() {
      return fRefUri;
    }

    @Override
    public void setRefUri(String pRefUri) {
      fRefUri = pRefUri;
    }
  }

  protected IItemType fItemType;
  /**
   * Starts at 1 (valid). Here only addContentError lowers it, to -1; setStatus may put any value,
   * such as 0 for an unknown type.
   */
  protected int fStatus = 1;
  /**
   * Null until the first addAttr; countAttrs gives 0 and getAttrs an empty iterator in that case.
   */
  protected List<IItemAttr> fAttrs;
  protected List<IItemProblem> fProblems;

  public Item(IHWorkspace pWsp, String pSrcUri, String pSrcId) {
    super(pWsp, pSrcUri, pSrcId);
  }

  /**
   * Overrides the lookup of ItemDef: gives only the type stored by setItemType, null before it is
   * called.
   */
  @Override
  public IItemType getItemType() {
    return fItemType;
  }

  public void setItemType(IItemType pItemType) {
    fItemType = pItemType;
  }

  @Override
  public int getStatus() {
    return fStatus;
  }

  public void setStatus(int pStatus) {
    fStatus = pStatus;
  }

  @Override
  public int countAttrs() {
    return fAttrs == null ? 0 : fAttrs.size();
  }

  @Override
  public Iterator<IItemAttr> getAttrs() {
    return fAttrs == null ? Collections.emptyIterator() : fAttrs.iterator();
  }

  public void addAttr(IItemAttr pAttr) {
    if (fAttrs == null) fAttrs = new ArrayList<>();
    fAttrs.add(pAttr);
  }

  @Override
  public void addContentError(String pCode, String pMessage, String pDetails) {
    if (fProblems == null) fProblems = new ArrayList<>();
    fProblems.add(new ItemProblem("Error", pCode, pMessage, pDetails));
    // Any error makes the item invalid, even after setStatus put another value.
    fStatus = -1;
  }

  @Override
  public IItemProblem getContentProblemByCode(String pCode) {
    // Scans in the order of adding and returns the first match, so with duplicate codes the later
    // problems are never found.
    if (fProblems != null) for (IItemProblem vPb : fProblems) if (vPb.getProblemCode().equals(pCode)) return vPb;
    return null;
  }

  @Override
  public Iterator<IItemProblem> getContentProblems() {
    return fProblems == null ? Collections.emptyIterator() : fProblems.iterator();
  }

  @Override
  public void writeItem(java.io.Writer pWriter) throws Exception {
    eu.velvevo.commons.syntax.xml.XmlWriterAppendable vWriter = new eu.velvevo.commons.syntax.xml.XmlWriterAppendable(pWriter);
    vWriter.writeStartTag("item");
    vWriter.writeAttribute("uri", getSrcUri());
    // The id and model attributes are written only when known, while uri and st always are.
    if (getSrcId() != null) vWriter.writeAttribute("id", getSrcId());
    vWriter.writeAttribute("st", Integer.toString(fStatus));
    if (fItemType != null) vWriter.writeAttribute("model", fItemType.getCode());
    vWriter.writeEndOpenTag();
    for (Iterator<IItemAttr> vIt = getAttrs(); vIt.hasNext();) {
      IItemAttr vAttr = vIt.next();
      // Only RefAttr attributes are written, each as an empty ref element; other IItemAttr kinds
      // are left out.
      if (vAttr instanceof RefAttr) {
        vWriter.writeStartTag("ref");
        vWriter.writeAttribute("uri", ((RefAttr) vAttr).getRefUri());
        vWriter.writeEndEmptyTag();
      }
    }
    for (Iterator<IItemProblem> vIt = getContentProblems(); vIt.hasNext();) {
      IItemProblem vPb = vIt.next();
      vWriter.writeStartTag("problem");
      vWriter.writeAttribute("code", vPb.getProblemCode());
      // The message is written only when not null; the details and the problem type are never
      // written.
      if (vPb.getProblemMessage() != null) vWriter.writeAttribute("msg", vPb.getProblemMessage());
      vWriter.writeEndEmptyTag();
    }
    vWriter.writeCloseTag("item");
  }
}
