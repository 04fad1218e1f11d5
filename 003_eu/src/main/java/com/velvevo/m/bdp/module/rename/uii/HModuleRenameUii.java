package com.velvevo.m.bdp.module.rename.uii;

import com.velvevo.m.bdp.item.IHTransaction;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXParseException;

/**
 * Renommage des références (attribut refUri par défaut) contenues dans les flux des items.
 */
public class HModuleRenameUii extends HModule implements IHModuleRename {

	/**
	 * Namespace and local name of the attribute whose values are rewritten in each stream. The
	 * loader may replace either one.
	 */
	protected String fAttRefUiiNs = "http://www.utc.fr/ics/scenari/v3/core";
	protected String fAttRefUiiLocalName = "refUri";
	/**
	 * When null, the item's whole sub-node is renamed. Otherwise only the first listed resource
	 * with content is renamed. Each entry starts with "/", as checked in addUriResToScan.
	 */
	protected List<String> fUriResToScan;

	public HModuleRenameUii(IObjectType.IObjectTypeInternal pType, String pCdModule) {
		super(pType, pCdModule);
	}

	@Override
	public boolean isStreamRenamable(ISrcNode pSrcFrom) {
		// Pour l'instant tout stream est sensible au renommage des connaissances uii !
		return true;
	}

	@Override
	public IByteStream renameStream(IHRenamingPlan pRenamingPlan, ISrcNode pSrcFrom, InputStream pSrcStream, ISrcNode pSrcTarget) throws Exception {
		// The plan context is set before the stream is wrapped, so references are resolved against
		// this source and target pair.
		pRenamingPlan.setCurrentContext(pSrcFrom, pSrcTarget);
		// A null pSrcStream means the content is read from pSrcFrom itself.
		IByteStream vStream = new RenamedRefUriStream(pSrcStream != null ? pSrcStream : pSrcFrom.newInputStream(false), pRenamingPlan, pSrcFrom, pSrcTarget, fAttRefUiiNs, fAttRefUiiLocalName);
		vStream = vStream.transformAsBlob();
		return vStream;
	}

	// TODO Réécrire le hRenameItem avec gestion des res de l'item ou par module
	@Override
	public IItem hRenameItem(IHRenamingPlan pRenamingPlan, IItemDef pItemSrc, IItemDef pItemDst, IUser pUser, int pClientId, IHTransaction pTransaction) throws Exception {
		InputStream vStreamSrc = null;
		HStreamHandler vStream = null;
		try {
			// On lit le flux
			ISrcNode vFrom = null;
			ISrcNode vTarget = null;
			String vUriRes = null;
			// Resources are tried in the order they were added.
			if (fUriResToScan != null) {
				ISrcNode vFromRoot = pItemSrc.getSrcNode().getSubSrcNode();
				for(String vUriR:fUriResToScan) {
					ISrcNode vSrc = WspSrcUtil.findSrcNodeFromItemUriRes(vFromRoot, vUriR);
					// Any status other than 1 skips the resource. If none qualifies, vFrom stays
					// null and the item is only revalidated or copied.
					if (vSrc.getContentStatus() != 1) {
						// On ne retient que la première ressource ayant un contenu
						continue;
					}
					vFrom = vSrc;
					// A rename inside one item reads and writes the same node.
					vTarget = pItemSrc == pItemDst ? vFrom : WspSrcUtil.findSrcNodeFromItemUriRes(pItemDst.getSrcNode().getSubSrcNode(), vUriR);
					vUriRes = vUriR;
					break;
				}
			}
			else {
				vFrom = pItemSrc.getSrcNode().getSubSrcNode();
				vTarget = pItemDst.getSrcNode().getSubSrcNode();
			}
			if (vFrom != null) {
				try{
					IByteStream vRenamedStream = renameStream(pRenamingPlan, vFrom, null, vTarget);
					vStream = new HStreamHandler(vRenamedStream.getInputStream(true));
				}
				catch (Exception e) {
					// A parse failure is dropped silently and any other failure is logged as a
					// warning. Either way vFrom becomes null, so the stream is copied unchanged.
					if (TunneledException.unwrap(e) instanceof SAXParseException) {
						// Exception normal de parsing incorrect
						LogMgr.removeException(e);
					}
					else {
						LogMgr.publishException(e, "Renaming stream failed : "+vFrom.getSrcUri()+". Stream is simply copied.", ILogMsg.LogType.Warning);
					}
					// Renommage impossible on recopie le flux
					vFrom = null;
				}
			}

			// Déjà le même item ? Intra-item
			if (pItemSrc == pItemDst) {
				if (vFrom == null) {
					// Pas de flux renommé : simple revalidation de l'item
					return pItemSrc.getItemType().getModuleSave().hValidateItem(pItemDst, null, -1, pTransaction);
				}
				return pItemSrc.getItemType().getModuleSave().hSaveItem(pItemDst, vUriRes, vStream, -1, pTransaction);
			}

			// Sinon, item différent
			// TODO Ici il faudrait lire le flux !!! Pour déterminé s'il s'agit d'un type XML ou non....
			IItemType vItemType = HTreatIdentif.findItemTypeAndMutate(pItemDst.getWorkspace(), pItemDst.getSrcUri(), null, vUriRes == null ? vStream : null);
			if (vFrom == null) {
				// The whole sub-tree is copied with replace. The item is then validated without a
				// new stream.
				SrcFeatureCopyMove.copy(pItemSrc.getSrcNode().getSubSrcNode(), pItemDst.getSrcNode().getSubSrcNode(), SrcFeatureCopyMove.ITEB_REPLACE);
				// Commit
				return vItemType.getModuleSave().hValidateItem(pItemDst, null, pClientId, pTransaction);
			}
			// On copie tout pour les ressources, sauf la res root si elle est modifiée
			if (vUriRes == null || WspSrcUtil.isUriResRoot(vUriRes)) {
				// Déjà collé
			}
			else {
				// The copy must come before hSaveItem so the renamed resource written there
				// replaces the copied one rather than the reverse.
				SrcFeatureCopyMove.copy(pItemSrc.getSrcNode().getSubSrcNode(), pItemDst.getSrcNode().getSubSrcNode(), SrcFeatureCopyMove.ITEB_REPLACE);
			}
			return vItemType.getModuleSave().hSaveItem(pItemDst, vUriRes, vStream, pClientId, pTransaction);
		} catch (Exception e) {
			// Nothing will consume the renamed stream after a failure, so its cache is purged
			// here.
			if (vStream != null) {
				vStream.hCloseAndPurgeCache();
			}
			// "conflictUri" errors propagate untouched. Other errors get a message naming the
			// source item.
			if ("conflictUri".equals(e.getMessage())) {
				throw e;
			}
			throw LogMgr.addMessage(e, "Echec au renommage de l'item " + pItemSrc);
		} finally {
			if (vStreamSrc != null) {
				try {
					vStreamSrc.close();
				} catch (Exception ee) {
					LogMgr.removeException(ee);
				}
			}
		}
	}

	/**
	 * pUriRes must start with "/", otherwise a ScException is thrown. Duplicates are kept.
	 */
	public void addUriResToScan(String pUriRes) {
		if(!pUriRes.startsWith("/")) {
			throw new ScException("UriRes must start by '/' : "+pUriRes);
		}
		if (fUriResToScan == null) {
			fUriResToScan = new ArrayList<>(3);
		}
		fUriResToScan.add(pUriRes);
	}

}
