/*
 * Runs an external executable and captures what it prints, under a permission that initAndLinkSvcs
 * registers per service code. addArg and addEnv store the arguments and variables first.
 * launchProcess then resolves each one against the calling dialog, starts the process and waits
 * for it. It returns the exit code with the stdout and stderr text, or status -99 with the error
 * message if the launch throws.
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

class SvcCallExtProcess: SvcBase() {
  lateinit var permLaunchProcess: IPermission

  /**
   * Chemin de l'éxécutable.
   */
  lateinit var path: String
  var dir: String? = null
  val args = ArrayList<CallExtProcessProp>()
  val envs = HashMap<String, CallExtProcessProp>()

  fun launchProcess(dialog: SvcCallExtProcessDialog): CallExtProcessOutput {
    val builder = ProcessBuilder()
    val prc = builder.command(path)
    val cmds = prc.command()
    // Arguments follow the executable in the order addArg stored them.
    for (v in args) cmds.add(v.getValue(dialog))
    val env = prc.environment()
    // The environment starts as a copy of this JVM's own, so configured keys override inherited
    // values of the same name.
    envs.forEach { k, p -> env[k] = p.getValue(dialog) }
    dir?.let { prc.directory(File(it)) }
    return try {
      val p = prc.start()
      val pipeStd = ProcessPipeStream.pipeStream(p.inputStream, StringBuilder())
      val pipeErr = ProcessPipeStream.pipeStream(p.errorStream, StringBuilder())
      // Both streams are handed to pipes before waiting, and their text is read with get() only
      // after the process ends.
      p.waitFor()
      CallExtProcessOutput(p.exitValue(), pipeStd.get(), pipeErr.get())
    } catch (e: Exception) {
      CallExtProcessOutput(-99, null, LogMgr.getMessage(e).readAsTextFormat(true))
    }
  }

  override fun initAndLinkSvcs() {
    permLaunchProcess = universe.permissionMgr.getOrCreate("~callExtProcess_$svcCode", Root_Perms.admin, IUser.PERM_APPLY_ON)
  }

  override fun newDialog(): ISvcDialog {
    return SvcCallExtProcessDialog(this)
  }
  fun addArg(arg: String, useDialogProps: Boolean) {
    args.add(CallExtProcessProp(arg, useDialogProps))
  }
  fun addEnv(key: String, value: String, useDialogProps: Boolean) {
    // Adding the same key again replaces the earlier value.
    envs[key] = CallExtProcessProp(value, useDialogProps)
  }
}
