/*
 * Builds an item for its item type by running configured generation modules over the item's
 * stream, then post-generation modules. hSaveItem, hFillItem and hValidateItem each create a new
 * Item from the previous definition and fill it with xFillItem followed by xFillItemPost.
 * hSaveItem also writes the resource content and saves the index inside a transaction.
 * hValidateItem saves only the index, and hFillItem saves nothing. The loader records module codes
 * with xAddModuleGenItem and xAddModuleGenItemPost, and wLinkModules resolves those codes to
 * module instances. Entries that stay unresolved keep a null fModule and are skipped while
 * filling.
 */
package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.item.IHTransaction;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem;
import com.velvevo.m.bdp.module.genitempost.IGenItemPost;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.impl.Item;
import eu.velvevo.wsp.item.impl.ItemProblem;
import eu.velvevo.wsp.lifecycle.ILifeCycle;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Module d'enregistrement des items : calcule les données de l'item via les modules de génération
 * et de post génération d'item, puis enregistre l'item.
 */
public class HModuleSave extends HModule implements IHModuleSave {

	/**
	 * Configuration entry for one generation module. It holds the module code, a flag saying
	 * whether the module may be absent, and the module instance that wLinkModules sets once it
	 * resolves the code.
	 */
	public static class GenItem {
		public String fCdModule = null;
		public boolean fOptional = false;
		public IHModuleGenItem fModule = null;

		@Override
		public boolean equals(Object pObj) {
			// Equality compares the module code only, so the contains check in xAddModuleGenItem
			// rejects a second entry with the same code even if its optional flag differs. An
			// entry with a null code equals nothing, not even itself.
			if ((fCdModule == null) || !(pObj instanceof GenItem)) {
				return false;
			}
			if (((GenItem)pObj).fCdModule == null) {
				return false;
			}
			return ((GenItem)pObj).fCdModule.equals(fCdModule);
		}
	}

	/**
	 * Same structure as GenItem, but wLinkModules resolves this code against IGenItemPost instead
	 * of IHModuleGenItem.
	 */
	public static class GenItemPost {
		public String fCdModule = null;
		public boolean fOptional = false;
		public IGenItemPost fModule = null;

		@Override
		public boolean equals(Object pObj) {
			if ((fCdModule == null) || !(pObj instanceof GenItemPost)) {
				return false;
			}
			if (((GenItemPost)pObj).fCdModule == null) {
				return false;
			}
			return ((GenItemPost)pObj).fCdModule.equals(fCdModule);
		}
	}

	/**
	 * Both lists stay null until the first add. Their order of insertion is the order in which
	 * xFillItem and xFillItemPost call the modules.
	 */
	protected List<GenItem> fGenItemList;
	protected List<GenItemPost> fGenItemPostList;

	/**
	 * isUnknownStream returns this value for every item and resource. The loader sets it from the
	 * root element's unknown-stream attribute.
	 */
	protected boolean fIsUnkownStream = false;

	public HModuleSave(IObjectType.IObjectTypeInternal pType, String pCdModule) {
		super(pType, pCdModule);
	}

	@Override
	public IItem hSaveItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTrans) throws Exception {
		IHWorkspace vWsp = pPreviousItemDef.getWorkspace();
		// The new Item keeps the previous definition's URI and id and shares its source node, so
		// the generation modules read the current source.
		Item vResult = (Item) vWsp.createItem(getItemType(), pPreviousItemDef.getSrcUri(), pPreviousItemDef.getSrcId());
		vResult.setSrcNode(pPreviousItemDef.getSrcNode());
		// On invoque la méthode de remplissage de l'item
		if(isUnknownStream(pPreviousItemDef,pUriRes)){
			// Runs only when the type is flagged as having an unknown stream, and it runs before
			// the generation modules fill the item.
			WspSrcUtil.tryResolvePathsOnUknownStream(vResult,pUriRes,pStreamHandler);
		}

		// Filling happens before any transaction is opened, so an exception thrown here leaves no
		// transaction to roll back.
		xFillItem(vResult, pPreviousItemDef, pUriRes, false, pStreamHandler);
		// On récupère la transaction
		IHTransaction vTrans = pTrans != null ? pTrans : vWsp.hTransactionOpen();
		// The transaction belongs to this method only when pTrans is null: it opens it above and
		// commits it, or rolls it back on failure. A transaction passed in by the caller is never
		// committed or rolled back here.
		try {
			// On enregistre la ressource
			vWsp.hGetContentAccess().hWrite(vResult, pUriRes, pStreamHandler != null ? pStreamHandler.hGetLastInputStream() : null, vTrans);
			// Post-generation modules run after the content is written and before the index is
			// saved, so the saved index includes their changes.
			xFillItemPost(vResult);
			// On sauve l'index et les informations d'index sur le Source (dans la transaction)
			vWsp.hSaveItem(vResult, vTrans, pClientId);
			// Commit de la transaction si c'est nous qui l'avons ouverte
			if (pTrans == null) {
				vWsp.hTransactionCommit(vTrans);
			}
			return vResult;
		} catch (Exception e) {
			// Rollback de la transaction si c'est nous qui l'avons ouverte
			if (pTrans == null) {
				vWsp.hTransactionRollback(vTrans);
			}
			throw e;
		} catch (Throwable e) {
			if (pTrans == null) {
				vWsp.hTransactionRollback(vTrans);
			}
			throw LogMgr.newException(LogMgr.getMessage(e));
		}
	}

	@Override
	public boolean isUnknownStream(IItemDef pItem, String pSrcUri){
		// Both arguments are ignored, so the answer is the same for every item and resource of
		// this type.
		return fIsUnkownStream;
	}

	@Override
	public IItem hFillItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler) throws Exception {
		IHWorkspace vWsp = pPreviousItemDef.getWorkspace();
		Item vResult = (Item) vWsp.createItem(getItemType(), pPreviousItemDef.getSrcUri(), pPreviousItemDef.getSrcId());
		vResult.setSrcNode(pPreviousItemDef.getSrcNode());
		// On invoque la méthode de remplissage de l'item
		xFillItem(vResult, pPreviousItemDef, pUriRes, false, pStreamHandler);
		xFillItemPost(vResult);
		return vResult;
	}

	@Override
	public void saveLinks(IItem pItem, boolean pForceReset) throws Exception {
		// With pForceReset, the item-object field is first cleared on each direct child of the
		// item's sub node that has a fields updater aspect. The field is then set to pItem on the
		// sub node itself.
		if (pForceReset) {
			SrcIteratorNode<ISrcNode> vIt = new SrcIteratorNode<>(pItem.getSrcNode().getSubSrcNode());
			// A null first child means the node has no children, so the loop is skipped entirely.
			if(vIt.firstChild() != null){
				do {
					IFieldsUpdaterAspect vFieldsUpdater = vIt.getCurrentNode().getAspect(IFieldsUpdaterAspect.TYPE);
					if (vFieldsUpdater != null) {
						vFieldsUpdater.updateField(IItemDataKeys.DATAKEY_ITEMOBJECT, null);
					}
				}while(vIt.nextSibling() != null);
			}
		}
		IFieldsUpdaterAspect vFieldsUpdater = pItem.getSrcNode().getSubSrcNode().getAspect(IFieldsUpdaterAspect.TYPE);
		if (vFieldsUpdater != null) {
			vFieldsUpdater.updateField(IItemDataKeys.DATAKEY_ITEMOBJECT, pItem);
		}
	}

	@Override
	public IItem hValidateItem(IItemDef pPreviousItemDef, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTransaction) throws Exception {
		// Passes a null resource URI to the generation modules and writes no content. The index is
		// saved in the caller's transaction, which this method does not commit.
		IHWorkspace vWsp = pPreviousItemDef.getWorkspace();
		Item vResult = (Item) vWsp.createItem(getItemType(), pPreviousItemDef.getSrcUri(), pPreviousItemDef.getSrcId());
		vResult.setSrcNode(pPreviousItemDef.getSrcNode());
		// On invoque la méthode de remplissage de l'item
		xFillItem(vResult, pPreviousItemDef, null, false, pStreamHandler);
		xFillItemPost(vResult);
		// On sauve l'index et les informations d'index sur le Source (dans la transaction)
		vWsp.hSaveItem(vResult, pTransaction, pClientId);
		return vResult;
	}

	@Override
	public void wLinkModules() {
		// Resolution problems are recorded as compile problems on the type instead of being
		// thrown. A missing module is reported only when it is not optional. A module of the wrong
		// type is reported even when it is optional. Any exception from the lookup is reported as
		// a missing module, whatever the optional flag.
		if (fGenItemList != null) {
			for(int i = 0; i < fGenItemList.size(); i++) {
				GenItem vGenItem = fGenItemList.get(i);
				try {
					if (vGenItem.fCdModule != null) {
						IHModule vModule = fType.getModule(vGenItem.fCdModule);
						if (vModule == null) {
							// A missing optional module is left with a null fModule and is
							// silently skipped when the item is filled.
							if (!vGenItem.fOptional) {
								fType.addCompilProblem(new ItemProblem("Error",
										"system.modulesave.missingmodule",
										"Le module de code '" + vGenItem.fCdModule
												+ "' utilisé dans le module '" + hGetCodeModule()
												+ "' n'existe pas.", null));
							}
						} else
							if (!(vModule instanceof IHModuleGenItem)) {
								fType.addCompilProblem(new ItemProblem("Error",
										"system.modulesave.wrongmoduletype",
										"Le module de code '" + vGenItem.fCdModule
												+ "' utilisé dans le module '" + hGetCodeModule()
												+ "' n'est pas du bon type (génération d'item).",
												null));
							}
							else {
								vGenItem.fModule = (IHModuleGenItem) vModule;
							}
					}
				}
				catch (Exception e) {
					fType.addCompilProblem(new ItemProblem("Error",
							"system.modulesave.missingmodule",
							"Le module de code '" + vGenItem.fCdModule
									+ "' utilisé dans le module '" + hGetCodeModule()
									+ "' n'existe pas.", null));
				}
			}
		}
		// Same resolution as the list above, but checking for the post-generation interface.
		if (fGenItemPostList != null) {
			for(int i = 0; i < fGenItemPostList.size(); i++) {
				GenItemPost vGenItem = fGenItemPostList.get(i);
				try {
					if (vGenItem.fCdModule != null) {
						IHModule vModule = fType.getModule(vGenItem.fCdModule);
						if (vModule == null) {
							if (!vGenItem.fOptional) {
								fType.addCompilProblem(new ItemProblem("Error",
										"system.modulesave.missingmodule",
										"Le module de code '" + vGenItem.fCdModule
												+ "' utilisé dans le module '" + hGetCodeModule()
												+ "' n'existe pas.", null));
							}
						} else
							if (!(vModule instanceof IGenItemPost)) {
								fType.addCompilProblem(new ItemProblem("Error",
										"system.modulesave.wrongmoduletype",
										"Le module de code '" + vGenItem.fCdModule
												+ "' utilisé dans le module '" + hGetCodeModule()
												+ "' n'est pas du bon type (post génération d'item).",
												null));
							}
							else {
								vGenItem.fModule = (IGenItemPost) vModule;
							}
					}
				}
				catch (Exception e) {
					fType.addCompilProblem(new ItemProblem("Error",
							"system.modulesave.missingmodule",
							"Le module de code '" + vGenItem.fCdModule
									+ "' utilisé dans le module '" + hGetCodeModule()
									+ "' n'existe pas.", null));
				}
			}
		}
	}

	@Override
	public ILifeCycle getLifeCycle() {
		// Items of this type get no life cycle from this module.
		return null;
	}


	//
	//
	// Propriétés de l'objet
	//
	//
	public void xAddModuleGenItem(String pCodeModule, boolean pOptional) {
		if (fGenItemList == null) {
			fGenItemList = new ArrayList<>(3);
		}
		GenItem vNewGenItem = new GenItem();
		vNewGenItem.fCdModule = pCodeModule;
		vNewGenItem.fOptional = pOptional;
		// A duplicate code is ignored and the first entry keeps its flag. For example, adding code
		// "a" as optional and then as required leaves "a" optional.
		if (!fGenItemList.contains(vNewGenItem)) {
			fGenItemList.add(vNewGenItem);
		}
	}

	public void xAddModuleGenItemPost(String pCodeModule, boolean pOptional) {
		if (fGenItemPostList == null) {
			fGenItemPostList = new ArrayList<>(3);
		}
		GenItemPost vNewGenItem = new GenItemPost();
		vNewGenItem.fCdModule = pCodeModule;
		vNewGenItem.fOptional = pOptional;
		if (!fGenItemPostList.contains(vNewGenItem)) {
			fGenItemPostList.add(vNewGenItem);
		}
	}

	/**
	 * Removes only the first generation entry whose code matches; the post-generation list is not
	 * touched. A code that is not present leaves the list unchanged.
	 */
	public void xRemoveModuleGenItem(String pCodeModule) {
		if (fGenItemList == null) {
			return;
		}
		for(int i = 0; i < fGenItemList.size(); i++) {
			if (fGenItemList.get(i).fCdModule.equals(pCodeModule)) {
				fGenItemList.remove(i);
				return;
			}
		}
	}

	public void setIsUnkownStream(boolean pIsUnkownStream){
		fIsUnkownStream = pIsUnkownStream;
	}

	//
	//
	// Implementation du module
	//
	//

	protected IItemType.IItemTypeInternal getItemType() {
		// Assumes the owning object type is an item type; any other type makes this cast throw.
		return (IItemType.IItemTypeInternal) fType;
	}

	/**
	 * Renseigne les données de l'item à calculer en appelant les modules de génération d'item.
	 * @param pItem
	 * @param pPreviousItemDef
	 * @param pUriRes
	 * @param pIsRemoveRes
	 * @param pStreamHandler
	 * @throws Exception
	 */
	protected void xFillItem(IItem pItem, IItemDef pPreviousItemDef, String pUriRes,
			boolean pIsRemoveRes, HStreamHandler pStreamHandler) throws Exception {
		// Appel des calculs des modules additionnels
		if (fGenItemList != null) {
			// Modules run in list order, so a later module sees any data an earlier one has
			// already put on the item.
			for(int i = 0; i < fGenItemList.size(); i++) {
				IHModuleGenItem vModule = fGenItemList.get(i).fModule;

				// Entries that wLinkModules could not resolve have a null module and are skipped.
				if (vModule != null) {
					xCallGenItemModule(pItem, vModule, pUriRes, pStreamHandler);
				}
			}
		}
	}

	protected void xFillItemPost(IItem pItem) {
		if (fGenItemPostList == null) {
			return;
		}
		for (GenItemPost vGenItemPost : fGenItemPostList) {
			if (vGenItemPost.fModule != null) {
				vGenItemPost.fModule.postFillItem(pItem);
			}
		}
	}

	/**
	 * Appel du module
	 * @param pItem
	 * @param pModule
	 * @param pUriRes
	 * @param pStreamHandler
	 * @throws Exception
	 */
	protected void xCallGenItemModule(IItem pItem, IHModuleGenItem pModule, String pUriRes,
			HStreamHandler pStreamHandler) throws Exception {
		// Type de paramètres 2 : le module attend un DOM
		if (pModule.hGetParametersType() == 2) {
			// A module with parameters type 2 expects a DOM. With no stream handler, the
			// "system.nocontent" error is added once per item, and its message names pUriRes when
			// that value is non-empty.
			if(pStreamHandler == null){
				// Contenu vide ou problème
				if (pItem.getContentProblemByCode("system.nocontent") == null) {
					pItem.addContentError("system.nocontent", (pUriRes == null || pUriRes.length() == 0) ?
							"Cette ressource XML est vide." : "La ressource '" + pUriRes + "' est vide.", null);
				}
			}else{
				Document vDom = pStreamHandler.getDom(pItem.getSrcUri());
				// A null DOM is reported as XML that is not well formed only if the handler says
				// loading failed. In any other case the module is simply not called.
				if(vDom == null){
					// Le flux n'est pas du XML bien formé... Problème de la ressource
					if (pStreamHandler.isLoadXmlFailed() && pItem.getContentProblemByCode("system.xmlnotwellformed") == null) {
						pItem.addContentError("system.xmlnotwellformed", (pUriRes == null || pUriRes.length() == 0) ?
								"Cette ressource n'est pas du XML bien formé." : "La ressource '" + pUriRes + "' n'est pas du XML bien formé.", null);
					}
				}else{
					pModule.hFillItem(pItem, vDom);
				}
			}
		} else if(pStreamHandler != null){
			 // Modules with any other parameters type receive the handler's cached input stream.
			 pModule.hFillItem(pItem,pStreamHandler.hGetCachedInputStream());
		}else{
			// The cast selects the InputStream overload of hFillItem rather than the Document one.
			pModule.hFillItem(pItem,(InputStream)null);
		}
	}

}
