/*
 * Wraps an involved user of a source annotation and fetches the underlying user from the owner's
 * stateless annotation whenever the wrapped one is absent. The account name is captured once at
 * construction and used as the lookup key. Changes to responsibilities run inside a database
 * transaction on the owner's thread-local database.
 */
package eu.velvevo.wspodb.wsp.act;

import com.velvevo.src.feature.responsibility.IInvolvedUser;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;

public class OdbInvolvedUser implements IInvolvedUser {

  protected OdbWspSrcAnnot fOwner;
  
  protected IInvolvedUser fSub;

  private String fAccount;

  public OdbInvolvedUser(OdbWspSrcAnnot pOwner, IInvolvedUser pSub) {
    fSub = pSub;
    // With a null sub the account is null, so every later lazy load looks up a null account.
    fAccount = pSub != null ? pSub.getInvolvedAccount() : null;
    fOwner = pOwner;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Pas d'adaptations rencontrées à ce jour
    return null;
  }

  @Override
  public String[] getUserResponsibilities() {
    if (fSub == null) loadSub();
    return fSub.getUserResponsibilities();
  }

  @Override
  public String getInvolvedAccount() {
    if (fSub == null) loadSub();
    return fSub.getInvolvedAccount();
  }

  @Override
  public void setUserResponsibilities(String... pResps) {
    IDatabase vDb = fOwner.getWspDefinition().getDbDriver().getThreadLocalDatabase();
    try {
      vDb.begin();
      // The lazy load happens inside the update, so a freshly loaded user is read within the same
      // transaction as the write.
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected void execute() throws Exception {
          if (fSub == null) loadSub();
          fSub.setUserResponsibilities(pResps);
        }
      }.run();
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    // Commit sits outside the try, so it runs only when the update finished without throwing.
    vDb.commit();
  }

  @Override
  public void writeJson(IJsonSerializer pJson) {
    if (fSub == null) loadSub();
    fSub.writeJson(pJson);
  }

  protected void loadSub() {
    // Passing true to getStatelessAnnot is required for every lazy load; the user is then looked
    // up by the stored account.
    fSub = fOwner.getStatelessAnnot(true).getInvolvedUser(fAccount);
  }


}
