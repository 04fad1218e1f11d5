/*
 * Acts as a strongbox service that forwards to the strongbox service of another universe, mapping
 * local box codes to parent codes by prepending boxCodePrefix, except for codes in boxCodeShared,
 * which pass unchanged. Reads fall back to initEntries when the parent has no such box, and reads
 * with forExtern set are filtered by dataVisibility. Writes reach only owned boxes, meaning
 * prefixed and not shared, through editParent. initAndLinkSvcs must run before any other call,
 * because parentStrongbox is lateinit. It also subscribes a listener that turns parent change
 * events back into local box codes for this proxy's own listeners.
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
   * Consulted only when forExtern is true; internal reads ignore it.
   */
  override var dataVisibility: ISvcStrongbox.EStrongboxVisibility = ISvcStrongbox.EStrongboxVisibility.owned

  /**
   * When set, the parent is looked up among sibling universes by this code; otherwise the parent
   * universe is used.
   */
  var mainUniverse: String? = null

  var mainSvcCode: String = "strongbox"

  /**
   * When null, codes reach the parent unchanged, but ownedParentBoxCode returns null for every
   * code, so every edit throws.
   */
  var boxCodePrefix: String? = null

  /**
   * These codes are never prefixed, so with a prefix they stay readable but can't be edited.
   */
  val boxCodeShared: HashSet<String> = hashSetOf("system")

  /**
   * Keyed by box code, then entry code. A box here is used whole, only when the parent returns
   * null for that box, never merged per entry.
   */
  var initEntries: HashMap<String, HashMap<String, Map<String, @JvmSuppressWildcards Any>>>? = null

  var initScUsers: MutableList<InitScUser>? = null

  protected lateinit var parentStrongbox: ISvcStrongbox

  override val listeners = SecuredBag<StrongboxListener>()

  override fun isOpened(): Boolean {
    return parentStrongbox.isOpened()
  }

  override fun getDataEntry(boxCd: String, entryCd: String, forExtern: Boolean): Map<String, Any>? {
    val dataBox = getDataBox(boxCd, forExtern)
    return dataBox?.get(entryCd)
  }
  override fun getDataBox(boxCd: String, forExtern: Boolean): Map<String, Map<String, Any>>? {
    if(forExtern) {
      return when (dataVisibility) {
        ISvcStrongbox.EStrongboxVisibility.none -> null
        ISvcStrongbox.EStrongboxVisibility.owned -> {
          // A null owned code, from a missing prefix or a shared box, yields null without even
          // checking initEntries.
          ownedParentBoxCode(boxCd)?.let {
            parentStrongbox.getDataBox(it, true) ?: initEntries?.get(boxCd)
          }
        }
        ISvcStrongbox.EStrongboxVisibility.all -> {
          parentStrongbox.getDataBox(parentBoxCode(boxCd), forExtern) ?: initEntries?.get(boxCd)
        }
      }
    } else {
      return parentStrongbox.getDataBox(parentBoxCode(boxCd), false) ?: initEntries?.get(boxCd)
    }
  }

  override fun listDataBoxes(forExtern: Boolean): Map<String, Map<String, Map<String, Any>>> {
    if(forExtern) {
      when (dataVisibility) {
        ISvcStrongbox.EStrongboxVisibility.none -> return emptyMap()
        // With prefix "app.", parent box "app.keys" is listed as "keys". Shared boxes are left out
        // here, unlike in the internal listing. Without a prefix, only initEntries are listed.
        ISvcStrongbox.EStrongboxVisibility.owned -> return boxCodePrefix?.let { prefix ->
          val result = java.util.HashMap<String, Map<String, Map<String, Any>>>()
          parentStrongbox.listDataBoxes(true).forEach { (k, v) ->
            if(k.startsWith(prefix)) result.put(k.substring(prefix.length), v)
          }
          // putIfAbsent lets a parent box win over an init box with the same local code.
          initEntries?.let { entries -> entries.forEach { result.putIfAbsent(it.key, it.value) } }
          result
        } ?: (initEntries ?: emptyMap())
        // Full visibility: same listing as for internal access.
        ISvcStrongbox.EStrongboxVisibility.all -> {}
      }
    }
    // With nothing to remap or add, the parent's map is returned as is.
    if(boxCodePrefix == null && initEntries == null) return parentStrongbox.listDataBoxes(forExtern)
    val result = HashMap<String, Map<String, Map<String, Any>>>()
    // With no prefix, parent boxes are listed under their own codes and initEntries only fill in
    // missing boxes.
    boxCodePrefix?.let { prefix ->
      parentStrongbox.listDataBoxes(forExtern).forEach { (key, value) ->
        if(boxCodeShared.contains(key)) result.put(key, value)
        else if(key.startsWith(prefix)) result.put(key.substring(prefix.length), value)
      }
    } ?: result.putAll(parentStrongbox.listDataBoxes(forExtern))
    initEntries?.let { entries -> entries.forEach { result.putIfAbsent(it.key, it.value) } }
    return result

  }

  override fun setEntry(boxCd: String, entryCd: String, entry: Map<String, Any>?) {
    editParent(boxCd) { strongbox, parentBoxCode -> strongbox.setEntry(parentBoxCode, entryCd, entry)}
  }

  override fun updateEntry(boxCd: String, entryCd: String, cb: (MutableMap<String, Any>) -> Unit) {
    editParent(boxCd) { strongbox, parentBoxCode -> strongbox.updateEntry(parentBoxCode, entryCd, cb)}
  }

  override fun setEntries(boxCd: String, entries: Map<String, Map<String, Any>?>) {
    editParent(boxCd) { strongbox, parentBoxCode -> strongbox.setEntries(parentBoxCode, entries)}
  }

  override fun deleteBox(boxCd: String) {
    editParent(boxCd) { strongbox, parentBoxCode -> strongbox.deleteBox(parentBoxCode)}
  }

  override fun initAndLinkSvcs() {
    val u = mainUniverse?.let { universe.siblingUniverses[it] ?: throw Exception("No sibling universe '$it' found") } ?: universe.parentUniverse ?: throw Exception("No parent universe found")
    val s = u.getService(mainSvcCode) as? ISvcStrongbox ?: throw Exception("No strongbox svc '${mainSvcCode}' found in universe '${u.universeCode}'")
    parentStrongbox = s
    parentStrongbox.listeners.add { boxCode, entryCode ->
      val prefix = boxCodePrefix
      // A null box code is forwarded as null for both arguments, dropping the entry code.
      if(boxCode == null) dispatchChange(null, null)
      else if(prefix != null && !boxCodeShared.contains(boxCode)) {
        // Parent events for boxes outside the prefix are dropped.
        if (boxCode.startsWith(prefix)) dispatchChange(boxCode.substring(prefix.length), entryCode)
      } else {
        dispatchChange(boxCode, entryCode)
      }
    }
  }

  override fun startSvc(pNextSteps: MutableList<IService.ISvcCycleChainedStep>) {
    // Runs only if users were queued through addInitScUsers or the field was set.
    initScUsers?.let { initScUsers(it) }
  }

  override fun newDialog(): ISvcDialog? = null

  fun initEntry(boxCd: String, entryCd: String, value: Map<String, Any>) {
    // Creates the map lazily. putIfAbsent keeps the first value given for an entry.
    initEntries.let { it ?: HashMap<String, HashMap<String, Map<String, Any>>>().also { new -> initEntries = new } }.computeIfAbsent(boxCd, { HashMap() }).putIfAbsent(entryCd, value)
  }

  fun addInitScUsers(initUser: InitScUser) {
    initScUsers.let { it ?: ArrayList<InitScUser>().also { new -> initScUsers = new } }.add(initUser)
  }

  /**
   * With prefix "app.", "keys" becomes "app.keys" and "system" stays "system".
   */
  protected fun parentBoxCode(boxCd: String): String = boxCodePrefix?.let { if(!boxCodeShared.contains(boxCd)) "$it$boxCd" else boxCd } ?: boxCd

  protected fun ownedParentBoxCode(boxCd: String): String? = boxCodePrefix?.let { if(!boxCodeShared.contains(boxCd)) "$it$boxCd" else null }

  protected fun editParent(boxCd: String, edit: (ISvcStrongbox.IStrongboxEdit, String) -> Unit) {
    // Editability is checked first, so a read-only parent throws this message even for a box that
    // isn't owned.
    val editable = parentStrongbox as? ISvcStrongbox.IStrongboxEdit ?: throw ScException("Parent strongbox is not editable")
    ownedParentBoxCode(boxCd)?.let { parentBoxCode ->
      edit(editable, parentBoxCode)
    } ?: throw ScException("Box '$boxCd' is not editable")
  }

  protected fun dispatchChange(boxCode: String?, entryCode: String?) {
    // Iterates a frozen snapshot. An exception in one listener is logged, and the remaining
    // listeners still run.
    for (listener in listeners.asFrozenList()) {
      try {
        listener.onChange(boxCode, entryCode)
      } catch (e: Exception) { LogMgr.publishException(e)}
    }
  }

  /**
   * Each box code is remapped first, so one unowned box throws before the parent receives any
   * user. A non-editable parent fails on the !! cast with a NullPointerException.
   */
  override fun initScUsers(list: List<InitScUser>) {
    (parentStrongbox as? ISvcStrongbox.IStrongboxEdit)!!.initScUsers(
      list.map { initUser ->
        InitScUser(initUser.account, initUser.initPass, initUser.renewUrl, ownedParentBoxCode(initUser.boxCd) ?: throw ScException("InitScUser '${initUser.account}' not allowed: boxCode '${initUser.boxCd}' not owned by this strongbox."), initUser.entryCd)
      }
    )
  }

}
