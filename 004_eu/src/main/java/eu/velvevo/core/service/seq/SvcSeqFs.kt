package eu.velvevo.core.service.seq

import eu.velvevo.commons.log.ILogMsg
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.security.IPermission
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.SvcBase
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Naiv internal implementation of sequence manager.
 * - principle
 *   the peek value is stored on fs. The next values are incremented after initialization with [offsetBySeries] greater than correct value.
 *   The new peek value is first written to a temporary file and then copied over the serialized file.
 */
class SvcSeqFs(

   /**
    * Absolute path to the text file that store the nexts start values for each sequence.
    * Example: "/var/scenari/seqCounters.txt"
    */
  private val serializePath: Path,


   /**
    * Start value for each new sequence
    */
  private val startValue: Long = 0,

  /**
   * Saut de valeurs pour écrire sur le disque.
   * Cette valeur détermine le saut à chaque réécriture sur le disque.
   */
  private val offsetBySeries: Long = 10L


) : SvcBase(), ICounterMgr {

  /**
   * Absolute path to the temporary file.
   * Used to write the new peek value before copying it over [serializePath].
   * Example: "/var/scenari/seqCounters.txt.tmp"
   */
  val serializePathTmp: Path = serializePath.parent.resolve("${serializePath.fileName}.tmp")

  var writePerm: IPermission = SvcSeqFs_Perms.write_counter

  var currentValue: Long? = null

  var peekValue: Long? = null
    /**
     * Setting a non-null value persists it first, so field keeps its old value if writing fails.
     */
    @Synchronized set(value) {
      if(value != null) {
        try {
          Files.createDirectories(serializePathTmp.parent)
          Files.createDirectories(serializePath.parent)
          Files.writeString(serializePathTmp, value.toString())
          Files.copy(serializePathTmp, serializePath, StandardCopyOption.REPLACE_EXISTING)
        } finally {
          // Runs even when the write or copy fails, so a partial temporary file is not left
          // behind.
          Files.delete(serializePathTmp)
        }
      }
      field = value
    }

  @Synchronized
  override fun nextValue(): Long {
    // With no restored value the sequence begins at startValue, otherwise continues one past the
    // last value.
    // A file that startSvc could not read is read again here: a failure throws instead of
    // restarting at startValue.
    val newValue = currentValue?.let{it+1}?: if(Files.isRegularFile(serializePath)) Files.readString(serializePath).toLong() + 1 else startValue
    //
    if(peekValue!=null ) {
      // The file is rewritten only when the counter passes the peek, e.g. offset 10 from 0 writes
      // 10, then 21 at value 11.
      if(newValue > peekValue!!) {
        peekValue = newValue + offsetBySeries
      }
    } else {
      // First call after start writes a peek, e.g. restored value 21 gives new value 22 and peek
      // 32.
      peekValue = newValue + offsetBySeries
    }
    //
    currentValue = newValue
    return currentValue!!
  }

  override fun peekValue() : Long { return peekValue?:0L }


  override fun startSvc(pNextSteps: MutableList<IService.ISvcCycleChainedStep>) {
    // An offset below 1 would make the stored peek not exceed the value just returned.
    if(offsetBySeries < 1L) throw IllegalArgumentException("offsetBySeries must be >= 1")
    try {
      if(Files.isRegularFile(serializePath)) {
        // The file holds a peek, so after restart values resume above it and may skip some
        // numbers.
        currentValue = Files.readString(serializePath).toLong()
      }
    } catch (e: Exception) {
      // A read failure is logged and stops the start, so already issued values are not reused.
      LogMgr.publishException(e, "Read ctn failed: $serializePath", ILogMsg.LogType.Error)
      throw e
    }
  }

  override fun newDialog(): SvcSeqFsDialog {
    return SvcSeqFsDialog(this)
  }


}
