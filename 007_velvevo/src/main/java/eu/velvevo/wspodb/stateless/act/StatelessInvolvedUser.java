/*
 * Presents one user link of a task as an IInvolvedUser: the link's referenced id is the account
 * and its string-array properties are the responsibilities. Reads and writes act directly on the
 * wrapped link, so changes are seen by anything holding the same link, but nothing here saves
 * them.
 */
package eu.velvevo.wspodb.stateless.act;

import com.velvevo.src.feature.responsibility.IInvolvedUser;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueArrayString;
import eu.velvevo.wspodb.struct.lib.act.ValueLinkAct;

public class StatelessInvolvedUser implements IInvolvedUser {
  
  protected ValueLinkAct<ValueArrayString, ?> fValueLinkAct;

  public StatelessInvolvedUser(ValueLinkAct<ValueArrayString, ?> pValueLinkAct) {
    super();
    fValueLinkAct = pValueLinkAct;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Returns null for every requested interface.
    return null;
  }

  @Override
  public String[] getUserResponsibilities() {
    ValueArrayString vResps = fValueLinkAct.getLinkProperties();
    // A link with no properties reports REPONSABILITIES_NONE rather than null.
    return vResps != null ? vResps.getPojo() : REPONSABILITIES_NONE;
  }

  @Override
  public String getInvolvedAccount() {
    return fValueLinkAct.getLinkedRefId(); 
  }

  @Override
  public void setUserResponsibilities(String... pResp) {
    // Replaces the whole responsibility list with the given values; callers must save the owning
    // record.
    fValueLinkAct.setLinkProperties(new ValueArrayString(pResp));
  }

  @Override
  public void writeJson(IJsonSerializer pJson) {
    pJson.startObject();
    pJson.key("usr").valString(fValueLinkAct.getLinkedRefId());
    ValueArrayString vResps = fValueLinkAct.getLinkProperties();
    // The "resp" key is left out when the link has no properties, giving just {"usr": account}.
    if(vResps != null) {
      pJson.key("resp").valArray(vResps.getPojo());
    }
    pJson.endObject();
  }



}
