/*
 * Lists the tasks that given user accounts are linked to, keeping only those owned by the
 * workspace of the search's source node. Inside one callInDb, search loads each account's user
 * record and walks its REVLINKS_TASK reverse links with an ActIt that filters on the task's
 * workspace owner. It then merges the rows by act id and sorts them.
 */
package eu.velvevo.wspodb.search.execexp;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.act.TasksByUsers;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.userodb.IOdbUserAdapter;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinkKeyAct;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinksAct;
import eu.velvevo.wspodb.struct.lib.act.ValueTask;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the expressions listing the tasks of the workspace in which users are involved: read from the
 * reverse links of the users' records, keeping the tasks owned by the workspace; a task of several
 * of the users comes once.
 */
public class TasksByUsersExecExp extends ActExecExpBase {

  /**
   * Evaluated against each search context to get the accounts. It is set by init, so init must run
   * before search.
   */
  protected ISearchFunction fUsers;

  public TasksByUsersExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(TasksByUsers pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    super.init(pExp, pMakeContext);
    fUsers = pExp.getUsers();
    return this;
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) {
    OdbWspSrcNodeAbstract vOdbWspNode = pContext.getSrcFrom().getAspect(OdbWspSrcNodeAbstract.ODBWSPSRCNODE_ASPECT_TYPE);
    OdbWspDefinition vWspDef = vOdbWspNode.getWspDefinition();
    ORID vWspRid = vWspDef.getWspRid();
    // Keyed by act id, so a task reached through several users appears once, as the row of the
    // first user listing it.
    Map<String, ISearchResultRow.ISearchResultRowInternal> vRows = new LinkedHashMap<>();
    vWspDef.getWspProvider().callInDb(pDb -> {
      try {
        IUserMgr vUserMgr = vWspDef.getWspProvider().getRepository().getUniverse().getUserMgr();
        // Accounts the user manager does not know, or that have no database adapter, are skipped.
        for (String vAccount : ObjectConverter.getStringList(fUsers.evaluate(pContext))) {
          IUser vUser = vUserMgr.getUser(vAccount);
          IOdbUserAdapter vOdbUser = vUser != null ? vUser.getAdapted(IOdbUserAdapter.class) : null;
          if (vOdbUser == null) continue;
          IRecordStruct<?> vUserRec = pDb.load(vOdbUser.getRid());
          ValueRevLinksAct vRevLinks = vUserRec != null ? vUserRec.getRevLinks(WspOdbTypes.REVLINKS_TASK) : null;
          // A user record that is missing or has no task reverse links adds no row.
          if (vRevLinks == null) continue;
          ActIt vIt = new ActIt() {
            @Override
            protected boolean matchConditions(Map.Entry<ValueRevLinkKeyAct, IValue<?>> pNext) {
              // The key gives the task's RID. A record without a TASK extension, without an owner,
              // or owned by another workspace root is dropped.
              IValue<?> vValue = pDb.loadValue(pNext.getKey().getRid());
              ValueTask vTask = vValue != null ? vValue.getExtension(WspOdbTypes.TASK) : null;
              return vTask != null && vTask.getWspOwner() != null && vWspRid.equals(vTask.getWspOwner().getLinkedId());
            }
          }.initIterator(this, pContext, vRevLinks);
          while (vIt.hasNext()) {
            ISearchResultRow.ISearchResultRowInternal vRow = vIt.next();
            vRows.putIfAbsent(vRow.getAct().getActId(), vRow);
          }
        }
      } catch (Exception e) {
        // Wrapping lets checked exceptions leave the callInDb lambda.
        throw TunneledException.wrap(e);
      }
      return null;
    });
    // The rows are copied and then sorted in the expression's natural order, which replaces the
    // insertion order.
    List<ISearchResultRow.ISearchResultRowInternal> vResult = new ArrayList<>(vRows.values());
    vResult.sort(getNaturalOrder());
    return vResult.iterator();
  }
}
