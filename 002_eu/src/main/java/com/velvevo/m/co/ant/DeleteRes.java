package com.velvevo.m.co.ant;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.LogMgr;

import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.resources.Resources;

/**
 * CE dérivé ajoute la possibilité de supprimer un ensemble de ressources.
 */

public class DeleteRes extends Delete {

  /**
   * Ressources à supprimer (null si aucune ResourceCollection n'a été ajoutée)
   */
  private Resources vResources = null;

  /**
   * Suppression des fichiers
   */
  @Override
  public void execute() throws BuildException {
    // Mode Resources ? (itére sur les resources)
    if (this.vResources != null) {
      // Every resource must be an AntResourceSrcNode. Any other type throws outside the per-item
      // catch and stops the task.
      Iterator itRes = this.vResources.iterator();
      while (itRes.hasNext()) {
        // Récupère le noeud Src associé à la ressource
        ISrcNode vSrcNode = ((AntResourceSrcNode) itRes.next()).getSrcNode();
        // Tente la suppression effective de la ressource
        try {
          // A false return is logged only as a warning, and the loop goes on.
          if (vSrcNode.removeSrc())
            log("Delete '" + vSrcNode.getSrcUri() + "'", Project.MSG_INFO); //$NON-NLS-1$ //$NON-NLS-2$
          else log("[ERROR] Can't delete '" + vSrcNode.getSrcUri() + "'", Project.MSG_WARN); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (Exception e) {
          // A failure on one resource is logged and does not stop the others.
          LogMgr.addMessage(e, "Unable to delete '" + vSrcNode.getSrcUri() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
          log(LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_ERR);
        }
      }
    }
    // Mode classique basée sur des Filset
    else super.execute();
  }

  /**
   * {@inheritDoc}
   * @see org.apache.tools.ant.taskdefs.Delete#add(org.apache.tools.ant.types.ResourceCollection)
   */
  @Override
  public void add(ResourceCollection rc) {
    // A null collection is ignored and does not switch to resource mode.
    if (rc == null)
      return;
    // Passe en mode resource si on ajoute une resource collection
    if (this.vResources == null) {
      this.vResources = new Resources();
      // Resource mode takes over in execute, so super.execute() is no longer called. super.add
      // below still records the collection in the parent task.
      this.vResources.setCache(true);
    }
    this.vResources.add(rc);
    // Appel super
    super.add(rc);
  }

}
