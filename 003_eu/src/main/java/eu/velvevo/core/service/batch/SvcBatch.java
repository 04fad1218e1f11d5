/*
 * Turns an XML task description into a running batch task. parseTask reads the stream with a
 * pooled SAX reader, whose root element name selects a registered TaskDef; startTask then
 * instantiates that task's class and lets the task install its own handler for the child elements.
 * createAndExecuteTask attaches a batch context and either runs the task on the caller's thread or
 * registers it under a random hex id in fTasksInUse and hands it to the executor service found in
 * initAndLinkSvcs. Every access to fTasksInUse is synchronized on the map itself. As a registered
 * memory owner, the service drops ended tasks older than fClearTaskTimeout when memory is
 * requested, and it clears all tasks when stopped.
 */
package eu.velvevo.core.service.batch;

import eu.velvevo.commons.mem.IMemoryOwner;
import eu.velvevo.commons.mem.MemoryMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.executor.ISvcExecutor;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SvcBatch extends SvcBase implements IMemoryOwner {

  /**
   * Default retention in milliseconds for ended tasks, copied into fClearTaskTimeout by each new
   * instance.
   */
  public static long sClearTaskTimeout = 120000; // 2 minute

  protected AtomicInteger sCounter = new AtomicInteger(1);
  /**
   * Source of the random 64-bit values turned into task ids.
   */
  protected static Random sRandom = new SecureRandom();
  protected ISvcExecutor fSvcExecutor;

  /**
   * Definition of one task type, keyed by its XML local name: the class to instantiate, optional
   * static properties, and optional patterns that the calling request must match.
   */
  public static class TaskDef {
    protected String fLocalName = null;
    protected String fClassName = null;
    protected Class<IBatchTask> fClassTask = null;
    protected Map<String, String> fStaticProps = null;

    // Restrictions de sécurités
    protected Pattern fRegexpOnRemoteIp = null;
    protected Pattern fRegexpOnRemoteHostName = null;
    protected Pattern fRegexpOnServerScheme = null;
    protected Pattern fRegexpOnServerName = null;
    protected Pattern fRegexpOnServerPort = null;

    /**
     * The class is loaded by name on the first call and cached; a class that cannot be found
     * raises an exception to the caller.
     */
    public Class<IBatchTask> getClassTask() throws Exception {
      if (fClassTask == null) {
        fClassTask = (Class<IBatchTask>) Class.forName(fClassName);
      }
      return fClassTask;
    }

    public void setClassTask(Class pClass) {
      fClassTask = pClass;
    }

    public String getClassName() {
      return fClassName;
    }

    public void setClassName(String pClassName) {
      fClassName = pClassName;
    }

    public String getLocalName() {
      return fLocalName;
    }

    public void setLocalName(String pLocalName) {
      fLocalName = pLocalName;
    }

    public Map getStaticProps() {
      return fStaticProps;
    }

    /**
     * Returns null both when no property was ever added and when the key is absent.
     */
    public String getStaticProps(String pKey) {
      if (fStaticProps == null) {
        return null;
      }
      return fStaticProps.get(pKey);
    }

    public void addStaticProps(String pKey, String pValue) {
      if (fStaticProps == null) {
        fStaticProps = new HashMap<>();
      }
      fStaticProps.put(pKey, pValue);
    }

    public Pattern getRegexpOnRemoteIp() {
      return fRegexpOnRemoteIp;
    }

    /**
     * Each pattern setter compiles its expression when it is called, so invalid syntax fails while
     * the definition is built and not on a request; null removes the restriction.
     */
    public void setRegexpOnRemoteIp(String pRegexpOnRemoteIp) {
      if (pRegexpOnRemoteIp != null) {
        fRegexpOnRemoteIp = Pattern.compile(pRegexpOnRemoteIp);
      } else {
        fRegexpOnRemoteIp = null;
      }
    }

    public Pattern getRegexpOnRemoteHostName() {
      return fRegexpOnRemoteHostName;
    }

    public void setRegexpOnRemoteHostName(String pRegexpOnRemoteHostName) {
      if (pRegexpOnRemoteHostName != null) {
        fRegexpOnRemoteHostName = Pattern.compile(pRegexpOnRemoteHostName);
      } else {
        fRegexpOnRemoteHostName = null;
      }
    }

    public Pattern getRegexpOnServerScheme() {
      return fRegexpOnServerScheme;
    }

    public void setRegexpOnServerScheme(String pRegexpOnServerScheme) {
      if (pRegexpOnServerScheme != null) {
        fRegexpOnServerScheme = Pattern.compile(pRegexpOnServerScheme);
      } else {
        fRegexpOnServerScheme = null;
      }
    }

    public Pattern getRegexpOnServerName() {
      return fRegexpOnServerName;
    }

    public void setRegexpOnServerName(String pRegexpOnServerName) {
      if (pRegexpOnServerName != null) {
        fRegexpOnServerName = Pattern.compile(pRegexpOnServerName);
      } else {
        fRegexpOnServerName = null;
      }
    }

    public Pattern getRegexpOnServerPort() {
      return fRegexpOnServerPort;
    }

    public void setRegexpOnServerPort(String pRegexpOnServerPort) {
      if (pRegexpOnServerPort != null) {
        fRegexpOnServerPort = Pattern.compile(pRegexpOnServerPort);
      } else {
        fRegexpOnServerPort = null;
      }
    }

    /**
     * Without an HTTP request nothing is checked. Each pattern that is set must match the whole
     * value, checked in the order remote host, remote ip, server name, scheme, port, and the first
     * mismatch throws. The port is matched as its decimal text: 8443 becomes "8443", which a
     * pattern such as 84\d\d accepts.
     */
    public void checkRestrictions(SvcBatchDialog pDialog) {
      HttpServletRequest vReq = pDialog.getParamRequest();
      if (vReq == null) {
        return;
      }
      if ((fRegexpOnRemoteHostName != null) && (!fRegexpOnRemoteHostName.matcher(vReq.getRemoteHost()).matches())) {
        throw new ScException("Remote host '" + vReq.getRemoteHost() + "' not allowed for task " + fLocalName);
      }
      if ((fRegexpOnRemoteIp != null) && (!fRegexpOnRemoteIp.matcher(vReq.getRemoteAddr()).matches())) {
        throw new ScException("Remote ip '" + vReq.getRemoteAddr() + "' not allowed for task " + fLocalName);
      }
      if ((fRegexpOnServerName != null) && (!fRegexpOnServerName.matcher(vReq.getServerName()).matches())) {
        throw new ScException("Server name called '" + vReq.getServerName() + "' not allowed for task " + fLocalName);
      }
      if ((fRegexpOnServerScheme != null) && (!fRegexpOnServerScheme.matcher(vReq.getScheme()).matches())) {
        throw new ScException("Server scheme called '" + vReq.getScheme() + "' not allowed for task " + fLocalName);
      }
      if ((fRegexpOnServerPort != null) && (!fRegexpOnServerPort.matcher(Integer.toString(vReq.getServerPort())).matches())) {
        throw new ScException("Server port called '" + vReq.getServerPort() + "' not allowed for task " + fLocalName);
      }
    }
  }

  /**
   * Non-static so that it can call the enclosing service's startTask for the document's root
   * element.
   */
  public class TaskSaxHandler extends FragmentSaxHandlerBase {

    protected SvcBatchDialog fDialog;
    protected IBatchTask fTask = null;

    public TaskSaxHandler(SvcBatchDialog pDialog) {
      fDialog = pDialog;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      fTask = SvcBatch.this.startTask(this, fDialog, pUri, pLocalName, pQName, pAttributes);
      // An unknown root element name aborts the parse with an error.
      if (fTask == null) {
        throw new Exception("Task unknown : " + pLocalName);
      }
      return false;
    }
  }

  protected long fClearTaskTimeout = sClearTaskTimeout;
  protected Map<String, TaskDef> fTasksDef = new HashMap<>();
  protected Map<String, IBatchTask> fTasksInUse = new HashMap<>();

  public SvcBatch() {
    MemoryMgr.registerMemoryOwner(this);
  }

  @Override
  public final SvcBatchDialog newDialog() {
    return new SvcBatchDialog(this);
  }

  /**
   * pStreamTask must be an InputStream or a Reader; any other object fails the Reader cast. The
   * pooled reader goes back to the pool even if parsing fails, and the result is the task built
   * from the root element.
   */
  public IBatchTask parseTask(SvcBatchDialog pDialog, Object pStreamTask) throws IOException, SAXException {
    TaskSaxHandler vTaskSaxHandler = new TaskSaxHandler(pDialog);
    XMLReader vXMLReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try {
      vTaskSaxHandler.initSaxHandlerForRoot(vXMLReader);
      InputSource vSource;
      if (pStreamTask instanceof InputStream) {
        vSource = new InputSource((InputStream) pStreamTask);
      } else {
        vSource = new InputSource((Reader) pStreamTask);
      }
      vXMLReader.parse(vSource);
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vXMLReader);
    }
    IBatchTask vTask = vTaskSaxHandler.fTask;
    return vTask;
  }

  public BatchContext createBatchContext() {
    return new BatchContext();
  }

  public IBatchTask createAndExecuteTask(SvcBatchDialog pDialog, Object pStreamTask, boolean pSynchronous) throws Exception {
    IBatchTask vTask = parseTask(pDialog, pStreamTask);
    if (vTask != null) {
      vTask.setContext(createBatchContext().initContext(pDialog));
      // A synchronous run gets no id and is never put into fTasksInUse, so getTask cannot find it.
      if (pSynchronous || vTask.isSynchRequired()) {
        vTask.run();
      } else {
        String vId;
        synchronized (fTasksInUse) {
          // A new random value is drawn until the id is unused. As an example, -1 gives
          // "ffffffffffffffff", while small non-negative values give shorter ids without leading
          // zeros.
          vId = Long.toHexString(sRandom.nextLong());
          while (fTasksInUse.containsKey(vId)) {
            vId = Long.toHexString(sRandom.nextLong());
          }
          vTask.setId(vId);
          // The task is stored under its id before it is handed to the executor, so getTask can
          // find it as soon as it starts.
          fTasksInUse.put(vId, vTask);
        }
        fSvcExecutor.getExecutor().execute(fUnivers.wrapThreadSession(vTask));
      }
    }
    return vTask;
  }

  public IBatchTask getTask(String pId) {
    synchronized (fTasksInUse) {
      return fTasksInUse.get(pId);
    }
  }

  /**
   * Subclasses of the given class match too; the result is a new list filled under the lock.
   */
  public List<IBatchTask> getTasksByClass(Class pClassTask) {
    List<IBatchTask> vResult = new ArrayList<>();
    synchronized (fTasksInUse) {
      for (IBatchTask vTask : fTasksInUse.values()) {
        if (pClassTask.isAssignableFrom(vTask.getClass())) {
          vResult.add(vTask);
        }
      }
    }
    return vResult;
  }

  /**
   * Removes the task and returns it, or null if the id is unknown.
   */
  public IBatchTask closeTask(String pId) throws Exception {
    synchronized (fTasksInUse) {
      return fTasksInUse.remove(pId);
    }
  }

  /**
   * Returns null for an unknown local name. The task class needs a public no-argument constructor,
   * and the task's own handler is attached to the same reader so that it receives the child
   * elements.
   */
  public IBatchTask startTask(FragmentSaxHandlerBase pParentSaxHanlder, SvcBatchDialog pDialog, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    TaskDef vTaskDef = fTasksDef.get(pLocalName);
    if (vTaskDef != null) {
      IBatchTask vTask = vTaskDef.getClassTask().newInstance();
      FragmentSaxHandlerBase vSubSaxHandler = vTask.initTask(vTaskDef, pDialog, pAttributes);
      if (vSubSaxHandler != null) {
        vSubSaxHandler.initSaxHandlerForChildren(pParentSaxHanlder.getXMLReader());
      }
      return vTask;
    } else {
      return null;
    }
  }

  /**
   * A definition with the same local name replaces the earlier one.
   */
  public void wAddTaskDef(TaskDef pTaskDef) throws Exception {
    fTasksDef.put(pTaskDef.getLocalName(), pTaskDef);
  }

  @Override
  public void initAndLinkSvcs() {
    super.initAndLinkSvcs();
    // The executor is looked up under the fixed name "executor", so a missing executor fails when
    // services are linked and not at the first asynchronous task.
    fSvcExecutor = (ISvcExecutor) getUniverse().getService("executor");
    if (fSvcExecutor == null) {
      throw new ScException("Executor service named 'executor' is required for service '" + getSvcCode() + "', but was not found.");
    }
  }

  @Override
  public void stopSvc(List<eu.velvevo.core.service.IService.ISvcCycleChainedStep> pNextSteps) {
    super.stopSvc(pNextSteps);
    // All tasks are dropped on stop, whatever their state, before the service stops being a memory
    // owner.
    synchronized (fTasksInUse) {
      fTasksInUse.clear();
    }
    MemoryMgr.unregisterMemoryOwner(this);
  }

  @Override
  public long freeMemory(int pPriority) throws Exception {
    long vCleaned = 0;
    synchronized (fTasksInUse) {
      // A task is kept while its end time is zero or less. For example, with the time now at
      // 1,000,000 and a timeout of 120,000 the limit is 880,000, so a task that ended at 870,000
      // is removed and one that ended at 900,000 is kept.
      long vLimit = System.currentTimeMillis() - fClearTaskTimeout;
      Iterator<Map.Entry<String, IBatchTask>> vIt = fTasksInUse.entrySet().iterator();
      while (vIt.hasNext()) {
        Map.Entry<String, IBatchTask> vEntry = vIt.next();
        long vEndTime = vEntry.getValue().getEndTime();
        if ((vEndTime > 0) && (vEndTime < vLimit)) {
          vIt.remove();
          // The returned total is an estimate of 500 bytes per removed task, not a measured size.
          vCleaned += 500; // Une tache = 500 bytes (et parfois beaucoup plus)
        }
      }
    }
    return vCleaned;
  }
}
