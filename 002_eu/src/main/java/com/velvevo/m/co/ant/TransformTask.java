package com.velvevo.m.co.ant;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.transform.SvcTransform;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.ITransformMgr;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformMgr;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * <b>Ant task</b> Cette Task permet de transformer un fichier source via le {@link ITransformMgr} de l'univers du
 * dialog associé au projet (ou via {@link TransformMgr} si aucun dialog n'est associé).
 * <p>
 * <table border='1' cellspacing='0' cellpadding='3'>
 * <tr>
 * <th>Attribute</th>
 * <th></th>
 * <th>Description</th>
 * <th>Default</th>
 * </tr>
 * <tr>
 * <td>Src</td>
 * <td>R</td>
 * <td>Chemin du fichier source à transformer</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>Dst</td>
 * <td>R</td>
 * <td>Chemin du fichier destination</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>Params</td>
 * <td>R</td>
 * <td>
 * Paramètres de la transformation, encodés sous la forme d'une query string (key1=value1&key2=value2) en UTF-8.
 * </td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>FailOnError</td>
 * <td>R</td>
 * <td>Echec si échec de la transformation</td>
 * <td>true</td>
 * </tr>
 * </table>
 */
public class TransformTask extends Task {

  /**
   * Source to process
   */
  protected String fSrc = null;

  /**
   * Destination
   */
  protected String fDst = null;

  /**
   * Parametres (sous la forme query string)
   */
  protected String fParams = null;

  /**
   * Echec si erreur
   */
  protected boolean fFailOnError = true;

  // /////////////////////////////////////
  // Executer la tache ANT
  //

  /**
   * Processing transformation
   * 
   * @throws BuildException if any errors happen.
   */
  public void execute() throws BuildException {
    Project vProject = getProject();
    // The "vDialog" project reference is absent under plain Ant, so the global
    // TransformMgr.SINGLETON is used instead of the dialog universe's manager.
    try {

      // Récupère le dialog associé à ce processus (null si appel par ant)
      IDialog vDialog = (IDialog) vProject.getReference("vDialog");

      // Récupère le ITransformMgr
      ITransformMgr vTransformMgr = vDialog != null ? SvcTransform.getTransformMgr(vDialog.getUniverse())
                                                    : TransformMgr.SINGLETON;

      // Calcul les paramètre (à partir de la query string)
      TfmParams vParams = TfmParams.newTfmParamsByQueryString(fParams, "UTF-8");
      // Récupère le transformeur
      ITransform vTransformer = vTransformMgr.getTransform(vParams);
      // Exécute le transformeur
      if (vTransformer == null)
        throw LogMgr.newException("Unknown transformation : %s", vParams);
      // Relative paths are resolved by java.io.File against the JVM working directory, not the
      // project base directory.
      vTransformer.transform(new File(fSrc), new File(fDst), vParams);
    } catch (BuildException e) {
      String vMsg = "Failure to transform\n Src='" + fSrc + "'\n Dst='" + fDst + "'\n params='" + fParams + "'";
      if (fFailOnError) {
        LogMgr.addMessage(e, vMsg);
        // A BuildException is rethrown unchanged after the context message is attached.
        throw e;
      }
      // With failOnError false, the failure is logged as an error and published as a warning, and
      // the task ends normally.
      log(vMsg + "\n" + e, Project.MSG_ERR);
      LogMgr.publishException(e, vMsg, ILogMsg.LogType.Warning);
    } catch (Exception e) {
      String vMsg = "Failure to transform\n Src='" + fSrc + "'\n Dst='" + fDst + "'\n params='" + fParams + "'";
      if (fFailOnError) {
        LogMgr.addMessage(e, vMsg);
        // Other exceptions, including an unknown transformation, are wrapped in a BuildException
        // carrying the task location and the original message.
        throw (BuildException) LogMgr.addMessage(new BuildException(e, getLocation()), LogMgr.getMessage(e));
      }
      log(vMsg + "\n" + e, Project.MSG_ERR);
      LogMgr.publishException(e, vMsg, ILogMsg.LogType.Warning);
    }
  }

  /**
   * @param failOnError si true, alors sinon exception => BuildException ANT sinon juste Warning
   */
  public void setFailOnError(boolean failOnError) {
    this.fFailOnError = failOnError;
  }

  /**
   * @return le paramètre
   */
  public boolean getFailOnError() {
    return this.fFailOnError;
  }

  /**
   * @param pDst le chemin du fichier destination.
   */
  public void setDst(String pDst) {
    this.fDst = pDst;
  }

  /**
   * @param pSrc le chemin du fichier source.
   */
  public void setSrc(String pSrc) {
    this.fSrc = pSrc;
  }

  /**
   * @param pParams les paramètres
   */
  public void setParams(String pParams) {
    this.fParams = pParams;
  }

}
