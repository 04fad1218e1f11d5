package eu.velvevo.core.service.antivirusEngine

import java.io.InputStream
import java.nio.file.Path

/**
 * An antivirus scans files and IO streams.
 *
 * If a virus is found, an [AntivirusCheckException] is thrown with details.
 */
interface IAntivirusEngine {
  companion object {
    /**
     * Default service code, used by the loader when the root element has no "code" attribute.
     */
    const val SVCCODE_antivirus = "antivirusCtrl"
  }

  /**
   * Scan a file to find if it contains viruses.
   *
   * @param path - The file to scan
   * @return true if there is no error.
   */
  @Throws(AntivirusCheckException::class)
  fun check(path: Path?): Boolean

  /**
   * Scan an IO stream to find if it contains viruses.
   *
   * @param stream - The stream to scan
   * @return true if there is no error.
   */
  @Throws(AntivirusCheckException::class)
  fun check(stream: InputStream?): Boolean

  /**
   * Status of the scan result.
   */
  enum class EVirusEngineResult {
    /**
     * The scan is finished. The scanned item is infected.
     */
    infected,

    /**
     * The scan is finished. The scanned item is clean.
     */
    clean,

    /**
     * There was an error during the scan.
     */
    error
  }
}
