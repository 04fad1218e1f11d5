/*
 * Stores one avatar per account in a folder under the data root and produces it in two steps.
 * tryAvatar renders a candidate into lastTry, either by normalizing the uploaded original or, when
 * there is none, by asking the creator. saveAvatar renders again and promotes that candidate to
 * avatar by moving it. Every public entry point checks the account name against a pattern before
 * resolving any path. When a creator is configured, the service also registers as a user hook, so
 * each newly created user-type account gets an avatar.
 */
package eu.velvevo.core.service.avatar;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.commons.user.IUsersPostHooks;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Un avatar par compte dans fRootDatas / account :
 * - original : l'image déposée par l'utilisateur
 * - lastTry : le dernier avatar calculé
 * - avatar : l'avatar en cours
 */
public class SvcAvatar extends SvcBase implements IUsersPostHooks.IUserPostHook {

  // DEBUT param Service

  /** Répertoire racine où sont stocké les datas des comptes **/
  protected Path fRootDatas;

  /** L'image par défaut si on ne peut pas charger une image **/
  protected Path fDefaultAvatar;

  /** Le créateur d'avatar à partir de 0 **/
  protected IAvatarCreator fAvatarCreator;

  /** Le normalisateur d'avatar quand on a l'original **/
  protected IAvatarNormalizer fAvatarNormalizer = DefaultAvatarBuilder.SINGLETON;

  // FIN param Service

  protected static Pattern sAccountChecker = Pattern.compile("[^\\/\\.\\\\][^\\/\\\\]*");

  protected static final String FILE_avatar = "avatar";
  protected static final String FILE_original = "original";
  protected static final String FILE_lastTry = "lastTry";

  @Override
  public ISvcDialog newDialog() {
    return new SvcAvatarDialog(this);
  }

  // DEBUT SERVICE METHOD
  public String getAvatarContentType() {
    return "image/jpeg";
  }

  public Path getAvatar(String pAccount) {
    // The pattern bars / and \ anywhere and a dot as first character: alice matches, while ../x,
    // .hidden and a/b are refused. The path therefore stays a direct child of the data root. Null
    // is also returned when no avatar has been saved.
    if (!sAccountChecker.matcher(pAccount).matches()) return null;
    Path vPath = fRootDatas.resolve(pAccount).resolve(FILE_avatar);
    return Files.isRegularFile(vPath) ? vPath : null;
  }

  public Path saveAvatar(String pAccount, Map<String, Object> pOptions) {
    if (!sAccountChecker.matcher(pAccount).matches()) return null;
    Path vAccountFolder = fRootDatas.resolve(pAccount);
    // The candidate is always rendered anew here, so a save reflects the current original and
    // options rather than an earlier try.
    Path vNewAvatar = tryAvatar(vAccountFolder, pAccount, pOptions);
    // Null when nothing left a lastTry file, as with the default builder for an account without an
    // original, or after a failed conversion.
    if (Files.isRegularFile(vNewAvatar)) {
      try {
        Path vTarget = vAccountFolder.resolve(FILE_avatar);
        // Moving consumes lastTry, so the next save or try must render it again.
        Files.move(vNewAvatar, vTarget, StandardCopyOption.REPLACE_EXISTING);
        return vTarget;
      } catch (IOException e) {
        throw TunneledException.wrap(e);
      }
    } else {
      return null;
    }
  }

  public void saveOriginal(String pAccount, InputStream pIn) {
    // Unlike the lookups, a refused account name throws here instead of returning null.
    if (!sAccountChecker.matcher(pAccount).matches()) throw new ScException("Characters not allowed in account : " + pAccount);
    Path vAccountFolder = fRootDatas.resolve(pAccount);
    Path vTargetPath = vAccountFolder.resolve(FILE_original);
    try {
      // A null stream removes the original, after which tries fall back to the creator.
      if (pIn != null) {
        Files.createDirectories(vAccountFolder);
        StreamUtils.write(pIn, Files.newOutputStream(vTargetPath));
      } else {
        if (Files.exists(vTargetPath)) Files.delete(vTargetPath);
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  public Path tryAvatar(String pAccount, Map<String, Object> pOptions) {
    if (!sAccountChecker.matcher(pAccount).matches()) return null;
    return tryAvatar(fRootDatas.resolve(pAccount), pAccount, pOptions);
  }

  protected Path tryAvatar(Path pAccountFolder, String pAccount, Map<String, Object> pOptions) {
    Path vOriginalPath = pAccountFolder.resolve(FILE_original);
    Path vTryPath = pAccountFolder.resolve(FILE_lastTry);
    if (Files.isRegularFile(vOriginalPath)) {
      // The original already lives in the account folder, so only the creator branch has to create
      // the folder.
      fAvatarNormalizer.normalizeAvatar(vOriginalPath, pAccount, pOptions, vTryPath);
    } else {
      try {
        Files.createDirectories(pAccountFolder);
      } catch (IOException e) {
        throw TunneledException.wrap(e);
      }
      fAvatarCreator.buildAvatar(pAccount, pOptions, vTryPath);
    }
    return vTryPath;
  }

  /**
   * Cached default image bytes, loaded on the first call to getDefaultAvatar and reused
   * afterwards.
   */
  protected byte[] fDefaultAvatarBytes;

  public byte[] getDefaultAvatar() {
    try {
      if (fDefaultAvatarBytes == null) {
        if (fDefaultAvatar != null) {
          fDefaultAvatarBytes = Files.readAllBytes(fDefaultAvatar);
        } else {

          // Without a configured file, avatar.jpg is read from the classpath next to this class,
          // with the buffer sized from the connection's reported length.
          URLConnection vUrlConn = SvcAvatar.class.getResource("avatar.jpg").openConnection();
          ByteArrayOutputStream vResult = new ByteArrayOutputStream(vUrlConn.getContentLength());
          StreamUtils.write(vUrlConn.getInputStream(), vResult);
          fDefaultAvatarBytes = vResult.toByteArray();
        }
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
    return fDefaultAvatarBytes;
  }

  // FIN SERVICE METHOD

  @Override
  public void initAndLinkSvcs() {
    super.initAndLinkSvcs();
    // The hook is added only when a creator was configured. Otherwise the default builder, whose
    // buildAvatar does nothing, is installed and no hook is added.
    if (fAvatarCreator != null) {
      // Uses the user manager of the fSvcUserMgrCode service when that code is set, else the
      // universe's; a manager that does not adapt to IUsersPostHooks gets no hook.
      IUsersPostHooks vHooks = (fSvcUserMgrCode != null ? ((IUserMgrHandler) getUniverse().getService(fSvcUserMgrCode)).getUserMgr() : getUniverse().getUserMgr()).getAdapted(IUsersPostHooks.class);
      if (vHooks != null) vHooks.addUserPostHook(this);
    } else {
      fAvatarCreator = DefaultAvatarBuilder.SINGLETON;
    }
  }

  @Override
  public void userCreated(String pAccount, Map<String, Object> pProperties, IUserMgr pUserMgr) {
    // Uniquement pour les comptes de type user
    if (pUserMgr.getUser(pAccount).getUserType() == IUser.EUserType.user) saveAvatar(pAccount, null);
  }
  
  @Override
  public void userUpdated(String pAccount, Map<String, Object> pProperties, IUserMgr pUserMgr) {
  }
  
  @Override
  public void userDeleted(String pAccount, IUserMgr pUserMgr) {
  }

  /////////////////////////////////////////////
  // GETTER SETTER
  /////////////////////////////////////////////
  
  public void setRootDatas(Path pRootDatas) {
    fRootDatas = pRootDatas;
  }

  public void setDefaultAvatar(Path pDefaultAvatar) {
    fDefaultAvatar = pDefaultAvatar;
  }

  public void setAvatarCreator(IAvatarCreator pAvatarBuilder) {
    fAvatarCreator = pAvatarBuilder;
  }

  public void setAvatarNormalizer(IAvatarNormalizer pAvatarNormalizer) {
    fAvatarNormalizer = pAvatarNormalizer;
  }

  /** Code of the service whose user manager gets the avatars of new users (default: the universe's). */
  protected String fSvcUserMgrCode;

  public void setSvcUserMgrCode(String pCode) {
    fSvcUserMgrCode = pCode;
  }



}
