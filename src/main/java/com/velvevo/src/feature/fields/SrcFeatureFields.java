package com.velvevo.src.feature.fields;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.util.collector.DatasCollectorSingle;
import eu.velvevo.commons.util.collector.IDatasCollector;

/**
 * The fields of the nodes: values known by a key (an interned string).
 * <p>
 * Every node has the fields DATAKEY_xxx below, taken from its API; a node with {@link IFieldsAspect}
 * has fields of its own (and may give other values to these ones).
 * </p>
 */
public class SrcFeatureFields {

  /** URI of the node (String). */
  public static final String DATAKEY_URI = "srcUri";

  /** Name of the node (String). */
  public static final String DATAKEY_NAME = "srcNm";

  /** Content status: -1, 1 or 2 (Integer). */
  public static final String DATAKEY_STATUS = "srcSt";

  /** Size of a file (Long, -1 if unknown). */
  public static final String DATAKEY_SIZE = "srcLen";

  /** Date of the last change (Long). */
  public static final String DATAKEY_LASTMODIF = "srcDt";

  /** Date of the last change in the tree of the node (Long). */
  public static final String DATAKEY_TREELASTMODIF = "srcTreeDt";

  /** Mime type of the content (String). */
  public static final String DATAKEY_CONTENTTYPE = "srcMime";

  /** srcId of the node, if it has one (String). */
  public static final String DATAKEY_ID = "srcId";

  /** Reference of the node: its srcId or its URI (String). */
  public static final String DATAKEY_REFURI = "srcRefUri";

  /**
   * Sets in pFieldsToCollect the values of the fields of pNode it asks for (a field that pNode does
   * not have stays unfilled).
   */
  public static void fillFields(ISrcNode pNode, IDatasCollector pFieldsToCollect) throws Exception {
    // The aspect fills first. The loop below sees only the keys it left unfilled, so the node's
    // own values override the API ones.
    IFieldsAspect vAspect = pNode.getAspect(IFieldsAspect.TYPE);
    if (vAspect != null) vAspect.fillFields(pFieldsToCollect);
    pFieldsToCollect.startIterate();
    for (String vKey = pFieldsToCollect.nextUnfilledDataKey(); vKey != null; vKey = pFieldsToCollect.nextUnfilledDataKey()) {
      // Keys are compared by identity, so they must be interned, as FieldsCollectorBuilder and
      // getField make them. A key matching none of these stays unfilled.
      if (vKey == DATAKEY_URI) pFieldsToCollect.setData(vKey, pNode.getSrcUri());
      else if (vKey == DATAKEY_NAME) pFieldsToCollect.setData(vKey, pNode.getContentName());
      else if (vKey == DATAKEY_STATUS) pFieldsToCollect.setData(vKey, Integer.valueOf(pNode.getContentStatus()));
      else if (vKey == DATAKEY_SIZE) pFieldsToCollect.setData(vKey, Long.valueOf(pNode.getContentSize()));
      else if (vKey == DATAKEY_LASTMODIF) pFieldsToCollect.setData(vKey, Long.valueOf(pNode.getLastModif()));
      else if (vKey == DATAKEY_TREELASTMODIF) pFieldsToCollect.setData(vKey, Long.valueOf(pNode.getTreeLastModif()));
      else if (vKey == DATAKEY_CONTENTTYPE) pFieldsToCollect.setData(vKey, pNode.getContentType());
      else if (vKey == DATAKEY_ID) pFieldsToCollect.setData(vKey, SrcFeatureIds.getSrcId(pNode));
      else if (vKey == DATAKEY_REFURI) pFieldsToCollect.setData(vKey, SrcFeatureIds.getRefUri(pNode));
    }
  }

  /**
   * The value of the field pDataKey of pNode, null when it has none.
   */
  public static Object getField(ISrcNode pNode, String pDataKey) throws Exception {
    // Interned so that the identity tests in fillFields can match it.
    IDatasCollector vCollector = new DatasCollectorSingle(pDataKey.intern());
    fillFields(pNode, vCollector);
    return vCollector.getData(pDataKey);
  }
}
