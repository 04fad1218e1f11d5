/*
 * A batch task that asks an R-driver algorithm for account lists from a login-activity source,
 * then disables and/or deletes users. Settings come from static props with defaults and from the
 * algoParams element, which xStartElement reads before run is called. With handleUserNotFound
 * true, the algorithm lists accounts logged in since a cutoff date, and every user missing from
 * that list is acted on. Otherwise it lists accounts not logged in since the cutoff, and each one
 * the user manager knows is acted on. Status moves from Pending to Finished or Failed, and
 * buildRichStatus reports it.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.commons.user.IUsersBrowser;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.rdriver.IRProcess;
import eu.velvevo.core.service.rdriver.SvcRDriver;

import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 *         <pre>
             <b>&lt;task id="" name="{@link eu.velvevo.core.service.batch.tasks.DeleteUsersNotLoggedFrom}" maxActivityLogs="10"&gt;</b>
               &lt;scheduledDate&gt;{@link eu.velvevo.commons.connector.date.PackPeriodic2}&lt;/scheduledDate&gt;
               <b>[&lt;staticProps&gt;<br/>
                    {@link #CONFIG_USERMGR_SVCCD}<br/>
                    {@link #CONFIG_RDRIVER_SVCCD}<br/>
                    {@link #CONFIG_RSOURCE}<br/>
                    {@link #CONFIG_RLOGGEDALGO}<br/>
                    {@link #CONFIG_RNOTLOGGEDFROMALGO}<br/>
               &lt;/staticProps&gt;]</b>
               <b>&lt;algoParams {@link #ATT_DELETEAFTER}="" </b>
                                <b>{@link #ATT_UNACTIVEAFTER}="" </b>
                                <b>{@link #ATT_HANDLEUSERNOTFOUND}="true|false" /&gt;</b>
             &lt;/task&gt;
         </pre>
 *         
 */
public class DeleteUsersNotLoggedFrom extends TaskBase {
   /**
    * Keys looked up in the task's staticProps; each falls back to a DEFAULT_ constant when absent,
    * except the user manager, which falls back to the universe's own.
    */
   public static final String CONFIG_USERMGR_SVCCD = "userMgrSvcCd";
   public static final String CONFIG_RDRIVER_SVCCD = "RDriverSvcCd";
   public static final String CONFIG_RSOURCE = "RSource";
   public static final String CONFIG_RLOGGEDALGO = "RLoggedAlgo";
   public static final String CONFIG_RNOTLOGGEDFROMALGO = "RNotLoggedFromAlgo";

   public static final String TAG_ALGOPARAMS = "algoParams";
   public static final String ATT_UNACTIVEAFTER = "unactiveAfter";
   public static final String ATT_DELETEAFTER = "deleteAfter";
   public static final String ATT_HANDLEUSERNOTFOUND = "handleUserNotFound";

   public static final String DEFAULT_RDRIVRE_SVCCD = "RDriver";
   public static final String DEFAULT_RSOURCE  = "u-actLogs-login";
   /**
    * Both algorithm defaults name the same algorithm, so unless configured only the parameter key
    * ("from" or "notLogguedFrom") tells the two modes apart.
    */
   public static final String DEFAULT_RLOGGEDALGO = "getUsersLogged";
   public static final String DEFAULT_RNOTLOGGEDFROMALGO = "getUsersLogged";
   
   /**
    * Day counts; 0 (the default) skips the disable pass or the delete pass respectively.
    */
   protected int fDeleteAfter = 0;
   protected int fUnactiveAfter = 0;
   /**
    * Chooses between the two modes described by the algoParams attribute.
    */
   protected boolean fHandleNotFound;
   /**
    * Formats cutoff dates as yyyy-MM-dd in the JVM default time zone, dropping the time of day.
    */
   protected DateFormat fFormatter = new SimpleDateFormat("yyyy-MM-dd");
   
   @Override
   public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
      fTaskDef = pTaskDef;
      fInitDialog = pDialog;
      return this;
   }
   
   @Override
   protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // Returns true only for algoParams. A missing day attribute keeps the current value, and a
      // non-numeric one makes parseInt throw.
      if (pLocalName == TAG_ALGOPARAMS) {
         String vAtt = pAttributes.getValue(ATT_UNACTIVEAFTER);
         if (vAtt != null) {
            fUnactiveAfter = Integer.parseInt(vAtt);
         }
         fHandleNotFound = Options.isTrue(pAttributes.getValue(ATT_HANDLEUSERNOTFOUND));
         vAtt = pAttributes.getValue(ATT_DELETEAFTER);
         if (vAtt != null) {
            fDeleteAfter = Integer.parseInt(vAtt);
         }
         return true;
      } else {
         return false;
      }
   }

   @Override
   public void run() {
      xSetStatus(IBatchTask.StatusTask.Pending);
      IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
      try {
         // Any exception from here on, including a restriction check, ends the run as Failed.
         checkRestrictions();
         // récupération des services
         String vUserMgrSvcCd = fTaskDef.getStaticProps(CONFIG_USERMGR_SVCCD);
         IUserMgr vUserMgr;
         if (vUserMgrSvcCd != null) {
            IUserMgrHandler vUserMgrHandlerSvc = (IUserMgrHandler) fBatchContext.getService().getUniverse().getService(vUserMgrSvcCd);
            vUserMgr = vUserMgrHandlerSvc.getUserMgr();
         } else {
            vUserMgr = fBatchContext.getService().getUniverse().getUserMgr();
         }
         // Each optional prop is read twice, once to test for null and once to use.
         String vSvcDriverCode = fTaskDef.getStaticProps(CONFIG_RDRIVER_SVCCD) != null ? fTaskDef.getStaticProps(CONFIG_RDRIVER_SVCCD) : DEFAULT_RDRIVRE_SVCCD;
         SvcRDriver vRDriver = (SvcRDriver) fBatchContext.getService().getUniverse().getService(vSvcDriverCode);
         String vRSource = fTaskDef.getStaticProps(CONFIG_RSOURCE) != null ? fTaskDef.getStaticProps(CONFIG_RSOURCE) : DEFAULT_RSOURCE;

         String vRAlgo = null;
         if (fHandleNotFound) {
            vRAlgo = fTaskDef.getStaticProps(CONFIG_RLOGGEDALGO) != null ? fTaskDef.getStaticProps(CONFIG_RLOGGEDALGO) : DEFAULT_RLOGGEDALGO;
         } else {
            vRAlgo = fTaskDef.getStaticProps(CONFIG_RNOTLOGGEDFROMALGO) != null ? fTaskDef.getStaticProps(CONFIG_RNOTLOGGEDFROMALGO) : DEFAULT_RNOTLOGGEDFROMALGO;
         }
         
         Long vCurrentTS = System.currentTimeMillis();
         // One day in milliseconds (86,400,000). Because it is a long, days*vDay is computed in
         // long arithmetic; 30 days gives 2,592,000,000 ms, which would overflow an int.
         Long vDay = 1000*60*60*24L;
         
         // One process is fetched and reused for both the disable and delete passes.
         IRProcess vProcess = vRDriver.getProcess(vRAlgo, Collections.singleton(vRSource));
         JsonParser vParser = new JsonParser();
         if(fUnactiveAfter > 0) {            
            Map<String, Object> vParams = new HashMap<>();
            vParams.put("source", vRSource);
            if(fHandleNotFound) {
               vParams.put("from", fFormatter.format(new Date(vCurrentTS - fUnactiveAfter*vDay)));
            } else {
               vParams.put("notLogguedFrom", fFormatter.format(new Date(vCurrentTS - fUnactiveAfter*vDay)));
            }
            StringBuilder vBuilder =  PoolBuffers.popStringBuilder();
            // The whole algorithm response is read into a pooled builder, which is returned to the
            // pool as its string is extracted.
            StreamUtils.write(new InputStreamReader(vProcess.execAlgo(vRAlgo, vParams).getInputStream(false)), vBuilder);
            Object vResult = vParser.parseValue(PoolBuffers.getStringAndFreeStringBuilder(vBuilder));
            // Only a JSON array acts; any other result silently skips this pass.
            if(vResult instanceof ArrayList) {
               // The set removes duplicates and gives fast lookups; the elements are used
               // unchecked as account strings.
               Set<String> vUsers = new HashSet<String>((ArrayList) vResult);
               Map<String, Object> vDisableUserProp = Collections.singletonMap(IUser.PROP_isDisabled, Boolean.TRUE);
               if(fHandleNotFound) {
                  // Every user absent from the logged-since list is disabled, including accounts
                  // with no login record at all.
                  Iterator<IUser> vUserIt = vUserMgr.getAdapted(IUsersBrowser.class).listAllUsers();
                  while(vUserIt.hasNext()) {
                     IUser vUser = vUserIt.next();
                     if(vUsers.contains(vUser.getAccount()) == false) {
                        vUserMgr.getAdapted(IUsersUpdater.class).updateUser(vUser.getAccount(), vDisableUserProp);
                     }
                  }
               } else {
                  // Accounts in the result that the user manager does not know are skipped.
                  for (String vAccount : vUsers) {
                     if(vUserMgr.getUser(vAccount) != null) {
                        vUserMgr.getAdapted(IUsersUpdater.class).updateUser(vAccount, vDisableUserProp);
                     }
                  }
               }
            }
         }
         // Runs after the disable pass with its own cutoff. For example, unactiveAfter=30 and
         // deleteAfter=90 disable users idle a month and delete those idle three months.
         if (fDeleteAfter > 0) {
            Map<String, Object> vParams = new HashMap<>();
            vParams.put("source", vRSource);
            if(fHandleNotFound) {
               vParams.put("from", fFormatter.format(new Date(vCurrentTS - fDeleteAfter*vDay)));
            } else {
               vParams.put("notLogguedFrom", fFormatter.format(new Date(vCurrentTS - fDeleteAfter*vDay)));
            }
            StringBuilder vBuilder =  PoolBuffers.popStringBuilder();
            StreamUtils.write(new InputStreamReader(vProcess.execAlgo(vRAlgo, vParams).getInputStream(false)), vBuilder);
            Object vResult = vParser.parseValue(PoolBuffers.getStringAndFreeStringBuilder(vBuilder));
            if(vResult instanceof ArrayList) {
               Set<String> vUsers = new HashSet<String>((ArrayList) vResult);
               if(fHandleNotFound) {
                  Iterator<IUser> vUserIt = vUserMgr.getAdapted(IUsersBrowser.class).listAllUsers();
                  while(vUserIt.hasNext()) {
                     IUser vUser = vUserIt.next();
                     if(vUsers.contains(vUser.getAccount()) == false) {
                        vUserMgr.getAdapted(IUsersUpdater.class).deleteUser(vUser.getAccount());
                     }
                  }
               } else {
                  for (String vAccount : vUsers) {
                     if(vUserMgr.getUser(vAccount) != null) {
                        vUserMgr.getAdapted(IUsersUpdater.class).deleteUser(vAccount);
                     }
                  }
               }
            }
         }         
      } catch (Exception e) {
         // Changes made before the failure are kept; the message is stored for buildRichStatus.
         vEndStatus = IBatchTask.StatusTask.Failed;
         fErrorMsg = LogMgr.getMessage(e);
         // The error is published to the log only when batch error tracing is enabled.
         if (sTraceBatchErrors.isEnabled()) {
            LogMgr.publishMessage(fErrorMsg);
         }
      } finally {
         xSetStatus(vEndStatus);
      }
   }

   @Override
   public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
      // Writes an empty element with taskId and status, or, when Failed, an open element holding
      // the error.
      pXmlWriter.writeStartTag(fTaskDef.getLocalName());
      pXmlWriter.writeAttribute("taskId", fId);
      pXmlWriter.writeAttribute("status", getStatus().name());
      if (fStatus == IBatchTask.StatusTask.Failed) {
         pXmlWriter.writeEndOpenTag();
         xWriteError(pXmlWriter);
         pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
      } else {
         pXmlWriter.writeEndEmptyTag();
      }
   }
}
