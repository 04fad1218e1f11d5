package eu.velvevo.commons.user;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;

import java.util.List;

/**
 * Implémentation basique d'un wrapper "wrappant" un user.
 */
public abstract class UserWrapper implements IUser {
  /**
   * Every method forwards to this user. It is not set here, so a subclass must assign it before
   * any call, or each call throws NullPointerException.
   */
  protected IUser fWrapped;

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Adapted interfaces come from the wrapped user, so callers using them bypass methods a
    // subclass overrides here.
    return fWrapped.getAdapted(pInterface);
  }

  // accès aux propriétés du user
  @Override
  public String getAccount() {
    return fWrapped.getAccount();
  }
  @Override
  public List<String> getNickNames() {
    return fWrapped.getNickNames();
  }
  @Override
  public String getNickOrAccount() {
    return fWrapped.getNickOrAccount();
  }
  @Override
  public EUserType getUserType() {
    return fWrapped.getUserType();
  }
  @Override
  public String getLastName() {
    return fWrapped.getLastName();
  }
  @Override
  public String getFirstName() {
    return fWrapped.getFirstName();
  }
  @Override
  public String getGroupName() {
    return fWrapped.getGroupName();
  }
  @Override
  public String getName() {
    return fWrapped.getName();
  }
  @Override
  public String getEmail() {
    return fWrapped.getEmail();
  }
  @Override
  public boolean isAnonymous() {
    return fWrapped.isAnonymous();
  }
  @Override
  public boolean isSuperAdmin() {
    return fWrapped.isSuperAdmin();
  }
  @Override
  public boolean isHidden() {
    return fWrapped.isHidden();
  }
  @Override
  public boolean isReadOnly() {
    return fWrapped.isReadOnly();
  }
  @Override
  public boolean isDisabled() {
    return fWrapped.isDisabled();
  }
  @Override
  public boolean isDeleted() {
    return fWrapped.isDeleted();
  }

  // Valide l'authentification du user
  @Override
  public EInvalidAuthCause checkPassword(String pPassword, Object... pOptions) {
    return fWrapped.checkPassword(pPassword, pOptions);
  }
  @Override
  public EInvalidAuthCause checkAuthStamp(long pAuthStamp) {
    return fWrapped.checkAuthStamp(pAuthStamp);
  }

  // Gestion des propriétés étendue (autres que celles ci dessus)

  /** Get a property for this user. */
  @Override
  public Object getExtendedProperty(String pKey) {
    return fWrapped.getExtendedProperty(pKey);
  }

  /** Get the status for a property. */
  @Override
  public EPropertyStatus getPropertyStatus(String pKey) {
    return fWrapped.getPropertyStatus(pKey);
  }

  /** Fill a collector with the properties of this user, typically those from : IUser/IUserRolable/IUserGroupable. */
  @Override
  public void fillUserProps(IDatasCollector pCollector) {
    // Filling and JSON output also run on the wrapped user, so they reflect its values, not
    // overrides in a subclass.
    fWrapped.fillUserProps(pCollector);
  }

  // Serialisation JSON

  /** Serialize this user as JSON. */
  @Override
  public void writeToJson(IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    fWrapped.writeToJson(pSerializer, pOptions);
  }

  /** Comparaison déléguée au user wrappé. */
  @Override
  public int compareTo(Object pO) {
    // Ordering and equality use the wrapped user against pO or pObj as given; a wrapper passed in
    // is not unwrapped.
    return fWrapped.compareTo(pO);
  }

  /** Egalité déléguée au user wrappé. */
  @Override
  public boolean equals(Object pObj) {
    return fWrapped.equals(pObj);
  }

  /** Hash délégué au user wrappé. */
  @Override
  public int hashCode() {
    return fWrapped.hashCode();
  }

  @Override
  public String toString() {
    return fWrapped.toString();
  }
}
