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
 * Counter that saves only a high-water mark to disk, every offsetBySeries values, instead of after
 * each value.
 */
class SvcSeqFs(val serializePath: Path, val startValue: Long = 0, val offsetBySeries: Long = 10): SvcBase(), ICounterMgr {

    val serializePathTmp = serializePath.parent.resolve(serializePath.fileName.toString() + ".tmp")

    var writePerm: IPermission = SvcSeqFs_Perms.write_counter
    var currentValue: Long? = null
    var peekValue: Long? = null
        /**
         * Writes to the tmp file and then copies it over the target. On a write failure the field
         * keeps its old value and the exception propagates.
         */
        @Synchronized set(pPeekValue) {
            if(pPeekValue != null) {
                try {
                    Files.createDirectories(serializePathTmp.parent)
                    Files.createDirectories(serializePath.parent)
                    Files.writeString(serializePathTmp, pPeekValue.toString())
                    Files.copy(serializePathTmp, serializePath, StandardCopyOption.REPLACE_EXISTING)
                } finally {
                    Files.delete(serializePathTmp)
                }
            }
            field = pPeekValue
        }

    @Synchronized override fun nextValue(): Long {
        // After a restart currentValue is read from the file, which holds the saved mark, so
        // numbering resumes above every value handed out before.
        // A file that startSvc could not read is read again here: a failure throws instead of
        // restarting at startValue (the universe keeps serving a service whose start failed).
        val newValue = currentValue?.plus(1)?: if(Files.isRegularFile(serializePath)) Files.readString(serializePath).toLong() + 1 else startValue
        peekValue?.let {
            if(newValue > it) {
                // With startValue 0 and offset 10, value 0 saves 10, and the file is next
                // rewritten only at value 11, which saves 21.
                peekValue = newValue + offsetBySeries
            }
        } ?: run {
            peekValue = newValue + offsetBySeries
        }
        this.currentValue = newValue
        return newValue
    }

    override fun peekValue(): Long {
        // Reports 0 until the first nextValue has set a mark.
        return peekValue?: 0L
    }

    override fun startSvc(pNextSteps: MutableList<IService.ISvcCycleChainedStep>) {
        // A smaller offset would save a mark not above the value just returned.
        if(offsetBySeries < 1) throw IllegalArgumentException("offsetBySeries must be >= 1")
        try {
            if(Files.isRegularFile(serializePath)) {
                currentValue = Files.readString(serializePath).toLong()
            }
        } catch (e: Exception) {
            // A missing file starts the counter at startValue; an unreadable file is logged and
            // the service does not start.
            LogMgr.publishException(e, "Read ctn failed: $serializePath", ILogMsg.LogType.Error)
            throw e
        }
    }

    override fun newDialog(): SvcSeqFsDialog {
        return SvcSeqFsDialog(this)
    }
}
