/*
 * Serves strongbox data by delegating to a strongbox service in a sibling or parent universe. Each
 * box code of this proxy maps to the parent code boxCodePrefix+boxCd, unless the box is listed in
 * boxCodeShared. Reads by external callers are filtered by dataVisibility, and boxes the parent
 * lacks fall back to entries registered through initEntry. Writes go through editParent, which
 * accepts only prefixed boxes. initAndLinkSvcs must run before any other call, since it sets the
 * lateinit parentStrongbox and relays parent changes to this proxy's listeners with the prefix
 * removed.
 */
package eu.velvevo.core.service.strongbox

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.util.collections.SecuredBag
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.SvcBase
import eu.velvevo.core.universe.IUniverse

open class SvcStrongboxProxy : SvcBase(), ISvcStrongbox.IStrongboxEdit {

  /**
   * The default owned value lets external callers see only boxes that this proxy maps under its
   * prefix.
   */
  override var dataVisibility: ISvcStrongbox.EStrongboxVisibility = ISvcStrongbox.EStrongboxVisibility.owned

  /**
   * When set, names the sibling universe that holds the parent strongbox; when null, the parent
   * universe is used.
   */
  var mainUniverse: String? = null

  var mainSvcCode: String = "strongbox"

  var boxCodePrefix: String? = null

  /**
   * Boxes named here are passed to the parent without the prefix and cannot be edited here,
   * because ownedParentBoxCode returns null for them.
   */
  val boxCodeShared = HashSet<String>().apply { add("system") }

  /**
   * Fallback data keyed by box code, then entry code, used only when the parent has no box for the
   * code; it is never written to the parent.
   */
  var initEntries: HashMap<String, HashMap<String, Map<String, Any>>>? = null

  var initScUsers: MutableList<InitScUser>? = null

  protected lateinit var parentStrongbox: ISvcStrongbox

  override val listeners = SecuredBag<StrongboxListener>()

  override val isOpened get() = parentStrongbox.isOpened

  override fun getDataEntry(boxCd: String, entryCd: String, forExtern: Boolean): Map<String, Any>? {
    return getDataBox(boxCd, forExtern)?.get(entryCd)
  }

  override fun getDataBox(boxCd: String, forExtern: Boolean): Map<String, Map<String, Any>>? {
    // With owned visibility and no prefix, ownedParentBoxCode returns null, so external reads get
    // null even if initEntries holds the box.
    if(forExtern) when(dataVisibility) {
      ISvcStrongbox.EStrongboxVisibility.none -> return null
      // With prefix "a." and box "keys", the parent box "a.keys" is read, else
      // initEntries["keys"].
      ISvcStrongbox.EStrongboxVisibility.owned -> return this.ownedParentBoxCode(boxCd)?.let { parentStrongbox.getDataBox(it, true) ?: initEntries?.get(boxCd) }
      ISvcStrongbox.EStrongboxVisibility.all -> { }
    }
    return parentStrongbox.getDataBox(this.parentBoxCode(boxCd), forExtern) ?: initEntries?.get(boxCd)
  }

  override fun listDataBoxes(forExtern: Boolean): Map<String, Map<String, Map<String, Any>>> {
    if(forExtern) when(dataVisibility) {
      ISvcStrongbox.EStrongboxVisibility.none -> return emptyMap()
      // Keeps only parent boxes starting with the prefix, renamed with the prefix stripped; with
      // no prefix, external callers get just initEntries.
      ISvcStrongbox.EStrongboxVisibility.owned -> return boxCodePrefix?.let { boxCodePrefix ->
        HashMap<String, Map<String, Map<String, Any>>>().apply {
          parentStrongbox.listDataBoxes(true).forEach { (k, v) -> if(k.startsWith(boxCodePrefix)) put(k.substring(boxCodePrefix.length), v) }
          initEntries?.forEach { (k, v) -> putIfAbsent(k, v) }
        }
      } ?: initEntries ?: emptyMap()
      ISvcStrongbox.EStrongboxVisibility.all -> { }
    }
    // When nothing is renamed or added, the parent listing is returned as it is.
    if(boxCodePrefix == null && initEntries == null) return parentStrongbox.listDataBoxes(forExtern)
    return HashMap<String, Map<String, Map<String, Any>>>().apply {
      boxCodePrefix?.let { boxCodePrefix ->
        parentStrongbox.listDataBoxes(forExtern).forEach { (k, v) ->
          when {
            // Shared codes are checked first, so a shared code that also starts with the prefix
            // keeps its full name.
            boxCodeShared.contains(k) -> put(k, v)
            k.startsWith(boxCodePrefix) -> put(k.substring(boxCodePrefix.length), v)
          }
        }
      } ?: putAll(parentStrongbox.listDataBoxes(forExtern))
      // putIfAbsent lets parent data win over an init entry with the same box code.
      initEntries?.forEach { (k, v) -> putIfAbsent(k, v) }
    }
  }

  override fun setEntry(boxCd: String, entryCd: String, entry: Map<String, *>?) {
    this.editParent(boxCd) { strongbox, parentBoxCode -> strongbox.setEntry(parentBoxCode, entryCd, entry) }
  }

  override fun updateEntry(boxCd: String, entryCd: String, cb: (Map<String, Any>) -> Unit) {
    this.editParent(boxCd) { strongbox, parentBoxCode -> strongbox.updateEntry(parentBoxCode, entryCd, cb) }
  }

  override fun setEntries(boxCd: String, entries: Map<String, Map<String, *>>) {
    this.editParent(boxCd) { strongbox, parentBoxCode -> strongbox.setEntries(parentBoxCode, entries) }
  }

  override fun deleteBox(boxCd: String) {
    this.editParent(boxCd) { strongbox, parentBoxCode -> strongbox.deleteBox(parentBoxCode) }
  }

  override fun initAndLinkSvcs() {
    // A missing universe or service throws here, and parentStrongbox stays unset.
    val u: IUniverse = mainUniverse?.let { universe.siblingUniverses[it] ?: throw Exception("No sibling universe '$it' found") } ?: universe.parentUniverse ?: throw Exception("No parent universe found")
    parentStrongbox = u.getService(mainSvcCode) as? ISvcStrongbox ?: throw Exception("No strongbox svc '$mainSvcCode' found in universe '${u.universeCode}'")
    parentStrongbox.listeners.add { boxCode, entryCode ->
      val boxCodePrefix = boxCodePrefix
      when {
        boxCode == null -> this.dispatchChange(null, null)
        // Without a prefix every event passes unchanged; events for boxes that are neither shared
        // nor prefixed are dropped.
        boxCodePrefix == null || boxCodeShared.contains(boxCode) -> this.dispatchChange(boxCode, entryCode)
        boxCode.startsWith(boxCodePrefix) -> this.dispatchChange(boxCode.substring(boxCodePrefix.length), entryCode)
      }
    }
  }

  override fun startSvc(pNextSteps: MutableList<IService.ISvcCycleChainedStep>) {
    // Each user's box must be owned, or initScUsers throws.
    initScUsers?.let { this.initScUsers(it) }
  }

  override fun newDialog(): ISvcDialog? = null

  /**
   * Later calls for the same box and entry keep the first value.
   */
  fun initEntry(boxCd: String, entryCd: String, value: Map<String, Any>) {
    (initEntries ?: HashMap<String, HashMap<String, Map<String, Any>>>().also { initEntries = it })
      .computeIfAbsent(boxCd) { HashMap() }.putIfAbsent(entryCd, value)
  }

  fun addInitScUsers(initUser: InitScUser) {
    (initScUsers ?: ArrayList<InitScUser>().also { initScUsers = it }).add(initUser)
  }

  /**
   * With prefix "a.", box "x" becomes "a.x", while the shared "system" stays "system".
   */
  protected fun parentBoxCode(boxCd: String): String =
    if(this.boxCodePrefix != null && !boxCodeShared.contains(boxCd)) boxCodePrefix+boxCd else boxCd

  /**
   * Same mapping as parentBoxCode, but returns null for shared boxes or when no prefix is set,
   * marking the box as not owned.
   */
  protected fun ownedParentBoxCode(boxCd: String): String? =
    if(this.boxCodePrefix != null && !boxCodeShared.contains(boxCd)) boxCodePrefix+boxCd else null

  /** Call the [edit] with the editable parent strongbox and the box code if it is owned, or throws an exception.  */
  protected fun editParent(boxCd: String, edit: (ISvcStrongbox.IStrongboxEdit, String) -> Unit) {
    (parentStrongbox as? ISvcStrongbox.IStrongboxEdit)?.let { parent ->
      this.ownedParentBoxCode(boxCd)?.let {
        // The return skips the exception below, which is reached only for boxes that are not
        // owned.
        edit(parent, it)
        return
      }
      throw ScException("Box '$boxCd' is not editable")
    } ?: throw ScException("Parent strongbox is not editable")
  }

  protected fun dispatchChange(boxCode: String? /* null -> all */, entryCode: String? /* null -> all */) {
    listeners.asFrozenList().forEach {
      // An exception from one listener is logged and does not stop delivery to the others.
      try {
        it.onChange(boxCode, entryCode)
      } catch (e: Exception) {
        LogMgr.publishException(e)
      }
    }
  }

  override fun initScUsers(list: List<InitScUser>) {
    (parentStrongbox as? ISvcStrongbox.IStrongboxEdit)!!.initScUsers(
      list.map {
        val account = it.account
        val initPass = it.initPass
        val renewUrl = it.renewUrl
        // Every box code is mapped before the parent is called, so one unowned box rejects the
        // whole list and the parent receives none of it.
        val boxCd = this.ownedParentBoxCode(it.boxCd) ?: throw ScException("InitScUser '${it.account}' not allowed: boxCode '${it.boxCd}' not owned by this strongbox.")
        InitScUser(account, initPass, renewUrl, boxCd, it.entryCd)
      }
    )
  }

}
