package eu.velvevo.core.service.strongbox

import eu.velvevo.commons.util.collections.SecuredBag
import eu.velvevo.core.service.IService

import java.nio.charset.StandardCharsets
import java.util.Base64

/**
 * A strongbox: boxes of entries (an entry is a map of values, e.g. an account and its password),
 * kept encrypted with a master pass.
 */
interface ISvcStrongbox : IService {

  /** Data the dialogs of the service show (the `forExtern` reads). */
  enum class EStrongboxVisibility {
    /** None. */
    none,
    /** Only the boxes the strongbox owns (see SvcStrongboxProxy). */
    owned,
    /** All. */
    all
  }

  /**
   * Applies only to the reads made with forExtern true; reads from within the server see every
   * box.
   */
  var dataVisibility: EStrongboxVisibility

  /** Told of each change of the data (or of the opening) of the strongbox. */
  val listeners: SecuredBag<StrongboxListener>

  /** The data can be read (and written) only once the strongbox is opened. */
  fun isOpened(): Boolean

  /**
   * @param forExtern true for a read asked from outside the server (a dialog): it follows
   * [dataVisibility].
   * @return the entry, null if there is none (or it is not visible).
   */
  fun getDataEntry(boxCd: String, entryCd: String, forExtern: Boolean): Map<String, Any?>?

  /** The entries of a box by their code, null if there is none. */
  fun getDataBox(boxCd: String, forExtern: Boolean): Map<String, Map<String, Any>>?

  /** The boxes by their code. */
  fun listDataBoxes(forExtern: Boolean): Map<String, Map<String, Map<String, Any>>>

  /**
   * A strongbox whose master pass is managed here.
   */
  interface IStrongboxManage : ISvcStrongbox {

    /**
     * Where the master pass comes from: "dynamic" (set by a user, checked against its stored hash),
     * "stored" (a pass file), "default" (a pass in the configuration) or "fixed" (built in).
     */
    val masterPassModality: String

    /**
     * Opens the strongbox. pass null: with the stored, default or fixed pass (refused when a
     * dynamic pass is set).
     * @return false if the pass is wrong.
     */
    fun openWithMasterPass(pass: String?): Boolean

    // After this, isOpened() is false and no data can be read or written until openWithMasterPass
    // succeeds again.
    fun close()

    /** Changes the master pass (null: back to the stored, default or fixed pass); the boxes are encrypted again. */
    fun updateMasterPass(currentPass: String?, newPass: String?)

    /** Empties the strongbox and sets its master pass. */
    fun resetStrongBox(newPass: String?)
  }

  /**
   * A strongbox whose data can be changed.
   */
  interface IStrongboxEdit : ISvcStrongbox {

    /** Sets (null: removes) an entry. */
    fun setEntry(boxCd: String, entryCd: String, entry: Map<String, Any>?)

    /** Changes an entry in place; an entry left empty is removed. */
    fun updateEntry(boxCd: String, entryCd: String, cb: (MutableMap<String, Any>) -> Unit)

    /** Sets (null values: removes) several entries of a box. */
    fun setEntries(boxCd: String, entries: Map<String, Map<String, Any>?>)

    /**
     * Removes the box and all its entries.
     */
    fun deleteBox(boxCd: String)

    /** Gives random passwords to accounts of the platform (see [InitScUser]). */
    fun initScUsers(list: List<InitScUser>)
  }
}

/**
 * Told of a change: box and entry changed, null for all of them.
 */
fun interface StrongboxListener {
  /**
   * box null means every box changed (as on opening or reset); entry null means every entry of the
   * box changed.
   */
  fun onChange(box: String?, entry: String?)
}

/**
 * An account whose initial password is replaced by a random one once the strongbox is opened: the
 * new password is set through the self-management URL renewUrl (parameter userProps, with account,
 * currentPwd and password), then kept in the entry entryCd of the box boxCd ({account, password}).
 */
class InitScUser(val account: String, val initPass: String, val renewUrl: String, val boxCd: String, val entryCd: String) {
  /**
   * Shows the account and where its password is kept, never initPass, so the object can be logged.
   */
  override fun toString() = "$account ($boxCd/$entryCd)"
}

/** Master pass of a strongbox with no pass given (modality "fixed"). */
val fixedPass: ByteArray = "strongbox-fixed-master-pass-v1.0".toByteArray(StandardCharsets.UTF_8)

/** Valid box codes (a box is a file of the store). */
val boxCodeValid = Regex("[A-Za-z0-9_\\-]+")

/**
 * The Authorization header of an entry holding an account and its password (HTTP Basic), null if
 * it does not hold both.
 */
fun Map<String, *>.entryToAuthHeader(): String? {
  // A value that is absent or is not a String counts as missing, so the result is null. Example:
  // account "bob" and password "pw" give "Basic Ym9iOnB3", the Base64 of "bob:pw".
  val account = this["account"] as? String ?: return null
  val password = this["password"] as? String ?: return null
  // UTF-8 is used, so an account or password outside ASCII is encoded as UTF-8 bytes before
  // Base64.
  return "Basic " + Base64.getEncoder().encodeToString("$account:$password".toByteArray(StandardCharsets.UTF_8))
}

/** null for a null or empty string. */
internal fun String?.nullIfEmpty(): String? = if(isNullOrEmpty()) null else this
