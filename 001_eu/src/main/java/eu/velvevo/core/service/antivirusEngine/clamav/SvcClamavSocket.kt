/*
 * Scans files and streams by sending them to a clamd daemon over TCP with its INSTREAM command.
 * The path overload checks that the file is readable, records its absolute name and passes an
 * input stream to the stream overload. The stream overload waits for a free slot and sends the
 * data in length-prefixed chunks. It then reads the reply and sets currentResult and
 * currentResultMsg. A clean reply returns true. An infected reply runs the on-virus actions, logs
 * activity and throws AntivirusCheckException. Any other reply or failure throws after marking the
 * result as error.
 */
package eu.velvevo.core.service.antivirusEngine.clamav

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.log.TraceMgr
import eu.velvevo.commons.log.TracePoint
import eu.velvevo.commons.stream.StreamUtils
import eu.velvevo.commons.stream.bytes.BlobFile
import eu.velvevo.commons.stream.bytes.BufferedOutputStream
import eu.velvevo.core.service.antivirusEngine.AntivirusCheckException
import eu.velvevo.core.service.antivirusEngine.IAntivirusEngine
import eu.velvevo.core.service.antivirusEngine.IAntivirusEngine.EVirusEngineResult
import eu.velvevo.core.service.antivirusEngine.SvcAntivirusBase
import eu.velvevo.core.service.antivirusEngine.local.SvcAntivirusLocal
import java.io.InputStream
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.regex.Pattern

class SvcClamavSocket(val host: String, val port: Int) : SvcAntivirusBase(), IAntivirusEngine {

  override fun check(path: Path?): Boolean {
    if (path == null) {
      // A null path counts as nothing to scan, so the check passes.
      return true
    }
    try {
      if (!Files.isReadable(path)) {
        throw LogMgr.newException("Check file is not readable (%s)", path)
      }
      // Compute checked file
      currentCheckedFile = path.toAbsolutePath().toString()
      if (sTrace.isEnabled) {
        sTrace.publishDebug("[%s - START] Check antivirus on file %s...", Thread.currentThread().id, currentCheckedFile)
      }
      val vBlobFile = BlobFile(path.toFile())
      // The stream overload either returns true or throws, so its return value is not needed here.
      // The use block closes the file stream after the scan.
      vBlobFile.getInputStream(true).use { `is` -> check(`is`) }
      // At this point, the scan has been successful.
      return true
    } catch (e: Exception) {
      // Error is recorded only when no result has been set yet, so an infected verdict and its
      // message from the stream scan are kept.
      if (currentResult == null) {
        currentResult = EVirusEngineResult.error
        currentResultMsg = e.message
      }
      throw e
    } finally {
      if (SvcAntivirusLocal.sTrace.isEnabled()) {
        SvcAntivirusLocal.sTrace.publishDebug("[%s - END] Check antivirus on file %s...", Thread.currentThread().getId(), currentCheckedFile)
      }
    }
  }

  override fun check(stream: InputStream?): Boolean {
    if (stream == null) {
      return true
    }
    waitUntilAvailable()
    try {
      // The counter is touched only when a limit is set. The finally block uses the same test, so
      // increments and decrements stay paired.
      if (maximumParallelCalls != null) {
        parallelCallsCtn.incrementAndGet()
      }
      Socket().use { socket ->
        socket.connect(InetSocketAddress(host, port), CONNECTION_TIMEOUT)
        socket.soTimeout = READ_TIMEOUT // read timeout on the answer of clamd
        BufferedOutputStream(socket.getOutputStream()).use { outStream ->
          // Command for clamd INSTREAM
          outStream.write("zINSTREAM\u0000".toByteArray(StandardCharsets.UTF_8))
          outStream.flush()
          var len: Int
          val buffer = ByteArray(CHUNK_SIZE)
          socket.getInputStream().use { inStream ->
            while (stream.read(buffer).also { len = it } >= 0) {
              // Each chunk is preceded by its length as a 4-byte big-endian integer, which is
              // ByteBuffer's default order. A full 2048-byte read sends 00 00 08 00 and then the
              // data.
              val chunkSize = ByteBuffer.allocate(4).putInt(len).array()
              outStream.write(chunkSize)
              outStream.write(buffer, 0, len)
              // clamd normally replies only after the final chunk. Bytes already waiting mean it
              // answered early, and that answer is read and raised as an error.
              if (inStream.available() > 0) {
                // In this case, we maybe have error
                currentResultMsg = StreamUtils.buildString(InputStreamReader(inStream, StandardCharsets.UTF_8))
                throw LogMgr.newException("Error in check antivirus on stream : \n%s", currentResultMsg)
              }
            }
            // When the stream is complete, send an empty chunk
            outStream.write(byteArrayOf(0, 0, 0, 0))
            outStream.flush()
            /*
             * The clamd instance will scan all the data received and close the connection.
             * So the stream has to be closed for reading to detect the end of transmission and scan the final chunk of data.
             */
            currentResultMsg = StreamUtils.buildString(InputStreamReader(inStream, StandardCharsets.UTF_8))
            // Each pattern looks for the word OK or FOUND at the end of the reply, allowing one
            // trailing character such as the NUL terminator. For example, "stream: OK" matches the
            // first pattern and "stream: X FOUND" matches the second.
            if (PATTERN_NOVIRUS.matcher(currentResultMsg!!).find()) {
              // Result is "stream: OK" => no virus
              currentResult = EVirusEngineResult.clean
              return true
            } else if (PATTERN_VIRUS_FOUND.matcher(currentResultMsg!!).find()) {
              // Result is "stream: ID FOUND" => virus found
              runOnVirusActions()
              currentResult = EVirusEngineResult.infected
              // The service itself is logged, and its fields tagged with ActLogField hold the
              // file, result and message at this point.
              this.getUniverse().logActivity(SvcAntivirusBase.ACTLOGTYPE_svcAntivirus, this)
              throw AntivirusCheckException(currentResultMsg)
            } else {
              currentResult = EVirusEngineResult.error
              throw LogMgr.newException("Error in check antivirus on stream : \n%s", currentResultMsg)
            }
          }
        }
      }
    } catch (e: Exception) {
      // Error is set only when no result was set earlier. The infected and error branches above
      // set it before they throw.
      if (currentResult == null) {
        currentResult = EVirusEngineResult.error
        currentResultMsg = e.message
      }
      throw e
    } finally {
      // This runs on every exit after the increment, including a failed connect, so the slot taken
      // in try is always released.
      if (maximumParallelCalls != null) {
        parallelCallsCtn.decrementAndGet()
      }
      if (sTrace.isEnabled()) {
        sTrace.publishDebug("[%s - END] Check antivirus on stream...", Thread.currentThread().getId())
      }
    }
  }

  companion object {
    /**
     * CHUNK_SIZE is the number of bytes per INSTREAM chunk. The timeouts are in milliseconds: 0.5
     * s to connect and 60 s to wait for the reply.
     */
    const val CHUNK_SIZE = 2048
    const val READ_TIMEOUT = 60_000
    const val CONNECTION_TIMEOUT = 500
    val sTrace: TracePoint = TraceMgr.register(SvcClamavSocket::class.java.name)

    val PATTERN_NOVIRUS: Pattern = Pattern.compile("\\bOK.?$")

    val PATTERN_VIRUS_FOUND: Pattern = Pattern.compile("\\bFOUND.?$")
  }
}
