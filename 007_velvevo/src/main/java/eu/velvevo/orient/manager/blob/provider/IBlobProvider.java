package eu.velvevo.orient.manager.blob.provider;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.orient.manager.blob.impl.BlobStMgr;

import java.nio.file.Path;
import java.util.List;

/**
 * A blob store addressed by string refs. getBlob returns null for refs a provider does not own,
 * which lets a set ask its providers in turn.
 */
public interface IBlobProvider {

  /**
   * Demande la création d'un nouveau blob en retournant le chemin du blob crée par le provider (qui doit être unique dans le temps)
   */
  public String newBlobPath();

  /**
   * Demande la suppression si ce blob est géré par ce provider. <br>
   * Retourne true ssi le blob a été trouvé dans le provider.
   */
  public boolean deleteBlobPath(String pBlobRef);

  /**
   * Demande la construction du chemin physique du blob si ce blob est géré par ce provider. <br>
   * Retourne l'objet file système correspondant au blob ou null si le blob n'est pas géré par ce provider. <br>
   * Ne teste pas si le blob existe physiquement.
   */
  public Path getBlob(String pBlobRef);

  /**
   * Vérifie l'intégrité des données du provider en ajoutant les messages à pMsgs. <br>
   * Retourne le type de log le plus grave rencontré ou null.
   */
  public ILogMsg.LogType checkDatasIntegrity(List<LogMsg> pMsgs);

  /**
   * Ajoute à pList les root folders que ce provider connait, en fonction de l'usage pUsage, et retourne la liste.
   */
  public List<Path> listRootFolders(List<Path> pList, ERootFolderUsage pUsage);

  /**
   * Appelé à l'initialisation de la db. Permet de préparer le service 
   */
  public void startProvider(BlobStMgr pBlobStMgr);

  /**
   * Fait la synchro.
   */
  public void forceSynch();

  /**
   * Ferme les ressources du provider.
   */
  public void closeProvider();

  /**
   * Arrete et supprime les ressources du provider.
   */
  public void deleteProvider();
  
  
  /**
   * Passed to listRootFolders to choose which root folders a provider reports.
   */
  public static enum ERootFolderUsage {
    checkSumDb,
    consumption
  }
}
