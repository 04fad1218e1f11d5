package eu.velvevo.orient.manager.blob.provider;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.ILogMsg.LogType;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.orient.manager.blob.impl.BlobStMgr;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * S'occupe de guérer une liste de blob provider. Quand on doit créer un blob, l'on fait appel à un provider spécifique, 
 * et quand l'on doit faire une opération sur un blob existant, alors l'on fait l'opération sur tous les providers de la liste
 *  
 */
public class BlobProviderSet implements IBlobProvider {

  /**
   * Le {@link IBlobProvider} à utiliser pour créer de nouveaux blob. 
   */
  protected IBlobProvider fBlobPrForCreate;
  /**
   * La liste des {@link IBlobProvider} que l'on gère.
   */
  protected ArrayList<IBlobProvider> fBlobProviders = new ArrayList<IBlobProvider>();
  
  /**
   * Appelée par la db au demarrage. Pour lence la gestion des blobs. 
   */
  @Override
  public void startProvider(BlobStMgr pBlobStMgr) {
    // Sub-providers are added during configuration; trimming drops spare capacity, then each one
    // starts in the order it was added.
    fBlobProviders.trimToSize();
    for (IBlobProvider vBlobPr : fBlobProviders) {
      vBlobPr.startProvider(pBlobStMgr);
    }
  }
  
  
  /**
   * Demande au sous provider dédiée de créer un nouveau blob 
   */
  @Override
  public String newBlobPath() {
    // Uses the last provider added with useForBlobCreation true; the field stays null if none was.
    return fBlobPrForCreate.newBlobPath();
  }
  
  /**
   * Appel successivement {@link IBlobProvider#deleteBlobPath(String)} de chaque sous {@link IBlobProvider}.
   */
  @Override
  public boolean deleteBlobPath(String pPath) {
    // Stops at the first provider that reports the blob as its own, so later providers are never
    // asked. Addition order sets priority.
    for (IBlobProvider vBlobPr : fBlobProviders) {
      if (vBlobPr.deleteBlobPath(pPath)) return true;
    }
    return false;
  }
  
  /**
   * Appel successivement {@link IBlobProvider#getBlob(String)} de chaque sous {@link IBlobProvider}. Retourne le premier résultat non null. 
   */
  @Override
  public Path getBlob(String pPath) {
    // When several providers claim the same ref, the one added first wins.
    for (IBlobProvider vBlobPr : fBlobProviders) {
      Path vResult = vBlobPr.getBlob(pPath);
      if (vResult != null) return vResult;
    }
    return null;
  }

  
  /**
   * Demande à chaque sous provider d'appeler checkDatasIntegrity et retourne le résultat le plus grave.
   */
  @Override
  public ILogMsg.LogType checkDatasIntegrity(List<LogMsg> pMsgs) {
    // Stays null when no provider reports anything. The rank is Warning < Error < FatalError, e.g.
    // results Warning, FatalError, Error give FatalError.
    LogType vHighResult = null;
    for (IBlobProvider vBlobPr : fBlobProviders) {
      LogType vResult = vBlobPr.checkDatasIntegrity(pMsgs);
      if (vResult == null) continue;
      if (vHighResult == null) {
        vHighResult = vResult;
        continue;
      }
      if (vHighResult == LogType.Warning && (vResult == LogType.Error || vResult == LogType.FatalError)) {
        vHighResult = vResult;
      } else if (vHighResult == LogType.Error && vResult == LogType.FatalError) {
        vHighResult = vResult;
      }
    }
    return vHighResult;
  }
  
  /**
   * Appl la méthode des sous {@link IBlobProvider}.
   */
  @Override
  public List<Path> listRootFolders(List<Path> pList, ERootFolderUsage pUsage) {
    // Each provider gets the list returned by the previous one, so a provider may return a new
    // list instead of appending.
    for (IBlobProvider vBlobPr : fBlobProviders) {
      pList = vBlobPr.listRootFolders(pList, pUsage);
    }
    return pList;
  }

  /**
   * Appelle la méthode des sous {@link IBlobProvider}.
   */
  @Override
  public void forceSynch() {
    for (IBlobProvider vBlobPr : fBlobProviders) {
      vBlobPr.forceSynch();
    }
  }

  /**
   * Appelle la méthode des sous {@link IBlobProvider}.
   */
  @Override
  public void closeProvider() {
    for (IBlobProvider vBlobPr : fBlobProviders) {
      vBlobPr.closeProvider();
    }
  }

  /**
   * Appelle la méthode des sous {@link IBlobProvider}.
   */
  @Override
  public void deleteProvider() {
    for (IBlobProvider vBlobPr : fBlobProviders) {
      vBlobPr.deleteProvider();
    }
  }

  // Méthode de configuration
  
  public ArrayList<IBlobProvider> getSubBlobProviders() { return fBlobProviders; }
  
  /**
   * Ajoute un sous provider. Attribue {@link #fBlobPrForCreate} si pUseForBlobCreation est vrai. 
   */
  public void addSubProvider(IBlobProvider pProvider, boolean pUseForBlobCreation) {
    // A creating provider is also kept in the list, so reads, deletes and checks reach it too.
    fBlobProviders.add(pProvider);
    if (pUseForBlobCreation) {
      fBlobPrForCreate = pProvider;
    }
  }
}
