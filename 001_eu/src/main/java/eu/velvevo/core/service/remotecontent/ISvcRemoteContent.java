package eu.velvevo.core.service.remotecontent;

import eu.velvevo.core.service.IService;
import eu.velvevo.src.transform.TransformVolatileException;

import java.net.URLConnection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds url rewriting and raw connections to IRemoteContent. SendRequest answers 403 when
 * openConnection returns null for the first request, and throws when it returns null after a
 * redirect.
 */
public interface ISvcRemoteContent extends IRemoteContent, IService{
  public static final String SVCCODE_remoteContent = "remoteContent";
  
  @NotNull
  String migrateUrl(@NotNull String pUrl);
  
  @NotNull
  String aliasUrl(@NotNull String pUrl);
  
  @NotNull
  String unaliasUrl(@NotNull String pUrl);
  
  /**
   * @return the alias for url or pUrl if there is no alias.
   */
  @Nullable
  String getAliasForUrl(@NotNull String pUrl);
  
  /**
   * @param pInternalUse
   * @return null si pas de connexion valide
   */  
  URLConnection openConnection(@NotNull String pUrl, boolean pInternalUse) throws TransformVolatileException;
}
