/*
 * Static helpers that turn user references into text for a dialog: comma-separated mail addresses
 * or full names, plus a preview URL for a source. The mail and name methods resolve each nick or
 * account through the user manager of the dialog's universe and collect the results in a HashSet.
 * They optionally drop the dialog's context user and join the set with ", " in a pooled
 * StringBuilder that getStringAndFreeStringBuilder hands back. The responsibility variants first
 * expand responsibility codes on the source node into user identifiers. getPreviewUrl reads the
 * two static codes to find the web exec frame and the generation service. Every method returns ""
 * when it finds nothing to report.
 */
package eu.velvevo.modeling.util;

import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.responsibility.SrcFeatureResponsibility;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.cdm.CdmSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Mails {
	/**
	 * Service looked up by getPreviewUrl; public and non-final, so reassigning it changes every
	 * later preview URL.
	 */
	public static String sItemDynGenSvcCode = "itemDynGen";
	/**
	 * Exec frame code used to build the service URL; if the universe has no frame with this code,
	 * getPreviewUrl returns "".
	 */
	public static String sWebExecFrameCode = "Web"; 
		
	/**
	 * pExcludeCurrentUser passes the context user's account to getMails as an exclusion, while
	 * pExcludeCurrentUserMail strips that user's email from the result afterwards; both are
	 * ignored when the dialog has no context user.
	 */
	public static String getMailsForUser(String pUser, boolean pExcludeCurrentUserMail, boolean pExcludeCurrentUser, IDialog pDialog){
		IUserMgr vUserMgr = pDialog.getUniverse().getUserMgr();
		IUser vUser = UserUtils.getUserByNickOrAccount(pUser, vUserMgr);
		if(vUser != null){
			Set<String> vExcludesAccounts = null;
			if(pExcludeCurrentUser && pDialog.getContextUser() != null){
				vExcludesAccounts = new HashSet<String>();
				vExcludesAccounts.add(pDialog.getContextUser().getAccount());
			}
			// No target set is passed, so the set returned by getMails is the one filtered and
			// joined below.
			Set<String> vResult = UserUtils.getMails(null, vUser, vExcludesAccounts, vUserMgr);
			if(pExcludeCurrentUserMail && pDialog.getContextUser() != null) vResult.remove(pDialog.getContextUser().getEmail());
			if(!vResult.isEmpty()){
				// Because the addresses come from a HashSet, their order in the joined string,
				// e.g. "a@x, b@y", is not stable.
				return PoolBuffers.getStringAndFreeStringBuilder((StringBuilder)CollectionUtil.join(vResult, PoolBuffers.popStringBuilder(), ", ", ""));
			}
		}
		return "";
	}
	
	public static String getMailsForUser( String pUser, boolean pExcludeCurrentUserMail, IDialog pDialog) {
		return getMailsForUser(pUser, pExcludeCurrentUserMail, false, pDialog);
	}

	/**
	 * pResps is split into responsibility codes by ObjectConverter.getStringList, and users of all
	 * codes are merged into one set, so a user holding two codes is looked up once. Users that are
	 * not found, are permanently disabled or are deleted are skipped.
	 */
	public static String getMailsForSrcResponsible(ISrcNode pSrc, String pResps, boolean pExcludeCurrentUserMail, boolean pExcludeCurrentUser, IDialog pDialog){
		IUserMgr vUserMgr = pDialog.getUniverse().getUserMgr();
		String[] vResps = ObjectConverter.getStringList(pResps);
		Set<String> vUsers = new HashSet<String>();
		for(int i = 0; i < vResps.length; i++){
			String vResp = vResps[i];
			List<String> vRespUsers = SrcFeatureResponsibility.getUsersForResp(pSrc, vResp);
			vUsers.addAll(vRespUsers);
		}
		// When no responsibility yields a user, no lookup is done and "" is returned.
		if(!vUsers.isEmpty()) {
			Set<String> vExcludesAccounts = null;
			if(pExcludeCurrentUser && pDialog.getContextUser() != null) {
				vExcludesAccounts = new HashSet<String>();
				vExcludesAccounts.add(pDialog.getContextUser().getAccount());
			}
			// One result set is shared by every getMails call, so an address reached through
			// several users appears once.
			Set<String> vResult = new HashSet<String>();
			for (String vUsr:vUsers) {
				IUser vUser = UserUtils.getUserByNickOrAccount(vUsr, vUserMgr);
				if(vUser != null && !UserUtils.isPermanentDisabled(vUser) && !vUser.isDeleted()) {
					UserUtils.getMails(vResult, vUser, vExcludesAccounts, vUserMgr);
				}
			}
			// Done after accumulation, so the current user's address is removed whichever user's
			// lookup added it.
			if(pExcludeCurrentUserMail && pDialog.getContextUser() != null) vResult.remove(pDialog.getContextUser().getEmail());
			if(!vResult.isEmpty()) {
				return PoolBuffers.getStringAndFreeStringBuilder((StringBuilder)CollectionUtil.join(vResult, PoolBuffers.popStringBuilder(), ", ", ""));
			}
		}
		return "";
	}
	
	public static String getMailsForSrcResponsible(ISrcNode pSrc, String pResps, boolean pExcludeCurrentUserMail, IDialog pDialog) {
		return getMailsForSrcResponsible(pSrc, pResps, pExcludeCurrentUserMail, false, pDialog);
	}

	/**
	 * Uses the same expansion and filtering as getMailsForSrcResponsible but collects full names.
	 * Here the current user is excluded by removing its account from the raw identifiers before
	 * lookup, so only an entry equal to that account string is dropped.
	 */
	public static String getUserFullNamesForSrcResponsible(ISrcNode pSrc, String pResps, boolean pExcludeCurrentUser, IDialog pDialog) {
		IUserMgr vUserMgr = pDialog.getUniverse().getUserMgr();
		String[] vResps = ObjectConverter.getStringList(pResps);
		Set<String> vUsers = new HashSet<String>();
		for(int i = 0; i < vResps.length; i++){
			String vResp = vResps[i];
			List<String> vRespUsers = SrcFeatureResponsibility.getUsersForResp(pSrc, vResp);
			vUsers.addAll(vRespUsers);
		}
		if(pExcludeCurrentUser && pDialog.getContextUser() != null) {
			vUsers.remove(pDialog.getContextUser().getAccount());
		}
		if (!vUsers.isEmpty()) {
			Set<String> vResult = new HashSet<String>();
			for (String vUsr : vUsers) {
				IUser vUser = UserUtils.getUserByNickOrAccount(vUsr, vUserMgr);
				if (vUser != null && !UserUtils.isPermanentDisabled(vUser) && !vUser.isDeleted()) {
					// Names from all responsible users accumulate in the shared set, so duplicates
					// collapse.
					UserUtils.getUserFullNames(vResult, vUser, vUserMgr);
				}
			}
			if (!vResult.isEmpty()) {
				return PoolBuffers.getStringAndFreeStringBuilder((StringBuilder) CollectionUtil.join(vResult, PoolBuffers.popStringBuilder(), ", ", ""));
			}
		}
		return "";
	}
	
	/**
	 * encode the reference uri of the source as a CDM parameter of a url to the dynamic generation service
	 * 
	 * @param pSrc the source for preview
	 * @param pCodeGenerator the code of the generator	
	 * @param pGenProps properties appended after the refUri, may be null
	 * @param pDialog the current dialog
	 * 
	 * @return The url for preview
	 */
	public static String getPreviewUrl(ISrcNode pSrc, String pCodeGenerator, String pGenProps, IDialog pDialog) {
		// A missing web exec frame or generation service yields "" rather than a partial URL.
		IExecFrame vExecFrame = pDialog.getUniverse().getExecFrame(sWebExecFrameCode);
		if(vExecFrame == null) return "";
		IService vSvc = pDialog.getUniverse().getService(sItemDynGenSvcCode);
		if(vSvc == null) return "";
		String vUrl = vExecFrame.buildUrlService(vSvc);	
		// workspace code
		String vWspCd = pSrc.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE).hGetCodeWorkspace();
		// parameter
		String vRefUri = SrcFeatureIds.getRefUri(pSrc);
		// The pooled builder serves twice: first for the CDM text, then, after being cleared, for
		// the URL; the final return frees it.
		StringBuilder vSb = PoolBuffers.popStringBuilder();
		try {
			CdmSerializer vCdm = new CdmSerializer(vSb);
			// the refUri is url-encoded before being serialized
			vCdm.property("refUri", HUrl.encodeUrl2(vRefUri));
		}catch (Exception e) {
			throw TunneledException.wrap(e);
		}
		// with the GenProps values
		if(pGenProps != null) vSb.append(pGenProps);
		// The CDM text and any appended pGenProps are URL-encoded together as one UTF-8 parameter.
		String vCdmFragment = HUrl.hEncodeParam(vSb, "utf-8");
		// Safe to clear because vCdmFragment already holds its own String copy of the CDM text.
		vSb.setLength(0);
		// concat all to build the URL 
		vSb.append(vUrl);
		vSb.append('/').append(HUrl.hEncodeParam(vWspCd, "utf-8"));
		vSb.append('/').append(pCodeGenerator);
		vSb.append('/').append(vCdmFragment);
		vSb.append('/').append("co").append('/');
		return PoolBuffers.getStringAndFreeStringBuilder(vSb);
	}

	/**
	 * An empty or null account returns "" at once. "#current" takes the thread's user without
	 * touching pDialog; any other value goes through the user manager, and an unknown account also
	 * gives "".
	 */
	public static String getUserFullName(String pAccount, IDialog pDialog) {
		if(pAccount == null || pAccount.length() == 0) return "";
		else {
			IUser vUser = null;
			if(pAccount.equals("#current")) {
				vUser = ThreadUser.getUser();
			} else {
				IUserMgr vUserMgr = pDialog.getUniverse().getUserMgr();
				vUser = UserUtils.getUserByNickOrAccount(pAccount, vUserMgr);
			}
			return (vUser != null) ? UserUtils.getUserFullName(vUser) : "";
		}
	}
}
