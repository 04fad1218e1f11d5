package com.velvevo.m.co.ant;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;

import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Mapper;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.resources.Resources;
import org.apache.tools.ant.util.FileNameMapper;

/**
 * Ant task that moves each resource of the nested collections to the first name the single mapper
 * gives it. Every resource must be an AntResourceSrcNode.
 */
public class RenameRes extends Task {

   private Resources fResources = null;
   private Mapper fMapper = null;

   /**
    * Go through the collection and move each resource to its mapped name.
    *
    */
   @Override
   public void execute() throws BuildException {
      // With no collection or no mapper, the task does nothing and raises no error.
      if (fResources == null || fMapper == null) {
         return;
      }

      Project vProject = getProject();
      FileNameMapper vMapperImpl = fMapper.getImplementation();

      try {
         Iterator itRes = fResources.iterator();
         while(itRes.hasNext()){
            // A resource of any other type throws ClassCastException here. The catch below then
            // stops the rest of the loop.
            ISrcNode vSrcNode = ((AntResourceSrcNode)itRes.next()).getSrcNode();
            String[] vMapped = vMapperImpl.mapFileName(vSrcNode.getSrcUri());
            // A null or empty mapping leaves the resource where it is. Only the first mapped name
            // is used.
            if(vMapped != null && vMapped.length > 0){
               ISrcNode vTarget = vSrcNode.findNodeByUri(vMapped[0]);
               SrcFeatureCopyMove.move(vSrcNode, vTarget,SrcFeatureCopyMove.ITEB_MERGE);
               vProject.log("Rename '"+vSrcNode.getSrcUri()+"' to '"+vTarget.getSrcUri()+"'",Project.MSG_INFO);
            }
         }
      } catch (Exception e) {
         // Failures are logged and rethrown, so the build stops. Resources after the
         // failing one are not processed.
         vProject.log(e.getMessage(), Project.MSG_ERR);
         e.printStackTrace();
         throw new BuildException(e);
      }
   }

   /**
    * Add a resource collection to rename.
    *
    * @param rc a resource collection.
    */
   public void add(ResourceCollection rc) {
      if (rc == null) {
          return;
      }
      if (fResources == null) {
         fResources = new Resources();
         // All collections added later go into this one caching container.
         fResources.setCache(true);
      }
      fResources.add(rc);
   }

   /**
    * Define the mapper to map source to destination files.
    * @param pMapper the mapper to use.
    */
   public void addMapper(Mapper pMapper) {
      // This also catches a second mapper added through add(FileNameMapper).
      if (fMapper != null) {
         throw new BuildException("Cannot define more than one mapper");
      }
      fMapper = pMapper;
   }

   /**
    * Add a nested filenamemapper.
    * @param pFileNameMapper the mapper to add.
    */
   public void add(FileNameMapper pFileNameMapper) {
      Mapper m = new Mapper(getProject());
      m.add(pFileNameMapper);
      addMapper(m);
   }
}
