package com.velvevo.m.co.ant;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;

import eu.velvevo.commons.log.LogMgr;

import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Mapper;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.resources.Resources;
import org.apache.tools.ant.util.FileNameMapper;

/**
 * Ant task that moves each resource to the name computed by the single nested mapper.
 */
public class RenameRes extends Task {

  /**
   * Pour capturer une liste de ressources
   */
  private Resources fResources = null;

  /**
   * Mapper calculant le nom de destination
   */
  private Mapper fMapper = null;

  /**
   * Jouer le rename
   */
  public void execute() throws BuildException {
    // With no resources or no mapper the task does nothing. Errors outside the per-item catch
    // become a BuildException at the task location.
    try {
      // Controle la validité
      if ((this.fResources == null) || (this.fMapper == null))
        return;
      // Le mapper
      FileNameMapper vMapperImpl = this.fMapper.getImplementation();

      // Itère sur les ressources
      Iterator itRes = this.fResources.iterator();
      while (itRes.hasNext()) {
        // Récupère le noeud Src associé à la ressource
        ISrcNode vSrcNode = ((AntResourceSrcNode) itRes.next()).getSrcNode();
        // The mapper receives the source URI and only its first result is used. A null or empty
        // result leaves the resource in place.
        String[] vMapped = vMapperImpl.mapFileName(vSrcNode.getSrcUri());
        if ((vMapped != null) && (vMapped.length > 0)) {
          // The target is resolved from the source node, so relative mapped names are relative to
          // it.
          ISrcNode vTarget = vSrcNode.findNodeByUri(vMapped[0]);
          // Tente le rename effectif de la ressource
          try {
            SrcFeatureCopyMove.move(vSrcNode, vTarget, SrcFeatureCopyMove.ITEB_MERGE);
            log("Rename '" + vSrcNode.getSrcUri() + "' to '" + vTarget.getSrcUri() + "'", Project.MSG_INFO);
          } catch (Exception e) {
            // A failed move is logged and the remaining resources are still processed.
            LogMgr.addMessage(e, "Unable to rename '" + vSrcNode.getSrcUri() + "' to '" + vTarget.getSrcUri() + "'");
            log(LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_ERR);
          }
        }
      }
    } catch (Exception e) {
      throw new BuildException("rename task failed", e, getLocation());
    }
  }

  /**
   * Ajoute une ResourceCollection en source.
   * @param pRc La collection s'ajoute à celle déjà géré
   */
  public void add(ResourceCollection pRc) {
    // Controle la validité
    if (pRc == null) {
      return;
    }
    // Ajoute vers la collection géré
    if (this.fResources == null) {
      this.fResources = new Resources();
      // The resource collection is cached so it is not rescanned during iteration.
      this.fResources.setCache(true);
    }
    this.fResources.add(pRc);
  }

  /**
   * Add a new file name mapper to the rename mapper.
   */
  public void addMapper(Mapper pMapper) {
    // Only one mapper is allowed, whether given as a mapper element or as a bare FileNameMapper.
    if (this.fMapper != null) {
      throw new BuildException("Cannot define more than one mapper");
    }
    this.fMapper = pMapper;
  }

  /**
   * Defines the FileNameMapper to use (nested mapper element).
   */
  public void add(FileNameMapper pFileNameMapper) {
    Mapper m = new Mapper(getProject());
    m.add(pFileNameMapper);
    // Going through addMapper enforces the same one-mapper rule.
    addMapper(m);
  }

}
