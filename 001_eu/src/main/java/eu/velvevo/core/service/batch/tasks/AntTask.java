/*
 * Runs an Ant build whose XML is embedded in a batch definition. initTask builds a fresh Ant
 * project and an Ant project handler, and every SAX callback this loader receives is then
 * forwarded to that handler, so the task body is parsed as an Ant project file. run must come
 * after that parse. It publishes the dialog, the task, the dialog parameters and the batch
 * variables as Ant references, attaches a TaskLogger, runs the top-level tasks and then the
 * default target, and records Finished or Failed.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.helper.AntXMLContext;
import org.apache.tools.ant.helper.ProjectHelper2;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AntTask extends TaskBase {
  public static final String PROP_BASEDIR = "basedir";  
  protected Project fProject = null;
  protected DefaultHandler fSubHandler = null;

  /**
   * Both the project's core loader and the two type definitions use the loader that loaded
   * AntTask, so Ant looks up these classes through it.
   */
  public static Project createAntProject() {
    Project vProject = new Project();
    vProject.setCoreLoader(AntTask.class.getClassLoader());
    vProject.init();
    // By class name: loaded when a build uses them.
    for (String[] vDef : new String[][] {{"transform", "com.velvevo.m.co.ant.TransformTask"}, {"srcNode", "com.velvevo.m.co.ant.AntResourceSrcNode"}}) {
      org.apache.tools.ant.AntTypeDefinition vType = new org.apache.tools.ant.AntTypeDefinition();
      vType.setName(vDef[0]);
      vType.setClassName(vDef[1]);
      vType.setClassLoader(AntTask.class.getClassLoader());
      org.apache.tools.ant.ComponentHelper.getComponentHelper(vProject).addDataTypeDefinition(vType);
    }
    return vProject;
  }

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fProject = createAntProject();
    // Applied before parsing: Ant's project handler resolves the base dir while it reads <project>.
    String vBaseDir = pTaskDef.getStaticProps(PROP_BASEDIR);
    if (vBaseDir != null) {
      fProject.setBasedir(vBaseDir);
    }
    // The context is registered under ant.parsing.context so run can fetch it back and execute the
    // implicit target holding the top-level tasks; ant.targets exposes its target table.
    AntXMLContext vContext = new AntXMLContext(fProject);
    fProject.addReference("ant.parsing.context", vContext);
    fProject.addReference("ant.targets", vContext.getTargets());
    // Starts with an empty map for the targets defined during this parse.
    vContext.setCurrentTargets(new HashMap<>());
    fSubHandler = new ProjectHelper2.RootHandler(vContext, new ProjectHelper2.MainHandler());
    // Gives the Ant handler an empty locator up front; setDocumentLocator below replaces it if the
    // outer parser supplies a real one.
    fSubHandler.setDocumentLocator(new org.xml.sax.helpers.LocatorImpl());
    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    fSubHandler.startElement(pUri, pLocalName, pQName, pAttributes);
    return true;
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    fSubHandler.characters(pCh, pStart, pLength);
  }

  @Override
  public void endDocument() throws SAXException {
    fSubHandler.endDocument();
  }

  @Override
  public void endPrefixMapping(String pPrefix) throws SAXException {
    // Both this loader and the Ant handler track prefix mappings, so the event goes to each.
    super.endPrefixMapping(pPrefix);
    fSubHandler.endPrefixMapping(pPrefix);
  }

  @Override
  public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
    fSubHandler.ignorableWhitespace(pCh, pStart, pLength);
  }

  @Override
  public void processingInstruction(String pTarget, String pData) throws SAXException {
    fSubHandler.processingInstruction(pTarget, pData);
  }

  @Override
  public void setDocumentLocator(Locator pLocator) {
    fSubHandler.setDocumentLocator(pLocator);
  }

  @Override
  public void skippedEntity(String pName) throws SAXException {
    fSubHandler.skippedEntity(pName);
  }

  @Override
  public void startDocument() throws SAXException {
    fSubHandler.startDocument();
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    super.startPrefixMapping(pPrefix, pUri);
    fSubHandler.startPrefixMapping(pPrefix, pUri);
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    fSubHandler.endElement(pNamespaceURI, pLocalName, pQName);
  }

  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    Throwable vError = null;
    try {
      // Restrictions are checked before anything runs. A failure is caught below and ends the task
      // as Failed before the logger is attached, so TaskLogger never sees it.
      checkRestrictions();
      fProject.addReference("vDialog", fBatchContext.getDialog());
      fProject.addReference("vTask", this);      
      Map<String, Object> vProps = fBatchContext.getDialog().getParamProps();
      if (vProps != null) {
        for (Map.Entry<String, Object> vEntry : vProps.entrySet()) {
          // Dialog parameters go in first and batch variables after, so a variable with the same
          // name replaces the parameter reference.
          fProject.addReference(vEntry.getKey(), vEntry.getValue());
        }
      }
      for (Map.Entry<String, BatchContext.VarValue> vVar : fBatchContext.getVariables().entrySet()) {
        fProject.addReference(vVar.getKey(), vVar.getValue().getValue());
      } 
      fProject.addBuildListener(new TaskLogger(this));
      ((AntXMLContext) fProject.getReference("ant.parsing.context")).getImplicitTarget().execute();
      // The implicit target above runs the tasks written outside any target; then the project's
      // default target runs.
      fProject.executeTarget(fProject.getDefaultTarget());
    } catch (Exception e) {
      vError = e;
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled()) LogMgr.publishMessage(fErrorMsg);
    } finally {
      // Fires whether the build succeeded or not, so an attached TaskLogger reports the outcome
      // along with the caught error, if any.
      fProject.fireBuildFinished(vError);
      xSetStatus(vEndStatus);
    }
  }

}
