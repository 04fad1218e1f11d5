/*
 * Scans a file, directory or stream with an external antivirus program and turns its exit code
 * into a result. A stream is first copied to a temporary file and passed to the path check. The
 * path check builds the command line from the configured parameters, runs the process, collects
 * its output and compares the exit code with the two configured values. The outcome and the
 * message are stored in the shared currentResult and currentResultMsg fields. Detections and
 * failures are signalled by exceptions, not by the returned boolean.
 */
package eu.velvevo.core.service.antivirusEngine.local

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.log.TraceMgr
import eu.velvevo.commons.log.TracePoint
import eu.velvevo.commons.pools.PoolBuffers
import eu.velvevo.commons.stream.bytes.BlobFile
import eu.velvevo.core.service.antivirusEngine.AntivirusCheckException
import eu.velvevo.core.service.antivirusEngine.IAntivirusEngine
import eu.velvevo.core.service.antivirusEngine.IAntivirusEngine.EVirusEngineResult
import eu.velvevo.core.service.antivirusEngine.SvcAntivirusBase
import eu.velvevo.core.service.antivirusEngine.clamav.SvcClamavSocket
import eu.velvevo.transform.img.ImageMagick
import eu.velvevo.transform.util.ProcessPipeStream
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/**
 * Service permettant d'utiliser une application locale de scan antivirus.
 */
class SvcAntivirusLocal(
    val exePath: Path,
    val fileParams: Array<String>?,
    val dirParams: Array<String>?,
    val cmdRespOnNoVirus: Int,
    val cmdRespOnVirus: Int
) : SvcAntivirusBase(), IAntivirusEngine {

    /**
     * Si défini, les fichiers temporaires à scanner sont créés dans ce répertoire plutôt que dans java.io.tmpdir.
     */
    var tempFolder: Path? = null

    /**
     * Returns true only when the exit code equals cmdRespOnNoVirus. An infected file runs the
     * on-virus actions and then throws AntivirusCheckException. Any other exit code, an unreadable
     * path or a non-executable program throws a general exception instead.
     */
    override fun check(path: Path?): Boolean {
        path?.run {
            var vCallCounted = false
            try {
                // On vérifie que l'on peut lire le fichier à tester.
                if (Files.isReadable(path)) {
                    // The absolute path is used both for placeholder substitution in the command
                    // and to restore the placeholder in the output message.
                    currentCheckedFile = path.toAbsolutePath().toString()
                    if (sTrace.isEnabled) sTrace.publishDebug("[%s - START] Check antivirus on file %s...", Thread.currentThread().id, currentCheckedFile)
                    waitUntilAvailable()
                    // The counter is incremented only when a maximum is configured. vCallCounted
                    // lets the finally block decrement exactly once, and only after an increment.
                    maximumParallelCalls?.also {
                        parallelCallsCtn.incrementAndGet()
                        vCallCounted = true
                    }
                    if (Files.isExecutable(exePath)) {
                        // Directories use dirParams and files use fileParams. If the chosen set is
                        // null, the path alone is passed, e.g. ["--scan", "%PATH%"] on /tmp/a
                        // gives [exe, "--scan", "/tmp/a"] and null gives [exe, "/tmp/a"].
                        val cmdParams = (if (Files.isDirectory(path)) dirParams else fileParams) ?: arrayOf(PARAM_PATH)
                        val vCmds = arrayOfNulls<String>(cmdParams.size + 1)
                        vCmds[0] = exePath.toAbsolutePath().toString()
                        cmdParams.forEachIndexed { i, param ->
                            vCmds[i + 1] = param.replace(PARAM_PATH, currentCheckedFile ?: "")
                        }
                        val vProcess = Runtime.getRuntime().exec(vCmds, ImageMagick.sCommandEnv, null)
                        // Both output streams are drained concurrently before waitFor, so a child
                        // that fills a pipe buffer does not block forever.
                        val vPipeErr = ProcessPipeStream.pipeStream(vProcess.errorStream, StringBuilder(), StandardCharsets.UTF_8.toString())
                        val vPipeIn = ProcessPipeStream.pipeStream(vProcess.inputStream, StringBuilder(), StandardCharsets.UTF_8.toString())
                        vProcess.waitFor()
                        val vErr = vPipeErr.get() as StringBuilder?
                        val vIn = vPipeIn.get() as StringBuilder?
                        val vFullMsgSb = PoolBuffers.popStringBuilder()
                        vErr?.also { vFullMsgSb.append(it) }
                        vIn?.also { vFullMsgSb.append(it) }
                        // The scanned path is swapped back to the placeholder, e.g.
                        // "/tmp/f_1.blob: OK" becomes "%PATH%: OK".
                        currentResultMsg = PoolBuffers.getStringAndFreeStringBuilder(vFullMsgSb)?.run { replace(currentCheckedFile!!, PARAM_PATH) }
                        // With cmdRespOnNoVirus 0 and cmdRespOnVirus 1, exit 0 is clean, exit 1 is
                        // infected and exit 2 throws an error.
                        when (val vCmdRespOnNoVirus = vProcess.exitValue()) {
                            cmdRespOnNoVirus -> currentResult = EVirusEngineResult.clean
                            else -> {
                                if (vCmdRespOnNoVirus == cmdRespOnVirus) {
                                    runOnVirusActions()
                                    currentResult = EVirusEngineResult.infected
                                    universe.logActivity(ACTLOGTYPE_svcAntivirus, this@SvcAntivirusLocal)
                                    throw AntivirusCheckException(currentResultMsg)
                                } else {
                                    throw LogMgr.newException("Error in check antivirus on %s (resp cmd : %s) : \n%s", currentCheckedFile, vProcess.exitValue(), currentResultMsg)
                                }
                            }
                        }
                    } else
                        throw LogMgr.newException("Antivirus path %s not executable", exePath.toString())
                } else
                    throw LogMgr.newException("Check file is not readable (%s)", path.toString())
            } catch (e: Exception) {
                // A result already set, such as infected, is not overwritten. Only otherwise is
                // the failure recorded as error with the exception message.
                if (currentResult == null) {
                    currentResult = EVirusEngineResult.error
                    currentResultMsg = e.message
                }
                throw e
            } finally {
                if (vCallCounted) parallelCallsCtn.decrementAndGet()
                if (sTrace.isEnabled) sTrace.publishDebug("[%s - END] Check antivirus on file %s...", Thread.currentThread().id, currentCheckedFile)
            }
            return true
        }
        return true // on test 'check(null)' on la considère comme conforme
    }

    override fun check(stream: InputStream?): Boolean {
        stream?.apply {
            // The stream content is written to a temporary file, and that file is deleted in
            // finally whether the scan passes, detects a virus or fails.
            val tmpPath = createTempFile("f_", ".blob")
            try {
                val tmpFileBlob = BlobFile(tmpPath.toFile())
                tmpFileBlob.writeFrom(this, false)
                return check(tmpPath)
            } catch (e: Exception) {
                if (currentResult == null) {
                    currentResult = EVirusEngineResult.error
                    currentResultMsg = e.message
                }
                throw e
            } finally {
                Files.deleteIfExists(tmpPath)
            }
        }
        return true // on test 'check(null)' on la considère comme conforme
    }

    /**
     * When tempFolder is set, it is created if missing and used; otherwise the default temporary
     * directory is used.
     */
    private fun createTempFile(pPrefix: String, pSuffix: String): Path {
        return tempFolder?.let {
            if (Files.notExists(it)) Files.createDirectories(it)
            Files.createTempFile(it, pPrefix, pSuffix)
        } ?: Files.createTempFile(pPrefix, pSuffix)
    }

    companion object {
        val sTrace: TracePoint = TraceMgr.register(SvcClamavSocket::class.java.name)
        /**
         * This placeholder is replaced by the scanned path in the command parameters.
         */
        const val PARAM_PATH = "%PATH%"
    }
}
