package eu.velvevo.commons.main;

import eu.velvevo.commons.initapp.InitApp;
import eu.velvevo.commons.initapp.InitAppBase;
import eu.velvevo.commons.log.LogMgr;

import java.io.File;
import java.net.URL;

/**
 * Initialisation de l'application à partir du fichier init.xml.
 * 
 */
public class Main {

  /**
   * Initialise l'application déclarée dans le fichier de paramètres ou dans pArgs.
   * 
   * @param pArgs peut contenir le nom du fichier d'initialisation de l'application.
   *          Si moins d'un paramètre est passé alors le nom d'un fichier init.xml par défaut est utilisé.
   * @throws Exception
   */
  public void initApplication(String[] pArgs) throws Exception {
    // Par défaut on initialise avec la classe InitApp
    initApplication(pArgs, new InitApp());
  }

  /**
   * Initialise l'application déclarée dans le fichier de paramètres ou dans pArgs.
   * 
   * @param pArgs peut contenir le nom du fichier d'initialisation de l'application.
   *          Si moins d'un paramètre est passé alors le nom d'un fichier init.xml par défaut est utilisé.
   * @throws Exception
   */
  public void initApplication(String[] pArgs, InitAppBase pInitAppHandler) throws Exception {
    // Par défaut, on publie vers le standardOutput
    LogMgr.subscribeAsString(System.out, false);

    // The default is init.xml in the working directory. The name is resolved as a URL against that
    // directory, so "conf/app.xml" becomes file:<cwd>/conf/app.xml, while an absolute URL with its
    // own scheme is used as given.
    String vParam = "file:init.xml";
    if (pArgs.length > 0) {
      // Only the first argument is read.
      vParam = pArgs[0];
    }

    // Création de l'URL en fonction du nom de fichier passé en paramètre (qui n'est pas forcément une URL mais peut être un simple nom de fichier).
    pInitAppHandler.setInitFileUrl(new URL(new File(".").toURI().toURL(), vParam));  
    // Initialise l'application à partir de l'URL
    pInitAppHandler.initApplication();
  }



  /**
   * Both Exception and Error are published before exiting with status -1, so any failed
   * initialisation is logged and ends the process.
   */
  public static void main(String[] pArgs) {
    try {
      Main vApp = new Main();
      vApp.initApplication(pArgs);
    } catch (Exception e) {
      // En cas d'exception, publication de l'erreur et sortie avec le code -1
      LogMgr.publishException(e);
      Runtime.getRuntime().exit(-1);
    } catch (Error e) {
      // En cas d'erreur, publication de l'erreur et sortie avec le code -1
      LogMgr.publishException(e);
      Runtime.getRuntime().exit(-1);
    }
  }
}
