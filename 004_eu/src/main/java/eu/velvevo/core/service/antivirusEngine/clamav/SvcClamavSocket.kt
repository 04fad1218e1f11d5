/*
 * Checks files or streams for viruses by streaming their bytes over TCP to a clamd daemon using
 * the zINSTREAM command and length-prefixed chunks. The path overload opens the file and delegates
 * to the stream overload, which does all socket work. Both record the outcome in the inherited
 * currentResult and currentResultMsg fields. A clean scan returns true, an infection throws
 * AntivirusCheckException, and any other failure throws a generic exception. A counter tracks
 * concurrent calls whenever a maximum is configured.
 */
package eu.velvevo.core.service.antivirusEngine.clamav

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.log.TraceMgr
import eu.velvevo.commons.stream.StreamUtils
import eu.velvevo.commons.stream.bytes.BlobFile
import eu.velvevo.commons.stream.bytes.BufferedOutputStream
import eu.velvevo.core.service.antivirusEngine.AntivirusCheckException
import eu.velvevo.core.service.antivirusEngine.IAntivirusEngine
import eu.velvevo.core.service.antivirusEngine.SvcAntivirusBase
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

/**
 * Service de vérification antivirus basée sur une communication via socket avec un démon ClamAV.
 *
 */

class SvcClamavSocket(val host: String, val port: Int) : SvcAntivirusBase(), IAntivirusEngine {

  companion object {
    // -------------------------------------------------------------------------------------------
    //                    VARIABLES STATIQUES
    // ----------------------------------------------------------------------------------------------

    val sTrace = TraceMgr.register(SvcClamavSocket::class.java.name)

    // -------------------------------------------------------------------------------------------
    //                    CONSTANTES
    // -------------------------------------------------------------------------------------------

    /** Size of the chunks sent to the clamd daemon (in bytes).  */
    const val CHUNK_SIZE = 2048

    /** Timeout for the connection to the clamd daemon (in ms).  */
    const val CONNECTION_TIMEOUT = 500

    /** Timeout for the answer given by the clamd daemon (in ms).  */
    const val READ_TIMEOUT = 60000

    // clamd String Patterns
    val PATTERN_NOVIRUS = Pattern.compile("\\bOK.?$")
    val PATTERN_VIRUS_FOUND = Pattern.compile("\\bFOUND.?$")
  }

  /**
   * A null path scans nothing and returns true, and an unreadable file throws before any socket is
   * opened.
   */
  override fun check(path: java.nio.file.Path?): Boolean {
    if (path != null) {
      try {
        if (!java.nio.file.Files.isReadable(path)) throw LogMgr.newException("Check file is not readable (%s)", path)
        currentCheckedFile = path.toAbsolutePath().toString()

        if (sTrace.isEnabled) sTrace.publishDebug("[%s - START] Check antivirus on file %s...", Thread.currentThread().id, this.currentCheckedFile)
        val blob = BlobFile(path.toFile())
        blob.getInputStream(true).use { check(it) }
      }
      catch (e: Exception) {
        // The error state is set only if the stream check left no result, so an infected verdict
        // is not overwritten on rethrow.
        if (currentResult == null) {
          currentResult = IAntivirusEngine.EVirusEngineResult.error
          currentResultMsg = e.message
        }
        throw e
      }
      finally {
        if (sTrace.isEnabled) sTrace.publishDebug("[%s - END] Check antivirus on file %s...", Thread.currentThread().id, this.currentCheckedFile)
      }
    }
    // Reached only for a null path or a clean scan, since every other outcome throws.
    return true
  }

  override fun check(stream: java.io.InputStream?): Boolean {
    if (stream == null) return true
    this.waitUntilAvailable()

    try {
      // The increment sits inside try and the matching decrement in finally under the same
      // condition, so each counted call is released exactly once, even when it fails.
      if (maximumParallelCalls != null) parallelCallsCtn.incrementAndGet()

      java.net.Socket().use { socket ->
        socket.connect(java.net.InetSocketAddress(host, port), CONNECTION_TIMEOUT)
        // Each blocking read of the reply may wait up to 60 s before failing with a timeout.
        socket.soTimeout = READ_TIMEOUT
        BufferedOutputStream(socket.getOutputStream()).use { outStream ->
          // begin new session by sending the zINSTREAM command
          outStream.write("zINSTREAM\u0000".toByteArray(StandardCharsets.UTF_8))
          outStream.flush()
          val buffer = ByteArray(CHUNK_SIZE)
          socket.getInputStream().use { inStream ->
            // spread the input by chunks of CHUNK_SIZE bytes through the socket
            var read = stream.read(buffer)
            while (read >= 0) {
              // writes the number of bytes to scan for the next chunk as an unsigned int in network byte order
              val chunkSize = ByteBuffer.allocate(4).putInt(read).array()
              outStream.write(chunkSize)
              outStream.write(buffer, 0, read)
              // If clamd has already replied before the stream ends, that early reply is treated
              // as an error; available() only sees bytes that have already arrived.
              if (inStream.available() > 0) {
                this.currentResultMsg = StreamUtils.buildString(InputStreamReader(inStream, StandardCharsets.UTF_8))
                throw LogMgr.newException("Error in check antivirus on stream : \n%s", this.currentResultMsg)
              }
              read = stream.read(buffer)
            }
            // sending 0 length will terminate scan
            outStream.write(byteArrayOf(0, 0, 0, 0))
            outStream.flush()

            // Now read the culprit if detected
            this.currentResultMsg = StreamUtils.buildString(InputStreamReader(inStream, StandardCharsets.UTF_8))
            // OK is tested before FOUND. The optional trailing character in both patterns lets a
            // reply ending in a terminator or newline still match.
            if (PATTERN_NOVIRUS.matcher(this.currentResultMsg).find()) {
              this.currentResult = IAntivirusEngine.EVirusEngineResult.clean
              return true
            }
            else if (PATTERN_VIRUS_FOUND.matcher(this.currentResultMsg).find()) {
              // Virus actions run and the activity is logged before the exception, so callers
              // learn of an infection by exception, never by a false return.
              this.runOnVirusActions()
              this.currentResult = IAntivirusEngine.EVirusEngineResult.infected
              universe.logActivity(SvcAntivirusBase.ACTLOGTYPE_svcAntivirus, this)
              throw AntivirusCheckException(this.currentResultMsg)
            }
            else {
              // Any reply that matches neither pattern counts as an engine error.
              this.currentResult = IAntivirusEngine.EVirusEngineResult.error
              throw LogMgr.newException("Error in check antivirus on stream : \n%s", this.currentResultMsg)
            }
          }
        }
      }
    }
    catch (e: Exception) {
      if (this.currentResult == null) {
        this.currentResult = IAntivirusEngine.EVirusEngineResult.error
        this.currentResultMsg = e.message
      }
      throw e
    }
    finally {
      if (maximumParallelCalls != null) parallelCallsCtn.decrementAndGet()
      if (sTrace.isEnabled) sTrace.publishDebug("[%s - END] Check antivirus on stream...", Thread.currentThread().id)
    }
  }
}
