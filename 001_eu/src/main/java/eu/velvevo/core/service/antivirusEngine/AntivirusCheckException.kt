package eu.velvevo.core.service.antivirusEngine

/**
 * Exception with details on the antivirus scan result.
 */
class AntivirusCheckException : Exception {
  /**
   * Instantiate an antivirus scan exception.
   *
   * @param msg the details on scan result.
   */
  constructor(msg: String?) : super(msg)

  /**
   * Instantiate an antivirus scan exception without details.
   */
  constructor() : super()
}
