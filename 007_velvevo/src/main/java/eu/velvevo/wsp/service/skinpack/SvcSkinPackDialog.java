/*
 * Runs one skin pack request against the SvcSkinPack service, choosing the branch from the command
 * action and defaulting to List. When enhanced security is on, each action first checks its own
 * permission. Install, Delete, Download and GetIcon catch failures, keep them in fError and
 * publish them instead of throwing. Download and GetSkin build an HTTP response in fResult, which
 * getDialogResult returns in place of the usual sender. Other actions leave their data in
 * fSkinPack, fSkins or the service snapshot for the sender to read.
 */
package eu.velvevo.wsp.service.skinpack;

import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.helpers.util.ZipperSrc;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespError;
import eu.velvevo.core.webdav.HttpRespGet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SvcSkinPackDialog extends SvcDialogBase {
	public static final String CDACTION_List = "List";
	public static final String CDACTION_Install = "Install";
	public static final String CDACTION_Delete = "Delete";
	public static final String CDACTION_Download = "Download";
	public static final String CDACTION_GetIcon = "GetIcon";
	
	public static final String CDACTION_ListSkinsForGen = "ListSkinsForGen";
	public static final String CDACTION_GetSkin= "GetSkin";
	
	protected InputStream fParamStream;
	protected String fParamId;
	protected String fParamWspTypeKey;
	protected ScVersion fParamVersion;
	protected String fParamLang;
	
	protected List<ISkin> fSkins;
	protected SkinPack fSkinPack;
	/**
	 * Message of the failure caught by Install, Delete, Download or GetIcon; stays null when they
	 * succeed.
	 */
	protected ILogMsg fError;
	
	/**
	 * Set only by Download and GetSkin, either to a file response or to a 404 error.
	 */
	protected Object fResult;
	
	public SvcSkinPackDialog(SvcSkinPack pService) {
		super(pService);
	}
	
	public void setParamStream(InputStream pStream) {
		fParamStream = pStream;
	}
	
	public void setParamId(String pId) {
		fParamId = pId;
	}	

	public void setParamWspTypeKey(String pKeyRes) {
		fParamWspTypeKey = pKeyRes;
	}	
	
	public void setParamVersion(ScVersion pVersion) {
		fParamVersion = pVersion;
	}	
	
	public void setParamLang(String pLang) {
		fParamLang = pLang;
	}	
	
	
	public ILogMsg getError() {
		return fError;
	}
	
	public List<SkinPack> getSkinPacks() {
		return ((SvcSkinPack)fService).getSkinPacks();	
	}
	
	public List<ISkin> getSkins() {
		return fSkins;	
	}
	
	
	public SkinPack getSkinPack() {
		return fSkinPack;	
	}
	
	@Override
	protected final String getDefaultCdAction() {
		return CDACTION_List;
	}	

	@Override
	public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
		// A reader declared in the execution frame takes precedence; otherwise SvcSkinPackReader
		// fills the parameters from the servlet request.
		return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcSkinPackReader.SINGLETON;
	}
	
	@Override
	public final Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
		// A response built by buildSkinPack or buildSkin is returned directly; otherwise the
		// declared result or SvcSkinPackSender is used.
		if(fResult != null) return fResult;
		return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcSkinPackSender.SINGLETON;
	}
	
	@Override
	protected final IDialog xExecuteDialog() throws Exception {
		IDialog vResult = this;
		String vCdAction = getCdAction();
		if(CDACTION_List.equals(vCdAction)) {
			// List only checks permission; the list itself is read later through getSkinPacks from
			// the service snapshot.
			if(ScSecurity.isEnhancedSecurity()) {
				getUniverse().checkPermission(SvcSkinPack_Perms.List);
			}
		} else if(CDACTION_Install.equals(vCdAction)) {
			if(ScSecurity.isEnhancedSecurity()) {
				getUniverse().checkPermission(SvcSkinPack_Perms.Install);
			}
			try {
				fSkinPack = ((SvcSkinPack)fService).installSkinPack(fParamStream);
			} catch (Exception e) {
				fError = LogMgr.getMessage(e);
				LogMgr.publishMessage(fError);
			}
		} else if(CDACTION_Delete.equals(vCdAction)) {
			if(ScSecurity.isEnhancedSecurity()) {
				getUniverse().checkPermission(SvcSkinPack_Perms.Delete);
			}
			try {
				((SvcSkinPack)fService).deleteSkinPack(fParamId);
			} catch (Exception e) {
				fError = LogMgr.getMessage(e);
				LogMgr.publishMessage(fError);
			}
		} else if(CDACTION_Download.equals(vCdAction)) {
			if(ScSecurity.isEnhancedSecurity()) {
				getUniverse().checkPermission(SvcSkinPack_Perms.Download);
			}
			try {
				buildSkinPack(((SvcSkinPack)fService).getSkinPack(fParamId));
			} catch (Exception e) {
				fError = LogMgr.getMessage(e);
				LogMgr.publishMessage(fError);
			}
		} else if(CDACTION_GetIcon.equals(vCdAction)) {
			if(ScSecurity.isEnhancedSecurity()) {
				getUniverse().checkPermission(SvcSkinPack_Perms.GetIcon);
			}
			try {
				// GetIcon only looks up the pack; an unknown id is turned into an error message,
				// not a thrown exception.
				fSkinPack = ((SvcSkinPack)fService).getSkinPack(fParamId);
				if(fSkinPack == null) throw new ScException("No skinPack found with id : " + fParamId);
			} catch (Exception e) {
				fError = LogMgr.getMessage(e);
				LogMgr.publishMessage(fError);
			}
			
			
		} else if(CDACTION_ListSkinsForGen.equals(vCdAction)) {
			if(ScSecurity.isEnhancedSecurity()) {
				getUniverse().checkPermission(SvcSkinPack_Perms.ListSkinsForGen);
			}
			// Packs are filtered with a WspTypeFake built from the request key, language and
			// version, and packs that return no skin are skipped.
			fSkins = new ArrayList<>();
			List<SkinPack> vListPacks = ((SvcSkinPack)fService).getSkinPacks();
			SkinPack.WspTypeFake vWspTypeFake = new SkinPack.WspTypeFake(fParamWspTypeKey, fParamLang, fParamVersion);
			for (SkinPack vSkinPack : vListPacks) {
				if(vSkinPack.isAvailableFor(vWspTypeFake)) {
					ISkin vSkin = vSkinPack.getSkin(fParam, fParamLang);
					if(vSkin != null) fSkins.add(vSkin);
				}
			}
		} else if(CDACTION_GetSkin.equals(vCdAction)) {
			if(ScSecurity.isEnhancedSecurity()) {
				getUniverse().checkPermission(SvcSkinPack_Perms.GetSkin);
			}
			
			// An unknown pack and a pack with no matching skin both give a 404 response.
			SkinPack vPack = ((SvcSkinPack)fService).getSkinPack(fParamId);
			if(vPack != null) {
				ISkin vSkin = vPack.getSkin(fParam, null);
				if(vSkin != null) {
					buildSkin(vSkin);
				} else {
					fResult = new HttpRespError(404);
				}
			} else {
				fResult = new HttpRespError(404);
			}
		} else {
			// Any other action is passed to the base dialog.
			vResult = super.xExecuteDialog();
		}
		return vResult;
	}

	protected void buildSkinPack(SkinPack pPack) throws Exception {
		if(pPack == null) {
			fResult = new HttpRespError(404);
		} else {
			// Streams the pack's unpacked folder as a zip named from skin set code and version, so
			// code blue with version 3 gives blue_3.skinpack; a null pack gives 404.
			ISrcNode vRoot = FsMiniFactory.newNodeFromCanonicalFile(pPack.fDirPack, true);
			HttpRespGet vResult = new HttpRespGet();
			vResult.setStream(new ZipperSrc(vRoot,null, null));
			vResult.setDownloadNameFile(pPack.getSkinSetCode()+"_"+pPack.getSkinSetVersion()+".skinpack");
			vResult.setContentType("application/zip");
			long vDate = vRoot.getLastModif();
			// A non-positive modification date is sent as 0.
			vResult.setLastModifDate(vDate>0?vDate:0);
			fResult = vResult;
		}
	}
	
	protected void buildSkin(ISkin pSkin) throws Exception {
		ISrcNode vSrc = pSkin.getSkinSrc();
		int vSt;
		// A missing source or a negative content status gives 404; vSt keeps the status for the
		// format choice below.
		if(vSrc == null || (vSt=vSrc.getContentStatus()) < 0) {
			fResult = new HttpRespError(404);
		} else {
			HttpRespGet vResult = new HttpRespGet();
			// Status 2 is served as a zip archive, anything else as a single stream
			if(vSt != 2) {
				vResult.setStream(SrcFeatureStreams.wrapSrcAsBlob(vSrc));  
				vResult.setDownloadNameFile(vSrc.getContentName());
			} else {
				vResult.setStream(new ZipperSrc(vSrc,null, null));
				// The archive is named from the skin code, so dark gives dark.zip; a single stream
				// keeps the source's own content name.
				vResult.setDownloadNameFile(pSkin.getCode()+".zip");
				vResult.setContentType("application/zip");
			}
			long vDate = vSrc.getLastModif();
			vResult.setLastModifDate(vDate>0?vDate:0);
			fResult = vResult;
		}
	}
}
