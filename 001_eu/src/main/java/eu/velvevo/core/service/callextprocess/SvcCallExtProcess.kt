/*
 * Runs a configured external executable for one dialog and captures its outcome. The loader fills
 * path, dir, args and envs. launchProcess resolves each value against the dialog, starts the
 * process, collects stdout and stderr, and returns the exit status with both texts.
 * initAndLinkSvcs must run before any dialog reads permLaunchProcess.
 */
package eu.velvevo.core.service.callextprocess

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.security.IPermission
import eu.velvevo.commons.security.Root_Perms
import eu.velvevo.commons.user.IUser
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.SvcBase
import eu.velvevo.transform.util.ProcessPipeStream
import java.io.File
import java.util.ArrayList
import java.util.HashMap

open class SvcCallExtProcess : SvcBase() {
  lateinit var permLaunchProcess: IPermission
  lateinit var path:String
  var dir:String? = null
  val args = ArrayList<CallExtProcessProp>()
  val envs = HashMap<String,CallExtProcessProp>()

  fun launchProcess(dialog:SvcCallExtProcessDialog): CallExtProcessOutput {
    // path must already be set by the exeSystem element; an unset lateinit path throws here,
    // outside the try, instead of yielding a -99 result.
    val prc = ProcessBuilder().command(path)
    prc.command().let {
      args.forEach { v ->
        it.add(v.getValue(dialog))
      }
    }
    // environment() starts from this JVM's environment, so configured keys override inherited ones
    // of the same name.
    prc.environment().let {
      envs.forEach { k, p ->
        it[k] = p.getValue(dialog)
      }
    }
    dir?.let { prc.directory(File(it)) }
    return try {
      val p = prc.start()
      val pipeStd = ProcessPipeStream.pipeStream(p.inputStream, StringBuilder())
      val pipeErr = ProcessPipeStream.pipeStream(p.errorStream, StringBuilder())
      p.waitFor()
      CallExtProcessOutput(p.exitValue(), pipeStd.get(), pipeErr.get())
    } catch (e:Exception) {
      // Any failure while starting, piping or waiting gives status -99, no stdout, and the
      // exception text as stderr.
      CallExtProcessOutput(-99,null, LogMgr.getMessage(e).readAsTextFormat(true))
    }
  }

  override fun initAndLinkSvcs() {
    permLaunchProcess = universe.permissionMgr.getOrCreate("~callExtProcess_$svcCode", Root_Perms.admin, IUser.PERM_APPLY_ON)
  }

  override fun newDialog(): ISvcDialog {
    return SvcCallExtProcessDialog(this)
  }

  fun addArg(arg:String, useDialogProps:Boolean) {
    args.add(CallExtProcessProp(arg, useDialogProps))
  }

  fun addEnv(key:String, value:String, useDialogProps:Boolean) {
    envs[key] = CallExtProcessProp(value, useDialogProps)
  }
}
