/*
 * Represents an item node of a workspace. It exposes the item, its definition and its type as
 * aspects, and fills data fields from the item. Writing goes through the save module of the item
 * type when there is one; otherwise it goes straight to the wrapped source node, followed by a
 * refresh of the workspace at its uri. Creating and removing the node also refresh the workspace.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.fields.IFieldsAspect;

import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.objecttype.IItemType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * An item node. Its content is written through the save module of its item type (the item is
 * computed, e.g. validated, then recorded); its fields are those of the item (see
 * {@link IItemDataKeys}).
 */
public class WspSrcNodeItem extends WspSrcNode implements IFieldsAspect {

  protected XItemCacheData fDatas;

  public WspSrcNodeItem(ISrcNode pSource, XItemCacheData pDatas) {
    // The workspace is taken from the item cache, so pDatas must already belong to a cache that
    // has a workspace.
    super(pDatas.getItemCache().getWsp(), pSource);
    fDatas = pDatas;
  }

  public XItemCacheData xGetItemCacheData() {
    return fDatas;
  }

  /** The item itself: no resource uri. */
  public String xGetUriRes() {
    return null;
  }

  /** The item root has no mutation. */
  public void deleteMuatation() {
  }

  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {
    // The item aspect and the item-definition aspect both return the same item object.
    if (pDefinition == ITEM_ASPECT_TYPE || pDefinition == ITEMDEF_ASPECT_TYPE) return fDatas.getItemCache().getItem();
    if (pDefinition == ITEMTYPE_ASPECT_TYPE) return fDatas.getItemCache().getItemType();
    if (pDefinition == IFieldsAspect.TYPE) return this;
    return super.getAspectForThis(pDefinition);
  }

  @Override
  public void fillFields(IDatasCollector pFields) throws Exception {
    IItem vItem = fDatas.getItemCache().getItem();
    if (vItem == null) return;
    pFields.startIterate();
    // Keys are compared by identity with the IItemDataKeys constants; any other key is left
    // unfilled.
    for (String vKey = pFields.nextUnfilledDataKey(); vKey != null; vKey = pFields.nextUnfilledDataKey()) {
      if (vKey == IItemDataKeys.DATAKEY_ITEMOBJECT) pFields.setData(vKey, vItem);
      else if (vKey == IItemDataKeys.DATAKEY_ITEMMODEL) pFields.setData(vKey, vItem.getItemType() != null ? vItem.getItemType().getCode() : null);
      else if (vKey == IItemDataKeys.DATAKEY_ITEMSTATUS) pFields.setData(vKey, Integer.valueOf(vItem.getStatus()));
      else if (vKey == IItemDataKeys.DATAKEY_ITEMPROBLEMS) {
        StringBuilder vBuf = new StringBuilder();
        for (Iterator<IItemProblem> vIt = vItem.getContentProblems(); vIt.hasNext();) {
          IItemProblem vPb = vIt.next();
          // Problems are joined by newlines, so messages "A" and "B" give "A\nB"; with no problem
          // the field is set to null.
          if (vBuf.length() > 0) vBuf.append('\n');
          vBuf.append(vPb.getProblemMessage());
        }
        pFields.setData(vKey, vBuf.length() > 0 ? vBuf.toString() : null);
      }
    }
  }

  /** The content written is saved by the save module of the item type once the stream is closed. */
  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    IItemType vType = fDatas.getItemCache().getItemType();
    // Without a save module the bytes go straight to the sub node, and closing the stream
    // refreshes the workspace at this uri so it sees the new content.
    if (vType == null || vType.getModuleSave() == null) {
      OutputStream vOut = super.newOutputStream(pEnsureBuffered);
      return new OutputStream() {
        @Override
        public void write(int pB) throws IOException {
          vOut.write(pB);
        }

        @Override
        public void write(byte[] pB, int pOff, int pLen) throws IOException {
          vOut.write(pB, pOff, pLen);
        }

        @Override
        public void close() throws IOException {
          vOut.close();
          fWsp.refreshUri(getSrcUri());
        }
      };
    }
    // The content is buffered in memory and handed to hSaveItem only on close; a failure of the
    // save becomes an IOException thrown by close.
    return new ByteArrayOutputStream() {
      @Override
      public void close() throws IOException {
        try {
          vType.getModuleSave().hSaveItem(fDatas.getItemCache().getItemDef(), null, new HStreamHandler(new ByteArrayInputStream(toByteArray())), -1, null);
        } catch (Exception e) {
          throw new IOException(e.getMessage(), e);
        }
      }
    };
  }

  @Override
  public void createAsFile() throws Exception {
    // Create and remove both refresh the workspace at this uri after changing the sub node, so the
    // workspace follows the file.
    super.createAsFile();
    fWsp.refreshUri(getSrcUri());
  }

  @Override
  public boolean removeSrc() throws Exception {
    boolean vResult = super.removeSrc();
    fWsp.refreshUri(getSrcUri());
    return vResult;
  }
}
