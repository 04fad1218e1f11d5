package eu.velvevo.core.service.antivirusEngine.local

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.log.TraceMgr
import eu.velvevo.commons.log.TracePoint
import eu.velvevo.commons.pools.PoolBuffers
import eu.velvevo.commons.stream.bytes.BlobFile
import eu.velvevo.core.service.antivirusEngine.AntivirusCheckException
import eu.velvevo.core.service.antivirusEngine.IAntivirusEngine
import eu.velvevo.core.service.antivirusEngine.SvcAntivirusBase
import eu.velvevo.core.service.antivirusEngine.clamav.SvcClamavSocket
import eu.velvevo.transform.img.ImageMagick
import eu.velvevo.transform.util.ProcessPipeStream

import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/**
 * Exécution d'un antivirus local (binaire).
 * Envoie une commande et se base sur le code retour de l'exécution :<br></br>
 *  * [cmdRespOnNoVirus] signifie qu'il n'y a pas de virus.<br></br>
 *  * [cmdRespOnVirus] signifie qu'on a trouvé un virus.<br></br>
 * On prendra le paramètre correspondant au type de fichier (fichier ou dossier) :
 *  * [fileParams] pour un fichier.<br></br>
 *  * [dirParams] pour un dossier.<br></br>
 * Une substitution sera effectuée si `%PATH%` est contenu dans un des paramètres
 */
class SvcAntivirusLocal(val exePath: Path, val fileParams: Array<String>?, val dirParams: Array<String>?, val cmdRespOnNoVirus: Int, val cmdRespOnVirus: Int) : SvcAntivirusBase(), IAntivirusEngine {
  /**
   * Null path is treated as nothing to scan and reported clean, with no result state set.
   */
  override fun check(path: Path?): Boolean {
    if(path==null) return true
    var vCounted = false
    try {
      if(!Files.isReadable(path)) throw LogMgr.newException("Check file is not readable (%s)", path.toAbsolutePath().toString())
      currentCheckedFile = path.toAbsolutePath().toString()
      if(sTrace.isEnabled) sTrace.publishDebug("[%s - START] Check antivirus on file %s...", Thread.currentThread().id, currentCheckedFile)
      waitUntilAvailable()
      // Incremented only after waitUntilAvailable; the finally block decrements only when
      // this increment has run.
      if(maximumParallelCalls!=null) { parallelCallsCtn.incrementAndGet(); vCounted = true }

      // Check the execute flag is set
      if(!Files.isExecutable(exePath)) throw LogMgr.newException("Antivirus path %s not executable", exePath.toString())
      // Prepare the parameters (defaults to the checked path alone)
      val vCmdParams = (if(Files.isDirectory(path)) dirParams else fileParams) ?: arrayOf(PARAM_PATH)
      // Slot 0 holds the executable, so parameters shift by one.
      val vCmds = arrayOfNulls<String>(vCmdParams.size + 1)
      vCmds[0] = exePath.toAbsolutePath().toString()
      vCmdParams.forEachIndexed { i, s ->
        vCmds[i + 1] = s.replace(PARAM_PATH, currentCheckedFile ?: "")
      }
      // Lancement de la commande
      val vProcess = Runtime.getRuntime().exec(vCmds, ImageMagick.sCommandEnv, null)
      // On capture la sortie commande
      val vPipeErr = ProcessPipeStream.pipeStream(vProcess.errorStream, StringBuilder(), StandardCharsets.UTF_8.toString())
      val vPipeIn = ProcessPipeStream.pipeStream(vProcess.inputStream, StringBuilder(), StandardCharsets.UTF_8.toString())
      // Second pump on stdout; the captured text comes from vPipeIn.
      ProcessPipeStream.pipeStream(vProcess.inputStream)
      // Both pipes drain output during the wait, so a chatty scanner cannot block on a full
      // buffer.
      vProcess.waitFor()
      // On combine toute la sortie
      val vErr = vPipeErr.get() as StringBuilder?
      val vIn = vPipeIn.get() as StringBuilder?
      val vFullMsgSb = PoolBuffers.popStringBuilder()
      if(null!=vErr) vFullMsgSb.append(vErr)
      if(null!=vIn) vFullMsgSb.append(vIn)
      // Nettoyage de la sortie en remplaçant le chemin vers le fichier
      currentResultMsg = PoolBuffers.getStringAndFreeStringBuilder(vFullMsgSb)?.replace(currentCheckedFile!!, PARAM_PATH)
      // Any exit code other than the two configured ones is an engine error, not a detection.
      if(vProcess.exitValue() != cmdRespOnNoVirus){
        if(vProcess.exitValue() == cmdRespOnVirus){
          runOnVirusActions()
          currentResult = IAntivirusEngine.EVirusEngineResult.infected
          // The activity is logged before throwing, so the infection is recorded even if the
          // caller swallows the exception.
          universe.logActivity(SvcAntivirusBase.ACTLOGTYPE_svcAntivirus, this)
          throw AntivirusCheckException(currentResultMsg)
        }
        throw LogMgr.newException("Error in check antivirus on %s (resp cmd : %s) : \n%s", currentCheckedFile, vProcess.exitValue(), currentResultMsg)
      }
      currentResult = IAntivirusEngine.EVirusEngineResult.clean
      return true
    }catch (e: Exception){
      // A result already set, such as infected before AntivirusCheckException, is kept; only unset
      // results become error.
      if(currentResult==null) {
        currentResult = IAntivirusEngine.EVirusEngineResult.error
        currentResultMsg = e.message
      }
      throw e
    } finally {
      if(vCounted) parallelCallsCtn.decrementAndGet()
      if(sTrace.isEnabled) sTrace.publishDebug("[%s - END] Check antivirus on file %s...", Thread.currentThread().id, currentCheckedFile)
    }
  }
  /**
   * Vérification en passant par un fichier temporaire
   *
   * @param stream Le stream à vérifier.
   * @return Vrai si l'antivirus n'a rien trouvé.
   */
  override fun check(stream: InputStream?): Boolean {
    // Null stream counts as clean, mirroring the path overload.
    if(stream==null) return true
    val tmpPath = createTempFile( "f_", ".blob")
    try{
      val tmpFileBlob = BlobFile(tmpPath.toFile())
      // The stream is copied to disk first because the local binary only scans paths.
      tmpFileBlob.writeFrom(stream, false)
      return check(tmpPath)
    }catch(e: Exception){
      if(currentResult==null) {
        currentResult = IAntivirusEngine.EVirusEngineResult.error
        currentResultMsg = e.message
      }
      throw e
    }finally {
      // The temp file is deleted whether the scan passes, finds a virus or fails.
      Files.deleteIfExists(tmpPath)
    }
  }
  @Throws(Exception::class)
  private fun createTempFile(pPrefix: String, pSuffix: String): Path {
    if(tempFolder!=null){
      // The configured folder is created on demand; without tempFolder the system default temp
      // directory is used.
      if (Files.notExists(tempFolder)) Files.createDirectories(tempFolder)
      return Files.createTempFile(tempFolder, pPrefix, pSuffix)
    }
    return Files.createTempFile(pPrefix, pSuffix)
  }
  var tempFolder: Path? = null



  companion object {
    /**
     * Traces are published under the SvcClamavSocket name, so both engines share one trace switch.
     */
    val sTrace: TracePoint = TraceMgr.register(SvcClamavSocket::class.java.name)
    const val PARAM_PATH = "%PATH%"
  }
}
