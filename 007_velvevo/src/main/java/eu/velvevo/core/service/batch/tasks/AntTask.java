/*
 * Runs an Ant build whose XML is the body of a batch task element, as one batch step. initTask
 * builds a fresh Ant project and Ant's own root SAX handler, and the batch parser's SAX events
 * inside the element are forwarded to that handler, so Ant turns the fragment into targets. run
 * then exposes the dialog, the task and the dialog's parameter properties to the project, runs the
 * top-level tasks and then the default target, and maps the outcome to Finished or Failed.
 * initTask must come before any SAX event, and parsing must end before run.
 */
package eu.velvevo.core.service.batch.tasks;

import com.velvevo.m.co.ant.AntResourceSrcNode;
import com.velvevo.m.co.ant.TransformTask;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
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
  /**
   * Key of a static task property; when present, run sets it as the project base directory.
   */
  public final static String PROP_BASEDIR = "basedir";

  protected Project fProject = null;
  /**
   * Ant's root SAX handler. It is created in initTask, so each forwarding callback below needs
   * initTask to have run first.
   */
  protected DefaultHandler fSubHandler = null;

  /**
   * Creates and initialises a project that loads classes through this class's loader, and
   * registers the "transform" task and the "srcNode" data type so build XML can use those names.
   */
  public static Project createAntProject() {
    Project vProject = new Project();
    // Set before init(), so init() uses this loader for Ant's default definitions.
    vProject.setCoreLoader(AntTask.class.getClassLoader());
    vProject.init();
    vProject.addTaskDefinition("transform", TransformTask.class);
    vProject.addDataTypeDefinition("srcNode", AntResourceSrcNode.class);
    return vProject;
  }

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fProject = createAntProject();
    AntXMLContext vContext = new AntXMLContext(fProject);
    // Stored under the reference names that Ant's ProjectHelper2 uses to find the parsing context
    // and its targets.
    fProject.addReference("ant.parsing.context", vContext);
    fProject.addReference("ant.targets", vContext.getTargets());
    // Starts with an empty map of current targets for the handlers to fill while parsing.
    vContext.setCurrentTargets(new HashMap<>());
    // MainHandler handles the top element of the fragment under Ant's root handler.
    fSubHandler = new ProjectHelper2.RootHandler(vContext, new ProjectHelper2.MainHandler());
    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Returning true claims every nested element for Ant, so the batch parser never reads one as a
    // task of its own.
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
    // Both the base handler and Ant see the prefix mapping, base first; startPrefixMapping below
    // keeps the same order.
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

  @SuppressWarnings("null")
  @Override
  public void run() {
    // Pending is set before any work. The finally block always replaces it with the final status.
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    Throwable vError = null;
    try {
      checkRestrictions();
      String vBaseDir = fTaskDef.getStaticProps(PROP_BASEDIR);
      if (vBaseDir != null)
        fProject.setBasedir(vBaseDir);
      // Build scripts reach the dialog and this task through the reference ids "vDialog" and
      // "vTask".
      fProject.addReference("vDialog", fBatchContext.getDialog());
      fProject.addReference("vTask", this);
      // Each dialog parameter becomes a project reference under its own key. A null map adds none.
      Map<String, Object> vProps = fBatchContext.getDialog().getParamProps();
      if (vProps != null)
        for (Map.Entry<String, Object> vEntry : vProps.entrySet())
          fProject.addReference(vEntry.getKey(), vEntry.getValue());
      // Added only now, so the listener sees the events of both executions below.
      fProject.addBuildListener(new TaskLogger(this));
      ((AntXMLContext) fProject.getReference("ant.parsing.context")).getImplicitTarget().execute();
      fProject.executeTarget(fProject.getDefaultTarget());
    } catch (Exception e) {
      vError = e;
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled())
        LogMgr.publishMessage(fErrorMsg);
    } finally {
      // Runs in finally, so listeners get build-finished with the error, or null on success,
      // before the final status is set.
      fProject.fireBuildFinished(vError);
      xSetStatus(vEndStatus);
    }
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    // Writes an element named after the task definition, with taskId and status, and always opens
    // and closes it around the error output.
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", this.getStatus().name()); //$NON-NLS-1$
    pXmlWriter.writeEndOpenTag();
    xWriteError(pXmlWriter);
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }
}
