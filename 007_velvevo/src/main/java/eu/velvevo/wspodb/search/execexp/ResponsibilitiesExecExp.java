/*
 * Filters search rows by who holds which responsibilities on the node. RespsPredicate resolves the
 * requested accounts, optionally widened to members and to the groups they belong to. It then
 * checks the row's responsibility aspect for any listed responsibility held by one of those
 * accounts. The expansion options and the responsibility list must be static and are evaluated
 * once, while the user list is resolved once when static and again for each row otherwise.
 */
package eu.velvevo.wspodb.search.execexp;

import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.Responsibilities;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersBrowser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Classe d'execution des expressions de responsabilités des utilisateurs
 *
 */
public class ResponsibilitiesExecExp extends ExecutableExpBase {

	public class RespsPredicate implements ISearchPredicate {

		protected boolean fResultAttempted;

		protected String[] fUserList;

		protected boolean fExpandToGroups;

		protected boolean fExpandToMembers;

		protected String[] fRespList;

		/**
		 * fResultAttempted is the value returned on a hit, and every miss returns its negation, so
		 * the same predicate serves for both matching and excluding.
		 */
		public RespsPredicate(boolean pResultAttempted, ISearchContext.ISearchContextInternal pContext) {
			fResultAttempted = pResultAttempted;
			if(fExpandUsers.getCostFuncHint() > 0)
				throw new ScException("Dynamic function for 'expandUsers' property not allowed");
		    String[] vExpandUsers = ObjectConverter.getStringList(fExpandUsers.evaluate(pContext));
			fExpandToGroups = ArrayUtils.indexOf(vExpandUsers, "toGroups") >= 0;
			fExpandToMembers = ArrayUtils.indexOf(vExpandUsers, "toMembers") >= 0;
			// A zero cost hint means the user function is static, so the list is resolved once
			// here and getUsers reuses it.
			if(fUsers.getCostFuncHint() == 0)
				fUserList = getUsers(pContext);
		    if(fResps.getCostFuncHint() > 0)
		      throw new ScException("Dynamic function for 'resposibilities' property not allowed");
			fRespList = ObjectConverter.getStringList(fResps.evaluate(pContext));
		}

		protected String[] getUsers(ISearchContext.ISearchContextInternal pContext) {
			if(fUserList != null)
				return fUserList;
			String[] vUsers = ObjectConverter.getStringList(fUsers.evaluate(pContext));
			// With toMembers, the accounts listed by the users browser for the requested accounts
			// are added first. Then each requested account that resolves is added, and with
			// toGroups its groups are added too. The map is keyed by account, so duplicates
			// collapse.
			if(fExpandToGroups || fExpandToMembers) {
				try {
					OdbWspSrcNodeAbstract vOdbWspNode = pContext.getSrcFrom().getAspect(OdbWspSrcNodeAbstract.ODBWSPSRCNODE_ASPECT_TYPE);
					IUserMgr vUserMgr = vOdbWspNode.getWspDefinition().getWspProvider().getRepository().getUniverse().getUserMgr();
					IUsersBrowser vUserBrowser = vUserMgr.getAdapted(IUsersBrowser.class);
					Map<String, IUser> vMap = new HashMap<>();
					if(fExpandToMembers) {
						Iterator<IUser> vIt = vUserBrowser.listUsers(null, vUsers, true);
						while(vIt.hasNext()) {
							IUser vUser = vIt.next();
							vMap.put(vUser.getAccount(), vUser);
						}
					}
					for(String vAccount : vUsers) {
						IUser vUser = vUserMgr.getUser(vAccount);
						if(vUser != null) {
							vMap.put(vUser.getAccount(), vUser);
							if(fExpandToGroups) {
								appendGroups(vUserMgr, vUser, vMap);
							}
						}
					}
					// If accounts were requested but none resolved, the shared NO_USERS instance
					// is returned. match tells it apart by identity from an empty request, which
					// means any user.
					vUsers = vMap.isEmpty() && vUsers.length > 0 ? NO_USERS : vMap.keySet().toArray(new String[vMap.keySet().size()]);
				} catch(Exception e) {
					throw TunneledException.wrap(e);
				}
			}
			return vUsers;
		}
		
		/**
		 * Adds groups recursively; put returning null means the group is new, so each group is
		 * visited once and cyclic memberships terminate.
		 */
		protected void appendGroups(IUserMgr pUserMgr, IUser pUser, Map<String, IUser> pMap) throws Exception {
			for(String vGroupAccount : pUser.getAdapted(IUserGroupable.class).getGroups()) {
				IUser vGroup = pUserMgr.getUser(vGroupAccount);
				if(vGroup != null && pMap.put(vGroup.getAccount(), vGroup) == null) {
					appendGroups(pUserMgr, vGroup, pMap);
				}
			}
		}
		

		@Override
		public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
			try {
				IRespAspect vRespAspect = pEntry.getSrcNode().getAspect(IRespAspect.TYPE);
				if(vRespAspect == null)
					return !fResultAttempted;
				// Example with fResultAttempted true and fRespList ["x"]: for users ["a"], where
				// "a" is involved with responsibilities ["x", "y"], match returns true; if "a" is
				// not involved, it returns false.
				String[] vUsers = getUsers(pEntry.getContext());
				if(vUsers == NO_USERS)
					return !fResultAttempted;
				IInvolvedUser vInvolvedUser;
				// An empty user list accepts any involved user who holds one of the listed
				// responsibilities.
				if(vUsers.length == 0) {
					for(IInvolvedUser vInvolved : vRespAspect.getInvolvedUsers()) {
						for(String vResp : fRespList) {
							if(ArrayUtils.indexOf(vInvolved.getUserResponsibilities(), vResp) >= 0)
								return fResultAttempted;
						}
					}
				} else {
					for(String vUser : vUsers) {
						vInvolvedUser = vRespAspect.getInvolvedUser(vUser);
						if(vInvolvedUser != null) {
							for(String vResp : fRespList) {
								if(ArrayUtils.indexOf(vInvolvedUser.getUserResponsibilities(), vResp) >= 0)
									return fResultAttempted;
							}
						}
					}
				}
				return !fResultAttempted;
			} catch(Exception e) {
				throw TunneledException.wrap(e);
			}
		}

		@Override
		public int getCostHint() {
			// The cost is a base of 9, plus 3 for each expansion, plus the user function's own
			// cost; for example, both expansions with a static user list give 15.
			return 9 + (fExpandToGroups ? 3 : 0) + (fExpandToMembers ? 3 : 0) + fUsers.getCostFuncHint();
		}

  }

	protected static final String[] NO_USERS = new String[0];

	protected ISearchFunction fUsers;

	protected ISearchFunction fExpandUsers;

	protected ISearchFunction fResps;

	public ResponsibilitiesExecExp(ISearchExecutor pExecutor) {
		super(pExecutor);
	}

	public ISearchExecutableExp init(Responsibilities pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
		fUsers = pExp.getUsers();
		fExpandUsers = pExp.getExpandUsers();
		fResps = pExp.getResps();
		return this;
	}

	@Override
	public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) {
		return new RespsPredicate(matchValue(), pContext);
	}

}
