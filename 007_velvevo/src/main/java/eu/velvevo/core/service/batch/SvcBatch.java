/*
 * Runs batch tasks described by an XML document. The root element's local name selects a
 * registered TaskDef, which creates the task and lets it install a handler for the nested
 * elements. After parsing, the task gets a fresh context and either runs on the calling thread, or
 * is stored under a random hex id in fTasksInUse and handed to the executor service. Request
 * threads, the memory manager callback and stopSvc all share fTasksInUse, and every access locks
 * that map. initAndLinkSvcs must run before any asynchronous execution, because it resolves the
 * executor.
 */
package eu.velvevo.core.service.batch;

import eu.velvevo.commons.mem.IMemoryOwner;
import eu.velvevo.commons.mem.MemoryMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.executor.ISvcExecutor;
import eu.velvevo.xml.parser.PoolXmlReader;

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
import org.xml.sax.XMLReader;

public class SvcBatch extends SvcBase implements IMemoryOwner{

  /**
   * Default time a finished task stays tracked before freeMemory may drop it: 2 × 60000 ms =
   * 120000 ms, two minutes; each instance copies it into fClearTaskTimeout.
   */
  public static long sClearTaskTimeout = 2 * 60000L;
  
  protected AtomicInteger sCounter = new AtomicInteger(1);
  /**
   * One SecureRandom shared by all instances, used to draw the ids of asynchronous tasks.
   */
  protected static Random sRandom = new SecureRandom();

  protected ISvcExecutor fSvcExecutor;
  
  /**
   * Configured task type: the root element name it answers to, a class loaded on demand, static
   * properties and optional regular expressions checked against the HTTP request.
   */
  public static class TaskDef{
    protected String fLocalName = null;
    protected String fClassName = null;
    protected Class<IBatchTask> fClassTask = null;
    protected Map<String, String> fStaticProps = null;
    
    protected Pattern fRegexpOnRemoteIp = null;
    protected Pattern fRegexpOnRemoteHostName = null;
    protected Pattern fRegexpOnServerScheme = null;
    protected Pattern fRegexpOnServerName = null;
    protected Pattern fRegexpOnServerPort = null;

    
    /**
     * The class is loaded by Class.forName on the first call and cached; the cast is unchecked, so
     * a class that does not implement IBatchTask shows up as a ClassCastException when startTask
     * assigns the new instance.
     */
    public Class<IBatchTask> getClassTask() throws Exception {
      if(fClassTask == null){
        fClassTask = (Class<IBatchTask>)Class.forName(fClassName);
      }
      return fClassTask;
    }
    public void setClassTask(Class pClass){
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
     * Returns null when no property was ever added, without creating the map.
     */
    public String getStaticProps(String pKey) {
      if(fStaticProps == null) return null;
      return fStaticProps.get(pKey);
    }
    /**
     * The map is created on the first add, and a repeated key overwrites the earlier value.
     */
    public void addStaticProps(String pKey, String pValue) {
      if(fStaticProps == null){
        fStaticProps = new HashMap<String, String>();
      }
      fStaticProps.put(pKey, pValue);
    }
    
    
    public Pattern getRegexpOnRemoteIp() {
      return fRegexpOnRemoteIp;
    }
    /**
     * Compiling here makes an invalid expression throw PatternSyntaxException while the
     * configuration loads; null removes the restriction; the other four setters behave the same
     * way.
     */
    public void setRegexpOnRemoteIp(String pRegexpOnRemoteIp) {
      if(pRegexpOnRemoteIp != null){
        fRegexpOnRemoteIp = Pattern.compile(pRegexpOnRemoteIp);
      } else {
        fRegexpOnRemoteIp = null;
      }
    }
     public Pattern getRegexpOnRemoteHostName() {
      return fRegexpOnRemoteHostName;
    }
    public void setRegexpOnRemoteHostName(String pRegexpOnRemoteHostName) {
      if(pRegexpOnRemoteHostName != null){
        fRegexpOnRemoteHostName = Pattern.compile(pRegexpOnRemoteHostName);
      } else {
        fRegexpOnRemoteHostName = null;
      }
    }
    public Pattern getRegexpOnServerScheme() {
      return fRegexpOnServerScheme;
    }
    public void setRegexpOnServerScheme(String pRegexpOnServerScheme) {
      if(pRegexpOnServerScheme != null){
        fRegexpOnServerScheme = Pattern.compile(pRegexpOnServerScheme);
      } else {
        fRegexpOnServerScheme = null;
      }
    }
    public Pattern getRegexpOnServerName() {
      return fRegexpOnServerName;
    }
    public void setRegexpOnServerName(String pRegexpOnServerName) {
      if(pRegexpOnServerName != null){
        fRegexpOnServerName = Pattern.compile(pRegexpOnServerName);
      } else {
        fRegexpOnServerName = null;
      }
    }
    public Pattern getRegexpOnServerPort() {
      return fRegexpOnServerPort;
    }
    public void setRegexpOnServerPort(String pRegexpOnServerPort) {
      if(pRegexpOnServerPort != null){
        fRegexpOnServerPort = Pattern.compile(pRegexpOnServerPort);
      } else {
        fRegexpOnServerPort = null;
      }
    }

    /**
     * Each configured pattern must match the whole value, since matches() is used rather than
     * find(), and the first mismatch throws ScException; with no request on the dialog all checks
     * are skipped; the port is matched as its decimal text, e.g. 8443 against "84\\d\\d" passes.
     */
    public void checkRestrictions(SvcBatchDialog pDialog){
      HttpServletRequest vReq = pDialog.getParamRequest();
      if(vReq == null){
        return;
      }
      if(fRegexpOnRemoteHostName != null && ! fRegexpOnRemoteHostName.matcher(vReq.getRemoteHost()).matches()){
        throw new ScException("Remote host '" + vReq.getRemoteHost() + "' not allowed for task " + fLocalName);
      }
      if(fRegexpOnRemoteIp != null && ! fRegexpOnRemoteIp.matcher(vReq.getRemoteAddr()).matches()){
        throw new ScException("Remote ip '" + vReq.getRemoteAddr() + "' not allowed for task " + fLocalName);
      }
      if(fRegexpOnServerName != null && ! fRegexpOnServerName.matcher(vReq.getServerName()).matches()){
        throw new ScException("Server name called '" + vReq.getServerName() + "' not allowed for task " + fLocalName);
      }
      if(fRegexpOnServerScheme != null && ! fRegexpOnServerScheme.matcher(vReq.getScheme()).matches()){
        throw new ScException("Server scheme called '" + vReq.getScheme() + "' not allowed for task " + fLocalName);
      }
      if(fRegexpOnServerPort != null && ! fRegexpOnServerPort.matcher(Integer.toString(vReq.getServerPort())).matches()){
        throw new ScException("Server port called '" + vReq.getServerPort() + "' not allowed for task " + fLocalName);
      }
      
    }
  }
  
  /**
   * Created for each parse and only sees the root element; nested elements go to the handler that
   * startTask chains onto the same reader.
   */
  public class TaskSaxHandler extends FragmentSaxHandlerBase{
    protected SvcBatchDialog fDialog;
    protected IBatchTask fTask = null;
    
    public TaskSaxHandler(SvcBatchDialog pDialog){
      fDialog = pDialog;
    }
    
    @Override
    protected boolean xStartElement(String pUri, String pLocalName,String pQName, Attributes pAttributes) throws Exception{
      fTask = startTask(this, fDialog, pUri, pLocalName,pQName, pAttributes);
      // An unknown root name aborts the parse, and the exception propagates out of
      // createAndExecuteTask.
      if(fTask == null){
        throw new Exception("Task unknown : "+pLocalName);
      }
      return false;
    }
  }
  
  protected long fClearTaskTimeout = sClearTaskTimeout;
  
  /**
   * Filled while the configuration loads and read without locking during requests.
   */
  protected Map<String,TaskDef> fTasksDef = new HashMap<String,TaskDef>();
  /**
   * Only asynchronous tasks are kept here, keyed by generated id, until closeTask, freeMemory or
   * stopSvc removes them.
   */
  protected Map<String,IBatchTask> fTasksInUse= new HashMap<String,IBatchTask>();
  /** 
   * Constructeur.
   */
  public SvcBatch(){
    // Registration makes the memory manager call freeMemory; stopSvc undoes it.
    MemoryMgr.registerMemoryOwner(this);
  }
  
  @Override
  public final ISvcDialog newDialog() {
    return new SvcBatchDialog(this);
  }
  
  /**
   * pStreamTask must be an InputStream or a Reader, otherwise the cast fails; a synchronous call
   * returns the task already run, an asynchronous one returns it at once with its id set.
   */
  public IBatchTask createAndExecuteTask(SvcBatchDialog pDialog, Object pStreamTask, boolean pSynchronous) throws Exception{
    TaskSaxHandler vTaskSaxHandler = new TaskSaxHandler(pDialog);
    // The reader is borrowed from a pool and returned in the finally block, even when parsing
    // throws.
    XMLReader vXMLReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try{
      vTaskSaxHandler.initSaxHandlerForRoot(vXMLReader);
      InputSource vSource;
      if(pStreamTask instanceof InputStream){
        vSource = new InputSource((InputStream)pStreamTask);
      }else{
        vSource = new InputSource((Reader)pStreamTask);
      }
      vXMLReader.parse(vSource);
    } finally{
      PoolXmlReader.singleton().freeXmlReader(vXMLReader);
    }
    IBatchTask vTask = vTaskSaxHandler.fTask;
    if(vTask != null){
      // The context is built after parsing, so the task's initTask has already run; subclasses can
      // supply another context through createBatchContext.
      vTask.setContext(createBatchContext().initContext(pDialog));

      //Si besoin d'un nouvel id et pas synchrone => paralllisme 
      if(pSynchronous || vTask.isSynchRequired()){
        vTask.run();
      } else {
        synchronized(fTasksInUse){
          // Redraws until the id is unused, under the lock, so two threads cannot claim the same
          // id; ids have no leading zeros, e.g. nextLong() = 255 gives "ff".
          String vId = Long.toHexString(sRandom.nextLong());
          while(fTasksInUse.containsKey(vId)){
            vId = Long.toHexString(sRandom.nextLong());            
          }
          vTask.setId(vId);
          fTasksInUse.put(vId, vTask);
        }
        // Passer la tâche à l'executor
        fSvcExecutor.getExecutor().execute(fUnivers.wrapThreadSession(vTask));
      }
    }
    return vTask;
  }
  
  protected BatchContext createBatchContext() {
    return new BatchContext();
  }

  public IBatchTask getTask(String pId){
    synchronized(fTasksInUse){
      return fTasksInUse.get(pId);
    } 
    
  }
  
  /**
   * isAssignableFrom also includes subclasses; the result is a new list, so callers iterate it
   * without holding the lock.
   */
  public List<IBatchTask> getTasksByClass(Class pClassTask){
    List<IBatchTask> vResult = new ArrayList<IBatchTask>();
    synchronized(fTasksInUse){
      for(IBatchTask vTask : fTasksInUse.values()){
        if(pClassTask.isAssignableFrom(vTask.getClass())){
          vResult.add(vTask);
        }
      }
    }
    return vResult;
  }
  
  /**
   * Returns the removed task, or null for an unknown id; it only removes the map entry.
   */
  public IBatchTask closeTask(String pId) throws Exception{
    synchronized(fTasksInUse){
      return fTasksInUse.remove(pId);
    }
  }
  
  /**
   * Returns null when no definition has this local name; otherwise it builds a new instance
   * through the no-argument constructor, and the handler returned by initTask, if any, is chained
   * on the parent's XMLReader to receive the child elements.
   */
  public IBatchTask startTask(FragmentSaxHandlerBase pParentSaxHanlder, SvcBatchDialog pDialog, String pUri, String pLocalName,String pQName, Attributes pAttributes) throws Exception{
    TaskDef vTaskDef = fTasksDef.get(pLocalName);
    if(vTaskDef != null){
      IBatchTask vTask = vTaskDef.getClassTask().newInstance();
      FragmentSaxHandlerBase vSubSaxHandler = vTask.initTask(vTaskDef, pDialog, pAttributes);
      if(vSubSaxHandler != null){
        vSubSaxHandler.initSaxHandlerForChildren(pParentSaxHanlder.getXMLReader());
      }
      return vTask;
    }
    return null;
  }
  
  public void wAddTaskDef(TaskDef pTaskDef) throws Exception{
    // A later definition with the same local name replaces the earlier one.
    fTasksDef.put(pTaskDef.getLocalName(), pTaskDef);
  }
    
  @Override
  public void initAndLinkSvcs() {
    super.initAndLinkSvcs(); 
    
    fSvcExecutor = (ISvcExecutor)getUniverse().getService("executor");
    // Without the service registered as "executor" the batch service fails to link.
    if(fSvcExecutor == null)throw new ScException("Executor service named 'executor' is required for service '"+getSvcCode()+"', but was not found.");

  }

  @Override
  public void stopSvc(){
    super.stopSvc(); 
    
    synchronized(fTasksInUse){
      fTasksInUse.clear();
    }
    
    MemoryMgr.unregisterMemoryOwner(this);
  }

  @Override
  public long freeMemory(int pPriority) throws Exception{
    long vCleaned = 0;
    synchronized(fTasksInUse){
      long vLimit = System.currentTimeMillis() - fClearTaskTimeout;
      for(Iterator vIt = fTasksInUse.entrySet().iterator(); vIt.hasNext();){
        Map.Entry<String, IBatchTask> vEntry = (Map.Entry<String, IBatchTask>)vIt.next();
        long vEndTime = vEntry.getValue().getEndTime();
        if(vEndTime > 0 && vEndTime < vLimit){
          // Iterator.remove avoids a ConcurrentModificationException while looping over the map.
          vIt.remove();
          vCleaned += 500;
        }
      }
    }
    return vCleaned;
  }


}
