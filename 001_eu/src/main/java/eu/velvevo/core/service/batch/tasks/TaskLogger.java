/*
 * Routes Ant build events to LogMgr instead of a console stream. AntTask attaches one per run.
 * messageLogged formats each message whose priority passes the output level, adding a task label,
 * and buildFinished reports success as Info or failure as Error. Unless setMessageOutputLevel is
 * called, DefaultLogger's level stays MSG_ERR, so only error-priority messages are published and
 * the success report is not.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.util.StringUtils;

public class TaskLogger extends DefaultLogger {

  TaskBase fTask;

  public TaskLogger(TaskBase pTask) {
    fTask = pTask;
  }

  
  @Override
  public void buildFinished(BuildEvent event) {
    Throwable vError = event.getException();
    StringBuffer vMessage = new StringBuffer();
    if (vError == null) {
      vMessage.append(System.lineSeparator()).append(getBuildSuccessfulMessage());
    } else {
      vMessage.append(System.lineSeparator()).append(getBuildFailedMessage()).append(System.lineSeparator());
      // Below verbose level a BuildException is reduced to its toString; other errors, or a
      // verbose level, get the full stack trace.
      if (Project.MSG_VERBOSE > msgOutputLevel && vError instanceof BuildException) {
        vMessage.append(vError.toString()).append(System.lineSeparator());
      } else {
        vMessage.append(StringUtils.getStackTrace(vError));
      }
    }
    if (vError == null) {
      if (Project.MSG_INFO <= msgOutputLevel) LogMgr.publishTrace(vMessage.toString(), ILogMsg.LogType.Info);
    } else {
      LogMgr.publishTrace(vMessage.toString(), ILogMsg.LogType.Error);
    }
  }
  
  
  
  @Override
  public void messageLogged(BuildEvent pEvent) {
    int vPriority = pEvent.getPriority();
    if (vPriority > msgOutputLevel) {
      return;
    }
    StringBuffer vMessage = new StringBuffer();
    if (pEvent.getTask() != null && !emacsMode) {
      String name = pEvent.getTask().getTaskName();
      String label = "[" + name + "] ";
      // Right-aligns the task name in a 12-character field: "[echo] " is 7 characters, so 5 spaces
      // go before it, and names of 9 or more characters get no padding.
      int size = 12 - label.length();
      StringBuffer tmp = new StringBuffer();
      for (int i = 0; i < size; i++) {
        tmp.append(" ");
      }
      tmp.append(label);
      label = tmp.toString();

      Pattern vNoAlphaNum = Pattern.compile("\\W");
      try {
        BufferedReader r = new BufferedReader(new StringReader(pEvent.getMessage()));
        String line = r.readLine();
        boolean first = true;
        do {
          if (first) {
            if (line == null) {
              vMessage.append(label);
              break;
            }
          } else
            vMessage.append(System.lineSeparator());
          
          first = false;
          // Lines with no word characters, such as blank lines or ---, are dropped, though the
          // separator before them stays; an empty message yields just the label.
          if (vNoAlphaNum.matcher(line).replaceAll("").length() > 0)
            vMessage.append(label).append(line);
          line = r.readLine();
        } while (line != null);
      } catch (IOException e) {
        // shouldn't be possible
        vMessage.append(label).append(pEvent.getMessage());
      }
    } else
      vMessage.append(pEvent.getMessage());

    Throwable ex = pEvent.getException();
    if (Project.MSG_DEBUG <= msgOutputLevel && ex != null) {
      vMessage.append(StringUtils.getStackTrace(ex));
    }
    // Only error priority is published as Error; warnings and lower go out as Info.
    if (vPriority != Project.MSG_ERR) {
      LogMgr.publishTrace(vMessage.toString(), ILogMsg.LogType.Info);
    } else {
      LogMgr.publishTrace(vMessage.toString(), ILogMsg.LogType.Error);
    }
  }


}
