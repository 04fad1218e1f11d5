package com.velvevo.m.bdp.facet;

import com.velvevo.m.bdp.module.HModule;
import com.velvevo.src.ISrcNode;

import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

/**
 * A module of an item type giving a view of its items (an export, a rendering...): a node built
 * from the item.
 */
public abstract class Facet extends HModule {

  /** Name the facet is asked by (null: its module code). */
  protected String fFacetName;

  public Facet(IObjectType.IObjectTypeInternal pType, String pCdModule, String pFacetName) {
    super(pType, pCdModule);
    fFacetName = pFacetName;
  }

  public String getFacetName() {
    // Facets built with a null name are asked by their module code.
    return fFacetName != null ? fFacetName : fCdModule;
  }

  @Override
  public IItemType.IItemTypeInternal getType() {
    // pType may be any object type; this cast throws ClassCastException when the facet is built on
    // one that is not an item type.
    return (IItemType.IItemTypeInternal) fType;
  }

  /**
   * The view of pSrcItem.
   * @param pIdSubItem part of the item viewed (null: all of it).
   * @param pParams transformations asked, may be null.
   */
  public abstract ISrcNode getFacet(IWspSrc pSrcItem, String pIdSubItem, TfmParams pParams) throws Exception;
}
