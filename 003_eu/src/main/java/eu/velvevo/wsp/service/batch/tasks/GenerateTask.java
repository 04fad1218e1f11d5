/*
 * Runs static generators for a root item of a workspace into a destination folder, either for the
 * type given on the task or for each nested type element. initTask and xStartElement read the task
 * XML: params become generator properties, and each type element is cloned from its parent into a
 * sub task, which may nest further types. run resolves the workspace, item and generator module,
 * builds and locks the destination, and runs the generation blocking in the current thread. It
 * then runs the sub tasks in order and folds their failures into its own status. The onProgressGen
 * callback records the destination status, keeps traces on error and, in one-stream mode, replaces
 * the generated folder with its single stream. When coalescing, a task whose destination is busy
 * redirects its status to another task doing the same generation.
 */
package eu.velvevo.wsp.service.batch.tasks;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.ge.generator.DestLockMgr;
import com.velvevo.m.ge.generator.IGeneratorStatic;
import com.velvevo.m.ge.generator.base.GeneratorStatic;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.fs.basic.FsBasicFactory;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.utils.FsSrcNodeInUniverse;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.module.gen.IModuleGen;
import eu.velvevo.wsp.module.gen.ThreadGen;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.service.batch.BatchWspContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.CharBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
* Gen files for a specified workspace, item uri and folder destination.
* <br />
* Generation can be executed on one/many generator types, declared as sub types of the task.
*/
public class GenerateTask extends BatchWspTaskBase implements Cloneable, ThreadGen.ICallback{

  /**
   * Names of the task attributes. oneStream, autoCleanDest and varFullGenPath are read again on
   * each nested type element, while ATT_DESTPATHROOT is read from the task definition's static
   * properties.
   */
  public static final String ATT_DESTPATHROOT = "destPathRoot";
  public static final String ATT_VAR_FULLPATHGEN = "varFullGenPath";
  public static final String ATT_ONESTREAM = "oneStream";
  public static final String ATT_AUTOCLEANDEST = "autoCleanDest";
  public static final String ATT_FAILED_ON_ERROR = "failedOnGenError";

  /**
   * Suffix of the sibling node that receives the single stream in one-stream mode before it is
   * moved over the generated folder.
   */
  protected static String fOneStreamDestSuffix = "~tmp";


  protected String fWspCode;
  protected String fRootItemUri;
  protected String fDestPath;
  protected String fVarFullGenPath;
  protected boolean fOneStream;
  protected boolean fAutoClean;
  protected boolean fFailedOnGenError;

  /**
   * Generator type. Null marks a container task whose work is done only by its sub tasks.
   */
  protected String fType = null;
  protected HashMap<String, String> fParams = new HashMap<>();
  protected boolean fCoalesceIfPending = false;

  /**
   * Set on sub tasks created from type elements, and null on the task built by initTask.
   */
  protected GenerateTask fParent = null;
  /**
   * Set when run found another task doing the same generation; status and rich status are then
   * read from that task. Volatile so that status readers see the value written by run.
   */
  protected volatile GenerateTask fRedirectTask = null;
  protected List<GenerateTask> fSubGenList = null;
  /**
   * Destination status shown as genStatus. It is set to 1 once the destination lock is held and
   * replaced by the generator's own status in onProgressGen.
   */
  protected volatile int fGenStatusDest = 0;
  /**
   * Kept only when a generation error fails the task, for output as genTraces.
   */
  protected ISrcContent fGenTraces;

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts){
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fWspCode = pAtts.getValue("wspCode");
    fRootItemUri = pAtts.getValue("rootItemUri");
    fDestPath = pAtts.getValue("destPath");
    //dest = filepath + genStatic

    fOneStream = Options.isTrue(pAtts.getValue(ATT_ONESTREAM));
    // Without an explicit autoCleanDest, cleaning follows oneStream.
    if(pAtts.getValue(ATT_AUTOCLEANDEST) != null) {
      fAutoClean= Boolean.parseBoolean(pAtts.getValue(ATT_AUTOCLEANDEST));
    }
    else {
      fAutoClean = fOneStream;
    }
    fVarFullGenPath = pAtts.getValue(ATT_VAR_FULLPATHGEN);

    fType = pAtts.getValue("type");
    String vCoalesce = pAtts.getValue("coalesceIfPending");
    fCoalesceIfPending = vCoalesce != null && Boolean.parseBoolean(vCoalesce);
    fFailedOnGenError = Options.isTrue(pAtts.getValue(ATT_FAILED_ON_ERROR));


    // With a type attribute the task generates that type alone and returns null as handler;
    // without one it returns itself to take nested param and type elements.
    return fType == null ? this : null;
  }


  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(pLocalName == "param") {
      // Params become generator properties in run; a repeated key keeps the last value.
      fParams.put(pAttributes.getValue("key"), pAttributes.getValue("value"));
    }
    else if(pLocalName == "type") {
      // The sub task starts as a copy of this task, so it keeps wspCode, rootItemUri, destPath,
      // the coalescing and error settings, and overrides only type, oneStream, autoClean and
      // varFullGenPath from the type element.
      GenerateTask vSubGen = (GenerateTask) this.clone();
      vSubGen.fType = pAttributes.getValue("code");
      vSubGen.fOneStream = Options.isTrue(pAttributes.getValue(ATT_ONESTREAM));
      if(pAttributes.getValue(ATT_AUTOCLEANDEST) != null) {
        vSubGen.fAutoClean= Boolean.parseBoolean(pAttributes.getValue(ATT_AUTOCLEANDEST));
      }
      else {
        vSubGen.fAutoClean = vSubGen.fOneStream;
      }
      vSubGen.fVarFullGenPath = pAttributes.getValue(ATT_VAR_FULLPATHGEN);
      vSubGen.fParent = this;
      if(fSubGenList == null) {
        fSubGenList = new ArrayList<>();
      }
      fSubGenList.add(vSubGen);
      // Hands the reader on so the elements nested inside this type element go to the sub task,
      // which lets types nest.
      vSubGen.initSaxHandlerForChildren(getXMLReader());
    }
    return false;
  }

  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished; //Also reflects the sub generations results
    try {
      // A container task without a type skips its own generation and only runs its sub tasks.
      if(fType != null) {
        checkRestrictions();

        IWspHandler vWspHandler = ((BatchWspContext)fBatchContext).findWspHandler(replaceVars(fWspCode, fBatchContext));
        IHWorkspace vWsp = vWspHandler.getWspWaitMigr();

        String vRootItemUri = ((BatchWspContext)fBatchContext).findRootItemUri(replaceVars(fRootItemUri, fBatchContext));
        String vUri = SrcFeaturePaths.findUriByPath(vWsp.findNodeByUri(""), vRootItemUri, "", false);
        IItemDef vItem = vWsp.hGetItemDef(vUri);
        if (vItem == null) throw new Exception("Root item "+replaceVars(fRootItemUri, fBatchContext)+" in Workspace "+vWsp.hGetCodeWorkspace()+" is unknown.");
        IItemType vItemType = vItem.getItemType();

        // The module is looked up on the item type under "gen_" plus the type code, e.g. type
        // "web" gives "gen_web".
        IModuleGen vModuleGen = (IModuleGen) vItemType.getModule("gen_"+fType);
        if (vModuleGen == null) throw new Exception("Generator type '"+fType+"' for root item "+fRootItemUri+" in Workspace "+fWspCode+" is unknown.");
        String vTypeGen = fType;
        //Create folder dest
        String vUriSubInst = null;
        // Sub tasks get a folder named from their chain of types (see xBuildUriSubInst); a top
        // task uses its type.
        if(fParent != null) {
          vUriSubInst = xBuildUriSubInst(new StringBuilder()).toString();
        }
        ISrcNode vFolderDest = xCreateFolderDest(vTypeGen, vUriSubInst);
        // 1: destination content already exists
        if(fAutoClean && vFolderDest.getContentStatus() == 1) {
          vFolderDest.removeSrc();
        }

        IContext vGenContext = vModuleGen.createContext(vItem, null, fBatchContext.getDialog());
        IGeneratorStatic vGen = vModuleGen.popStaticGenerator(vWsp);
        vGen.setDestRoot(vFolderDest);

        if(fVarFullGenPath != null) {
          // Publishes the absolute destination path under a batch variable whose name may itself
          // contain variables. The cast holds because xCreateFolderDest built the node from a
          // File.
          fBatchContext.setVariable(replaceVars(fVarFullGenPath, fBatchContext), ((File)vFolderDest).getAbsolutePath(), false);
        }

        // Loops only in coalescing mode: when the lock was busy, no same task was found and the
        // lock is free again, the lock is tried once more.
        while(true) {
          ThreadGen vThreadGen = new ThreadGen();
          if(vGen.initDestination()) {//Lock folder dest_genStatic //Retour false if already working
            try {
              fGenStatusDest = 1;

              // The batch context is set before the task params, so a param named callerDialog
              // would overwrite it.
              vGen.setProperty("callerDialog", fBatchContext);
              for(Map.Entry<String, String> vParam : fParams.entrySet()) {
                vGen.setProperty(vParam.getKey(), vParam.getValue());
              }

              vThreadGen.setCallback(this);
              vThreadGen.setProps(vModuleGen, vGen, vGenContext);
            } catch (Exception e) {
              // Setup failures release the destination lock through closeDestination(true) before
              // the error reaches the outer catch.
              LogMgr.addMessage(e, "Generation failed.", ILogMsg.LogType.FatalError, new Object[0]);
              fErrorMsg = LogMgr.getMessage(e);
              vGen.addTrace(fErrorMsg);
              vGen.closeDestination(true);
              throw e;
            }
            // The generation runs in this thread and calls onProgressGen back at its steps.
            vThreadGen.run();//Blocking
            break;
          }
          else if(fCoalesceIfPending){
            //Coalesce generation
            List<IBatchTask> vTasks = fBatchContext.getService().getTasksByClass(GenerateTask.class);
            for(IBatchTask vTask : vTasks) {
              if(vTask != this) {
                GenerateTask vSame = ((GenerateTask)vTask).lookForSameGen(this);
                // A task's tree may contain this very task, so a match on itself is ignored.
                if(vSame != null && vSame != this) {
                  // Returning lets finally set this task's own status to Finished, but getStatus
                  // now reads the other task; this task's sub tasks are not run.
                  fRedirectTask = vSame;
                  return;
                }
              }
            }
            // No same task was found but the lock is still held, so fail rather than loop.
            if(DestLockMgr.get().isDestWriteLocked(vFolderDest)) {
              throw new Exception("This folder destination is locked and coalescing generators is unvailable.");
            }
          }
          else{
            throw new Exception("Generation already working in this folder destination.");
          }
        }

      }
      // Sub tasks run one after another in this thread, each with this batch context; any failed
      // sub task turns the end status to Failed.
      if(fSubGenList != null) {
        for(int i = 0; i < fSubGenList.size(); i++) {
          GenerateTask vSubGen = fSubGenList.get(i);
          vSubGen.setContext(fBatchContext);
          vSubGen.run();
          if(vEndStatus == IBatchTask.StatusTask.Finished && vSubGen.getStatus() == IBatchTask.StatusTask.Failed) {
            vEndStatus = IBatchTask.StatusTask.Failed;
          }
        }
      }

    }
    catch (Exception e) {
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e); //Message de eventuelles erreurs
      if (sTraceBatchErrors.isEnabled()) LogMgr.publishMessage(fErrorMsg);
    }
    finally {
      // onProgressGen may already have set Failed, and Finished must not overwrite it.
      if(getStatus() != IBatchTask.StatusTask.Failed) {
        xSetStatus(vEndStatus);
      }
    }
  }

  protected GenerateTask lookForSameGen(GenerateTask pGenerateTask) {
    // Matches on raw attribute values, not replaced ones. A task without destPath never matches,
    // since each such run creates its own temporary folder. The search is depth first and returns
    // the first hit.
    if(pGenerateTask.fRootItemUri.equals(fRootItemUri) && pGenerateTask.fType.equals(fType) && pGenerateTask.fDestPath != null && pGenerateTask.fDestPath.equals(fDestPath) && pGenerateTask.fWspCode.equals(fWspCode)) {
      return this;
    }
    if(fSubGenList != null) {
      for(GenerateTask vTask : fSubGenList) {
        GenerateTask vSame = vTask.lookForSameGen(pGenerateTask);
        if(vSame != null) {
          return vSame;
        }
      }
    }
    return null;
  }

  protected StringBuilder xBuildUriSubInst(StringBuilder pBuilder) {
    // Example: an untyped root, then sub "a", then sub "b" gives "a_b" for b and "a" for a; the
    // untyped root adds nothing.
    if(fParent != null && fParent.fType != null) {
      fParent.xBuildUriSubInst(pBuilder);
      pBuilder.append("_");
    }
    if(fType != null) {
      pBuilder.append(fType);
    }
    return pBuilder;
  }

  @Override
  public IBatchTask.StatusTask getStatus() {
    if(fRedirectTask != null) {
      return fRedirectTask.getStatus();
    }

    return super.getStatus();
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    if(fRedirectTask != null) {
      // A redirected task writes the other task's status tree, but under this task's id.
      fRedirectTask.xBuildRichStatus(pXmlWriter, fId);
    }
    else {
      xBuildRichStatus(pXmlWriter, fId);
    }
  }


  protected void xBuildRichStatus(IXmlWriter pXmlWriter, String pIdTask) throws Exception {
    if(fRedirectTask != null) {
      fRedirectTask.xBuildRichStatus(pXmlWriter, pIdTask);
      return;
    }
    // A top task writes the task element with its full attributes and a typed sub task writes a
    // type element; an untyped sub task writes no element of its own.
    if(fParent == null) {
      pXmlWriter.writeStartTag(fTaskDef.getLocalName());
      pXmlWriter.writeAttribute("taskId", pIdTask);
      pXmlWriter.writeAttribute("wspCode", fWspCode);
      pXmlWriter.writeAttribute("rootItemUri", fRootItemUri);
      pXmlWriter.writeAttribute("destPath", fDestPath);
      if(fType != null) {
        pXmlWriter.writeAttribute("type", fType);
        pXmlWriter.writeAttribute("genStatus", GeneratorStatic.getGenStatusDest(fGenStatusDest));
      }
      pXmlWriter.writeAttribute("status", getStatus().name());
    }
    else if(fType != null) {
      pXmlWriter.writeStartTag("type");
      pXmlWriter.writeAttribute("code", fType);
      pXmlWriter.writeAttribute("status", fStatus.name());
      pXmlWriter.writeAttribute("genStatus", GeneratorStatic.getGenStatusDest(fGenStatusDest));
    }
    // With sub tasks, the element holds the error and the nested status of each sub task.
    if(fSubGenList != null && fSubGenList.size() > 0) {
      pXmlWriter.writeEndOpenTag();
      xWriteError(pXmlWriter);
      for(int i = 0; i < fSubGenList.size(); i++) {
        fSubGenList.get(i).buildRichStatus(pXmlWriter);
      }
      if(fParent == null) {
        pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
      }
      else if(fType != null){
        pXmlWriter.writeCloseTag("type");
      }
    }
    else if (fStatus==IBatchTask.StatusTask.Failed) {
      // Without sub tasks, a failed task adds the error and, when present, the generator traces.
      pXmlWriter.writeEndOpenTag();
      xWriteError(pXmlWriter);
      if(fGenTraces != null) {
        int vLen = (int)fGenTraces.getContentSize();
        // Traces of 4 bytes or fewer are skipped.
        if(vLen > 4) {
          pXmlWriter.writeOpenTag("genTraces");
          CharBuffer vBuff = SrcFeatureStreams.getAsCharBuffer(fGenTraces, "UTF-8", vLen);
          vLen = vBuff.length();
          // An XML declaration is cut so the traces embed as a fragment, e.g. "<?xml
          // version=\"1.0\"?><t/>" becomes "<t/>"; the scan for '>' starts at index 6.
          if(vLen > 4 && vBuff.get(0) == '<' && vBuff.get(1) == '?' && vBuff.get(2) == 'x' && vBuff.get(3) == 'm' && vBuff.get(4) == 'l') {
            for(int vEnd = 4 + 2; vEnd < vLen; vEnd++) {
              if(vBuff.get(vEnd) == '>') {
                vBuff = vBuff.subSequence(vEnd + 1, vLen);
                break;
              }
            }
          }
          pXmlWriter.writeXmlFragment(vBuff);
          pXmlWriter.writeCloseTag("genTraces");
        }
      }
      if(fParent == null) {
        pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
      }
      else if(fType != null){
        pXmlWriter.writeCloseTag("type");
      }
    }
    else {
      // Any other case closes the element empty.
      pXmlWriter.writeEndEmptyTag();
    }
  }

  protected ISrcNode xCreateFolderDest(String pGenType, String pUriSubInst) throws Exception {
    String vPathRoot = fTaskDef.getStaticProps(ATT_DESTPATHROOT);
    // An empty destPathRoot means no root: there is no containment check, and temp folders go to
    // the system default.
    File vRoot = vPathRoot.length() > 0 ? new File(vPathRoot).getCanonicalFile() : null;

    File vDest;
    String vDestPath = replaceVars(fDestPath, fBatchContext);
    // Without destPath, a new temporary "genTask" folder is made, under the root when set,
    // creating the root first if missing.
    if(vDestPath == null || vDestPath.isEmpty()) {
      if(vRoot != null && !vRoot.exists()) {
        Files.createDirectories(Paths.get(vPathRoot));
      }
      vDest = vRoot != null ? Files.createTempDirectory(vRoot.toPath(), "genTask").toFile() : Files.createTempDirectory("genTask").toFile();
    }
    else {
      // A given destPath is taken relative to the root when one is set.
      vDest = vRoot != null ? new File(vRoot, vDestPath) : new File(vDestPath);
    }
    if(pUriSubInst == null) {
      vDest = new File(vDest, pGenType);
    }
    else {
      vDest = new File(vDest, pUriSubInst);
    }
    // Canonical form resolves "..", so with root /out a destPath "../etc" ends in /etc and fails
    // the check below.
    vDest = vDest.getCanonicalFile();//canonical folder
    // A path element prefix check, so a sibling like "/out2" does not pass for root "/out".
    if(vRoot != null && !vDest.toPath().startsWith(vRoot.toPath())) {
      throw LogMgr.newException("Destination folder is not in the destPathRoot declared in the task definition.");
    }
    return FsSrcNodeInUniverse.newNodeFromCanonicalFile(getRepository(fBatchContext).getUniverse(), vDest, true);
  }


  @Override
  protected Object clone() throws CloneNotSupportedException {
    GenerateTask vSubTask = (GenerateTask)super.clone();
    // Without this reset the copy would share and extend its parent's sub task list.
    vSubTask.fSubGenList = null;
    return vSubTask;
  }


  @Override
  public void onProgressGen(ThreadGen pThreadGen, ThreadGen.ICallback.StepGen pStep) {
    // Only the step after the destination is closed is handled.
    if(pStep == ThreadGen.ICallback.StepGen.afterCloseDest) {
      try {
        IGeneratorStatic vGen = pThreadGen.getGen();
        fGenStatusDest = vGen.getDestStatus();
        // statuses above 3 are generation errors
        if(fFailedOnGenError && fGenStatusDest > 3) {
          xSetStatus(IBatchTask.StatusTask.Failed);
          fGenTraces = vGen.getTraceSrc();
          // In one-stream mode the traces are copied into a temp file, deleted on JVM exit, which
          // outlives the removal of the destination folder below.
          if(fOneStream) {
            File vTmp = File.createTempFile("scGenTraces", ".xml");
            vTmp.deleteOnExit();
            try(FileOutputStream vOut = new FileOutputStream(vTmp)) {
              StreamUtils.write(fGenTraces.newInputStream(false), vOut);
            }
            fGenTraces = FsBasicFactory.newContentFromCanonicalFile(vTmp);
          }
        }
        // The generator's single stream is written to a sibling "<name>~tmp"; the generated folder
        // is then removed and the sibling moved into its place, e.g. /out/x/web~tmp becomes
        // /out/x/web.
        if(fOneStream) {
          //move de fichier du dossier temp au dossier dest
          ISrcNode vFolderDest = pThreadGen.getGen().getDestRoot();
          String vDestContentName = vFolderDest.getContentName();
          File vOneStreamFolderDestFile = new File(((File)vFolderDest).getParentFile(), vDestContentName + fOneStreamDestSuffix);
          ISrcNode vOneStreamFolderDest = FsSrcNodeInUniverse.newNodeFromCanonicalFile(getRepository(fBatchContext).getUniverse(), vOneStreamFolderDestFile, true);
          try(OutputStream vOut = vOneStreamFolderDest.newOutputStream(true)) {
            IByteStream vOneStr = pThreadGen.getGen().getDestOneStream(null);
            if(vOneStr == null) {
              throw new ScException("OneStream configuration issue in generator : destination.onestream.builder=" + pThreadGen.getGen().getProperty("destination.onestream.builder"));
            }
            vOneStr.writeIn(vOut);
          }
          vFolderDest.removeSrc();
          SrcFeatureCopyMove.move(vOneStreamFolderDest, vFolderDest, SrcFeatureCopyMove.ITEB_FAIL_MOVE);
        }
      }
      catch (Exception e) {
        // Status is set to Failed only with failedOnGenError; the error is rethrown wrapped either
        // way.
        if(fFailedOnGenError) {
          xSetStatus(IBatchTask.StatusTask.Failed);
          fErrorMsg = LogMgr.getMessage(e);
        }
        throw TunneledException.wrap(e);
      }
    }
  }

}
