/*
 * Keeps named boxes of entries, each stored as one AES-GCM encrypted JSON file under rootPath,
 * unlocked by a master pass derived from a string, a key file or a default. openWithMasterPass
 * must succeed before reads or writes. It checks an optional salted hash file, sets the key and
 * empties the box cache. Each edit copies a box's map, changes it, re-encrypts the whole file and
 * then notifies listeners. A single ReentrantLock guards the key, the cache, the shared cipher and
 * the IV buffer. After opening, pending startup users get a random password set through an async
 * HTTP call, retried via the executor service.
 */
package eu.velvevo.core.service.strongbox

import com.velvevo.s.fw.utils.HParamsQueryString

import eu.velvevo.commons.log.ILogMsg.LogType
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.pools.PoolDigests
import eu.velvevo.commons.syntax.json.JsonParser
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.syntax.json.JsonSerializer
import eu.velvevo.commons.util.coder.RandomUtils
import eu.velvevo.commons.util.collections.SecuredBag
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.core.service.IService.ISvcCycleChainedStep
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.SvcBase
import eu.velvevo.core.service.executor.ISvcExecutor
import eu.velvevo.core.service.httpclient.SvcHttpClient
import eu.velvevo.core.service.strongbox.ISvcStrongbox.EStrongboxVisibility

import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import kotlin.concurrent.withLock
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.text.Charsets

/**
 * Implementation of the strongbox service.
 *
 * Able to store :
 * - the real master password (->[masterPass])
 * - the master password computed from a pass, a pass file or a default (->[buildMasterPass])
 * - inits custom entries at box/entry init, and init some users accounts when master pass set (->[initScUsers])
 *
 */
open class SvcStrongbox : SvcBase(), ISvcStrongbox.IStrongboxManage, ISvcStrongbox.IStrongboxEdit {
  /**
   * With none, calls made with forExtern return null or an empty map; internal calls ignore this
   * setting.
   */
  override var dataVisibility = EStrongboxVisibility.all

  /**
   * File holding the raw master pass bytes, read by buildMasterPass when no pass string is given;
   * while set, masterPassModality reports "stored" unless a hash file exists.
   */
  var passPath: Path? = null
  /**
   * When true and the passPath file is missing or empty, buildMasterPass writes 32 fresh random
   * bytes there and uses them.
   */
  var autoGenInPath = false
  /**
   * If set, every null-pass build derives defaultP from it with PBKDF2, replacing any earlier
   * value.
   */
  var defaultPStr: String? = null
  /**
   * Last resolved fallback pass; masterPassModality compares it by identity with fixedPass to tell
   * "default" from "fixed".
   */
  var defaultP: ByteArray = fixedPass
  lateinit var rootPath: Path
  /**
   * Shared IV buffer overwritten by both nextIv and readBox, so it is only touched while holding
   * lock.
   */
  var iv: ByteBuffer = ByteBuffer.wrap(ByteArray(8))

  /**
   * Used by both PBKDF2 and digestPass, so changing it makes existing hash files and derived
   * passes stop matching.
   */
  var saltForP = "SALT_PLACEHOLDER".toByteArray(Charsets.UTF_8)

  /**
   * The setter also rebuilds secretKey: values of 16, 24 or 32 bytes become the AES key as they
   * are, other lengths are MD5-hashed to 16 bytes, and null clears the key. For example, a 32-byte
   * PBKDF2 result gives AES-256, while a 10-byte key file gives a 16-byte AES-128 key.
   */
  private var masterPass: ByteArray? = null
    private set(value) {
      field = value
      secretKey = value?.let {
        val pForKey = if(it.size == 16 || it.size == 24 || it.size == 32) it else {
          val md = PoolDigests.popMd("MD5")
          val r = md.digest(it)
          PoolDigests.freeMd(md)
          r
        }
        SecretKeySpec (pForKey, "AES")
      }
    }

  private var secretKey: SecretKey? = null
    private set

  override val listeners = SecuredBag<StrongboxListener>()


  /**
   * Returns true at once if the derived pass equals the current one. With a hash file, a non-null
   * pass whose salted digest matches is required. Without one, only a null pass is accepted, so
   * the key comes from the file or default. buildMasterPass runs before these checks, so a null
   * pass may already create the key file.
   */
  override fun openWithMasterPass(pass: String?): Boolean {
    lock.withLock {
      val mp = buildMasterPass(pass)

      if(mp.contentEquals(masterPass)) return true
      val hashFile = hashpassPath()

      if(hashFile.exists()) {
        if(pass == null) return false
        if(!digestPass(pass.toByteArray(Charsets.UTF_8)).contentEquals (hashFile.readBytes())) return false
      } else if(pass != null) return false

      masterPass = mp
      // Cached boxes hold data decrypted under the previous key, so they must be reread.
      boxes.clear()
    }
    // Null box and entry tell listeners that everything may have changed.
    dispatchChange(null, null)
    initScUsers?.also {
      // Runs with a one-second retry delay; users whose entry already exists are skipped, so
      // repeated opens do not renew them again.
      initScUsersInternal(it, 1)
    }

    return true
  }

  /**
   * Drops the key and the cache; checkOpened fails until the next successful open.
   */
  override fun close() {
    lock.withLock {
      masterPass = null
      boxes.clear()
    }
  }

  override fun isOpened() = masterPass != null

  /**
   * The hash file takes precedence, then the key file, then a default that is not the same array
   * as fixedPass.
   */
  override val masterPassModality: String get() {
    return if(hashpassPath().exists()) "dynamic"
           else if(passPath != null) "stored"
           else if(defaultP !== fixedPass) "default" else "fixed"
  }

  override fun getDataEntry(boxCd: String, entryCd: String, forExtern: Boolean): Map<String, Any?>? {
    if(forExtern && dataVisibility == EStrongboxVisibility.none) return null
    checkOpened()
    return getBox(boxCd)?.entryData(entryCd)
  }

  override fun getDataBox(boxCd: String, forExtern: Boolean): Map<String, Map<String, Any>>? {
    if(forExtern && dataVisibility == EStrongboxVisibility.none) return null
    checkOpened()
    return getBox(boxCd)?.boxData()
  }

  /**
   * Only directory entries whose names pass checkBoxCodeValid are read; a failing box is logged
   * and skipped. Init-entry boxes missing from the result are then added whole, without merging
   * into boxes already read.
   */
  override fun listDataBoxes(forExtern: Boolean): Map<String, Map<String, Map<String, Any>>> {
    if(forExtern && dataVisibility == EStrongboxVisibility.none) return emptyMap()
    checkOpened()
    val result = HashMap<String, Map<String, Map<String, Any>>>()
    Files.newDirectoryStream(rootPath, "*").use { ds ->  for(boxPath in ds) {
      val boxCd = boxPath.name
      if(checkBoxCodeValid(boxCd)) {
        try { getDataBox(boxCd, false)?.also { result[boxCd] = it } }
        catch(e: Exception) { LogMgr.publishException(e) }
      }
    }}
    initEntries?.forEach { (k, v) ->
      result.putIfAbsent(k, v)
    }
    return result
  }

  /**
   * The callback edits a copy of the entry, and an entry left empty is removed. Listeners run
   * after the lock is released, so they can call back into this service.
   */
  override fun updateEntry(boxCd: String, entryCd: String, cb: (MutableMap<String, Any>) -> Unit) {
    lock.withLock {
      checkOpened()
      // With createIfNone set, getBox always builds a Box for a valid code, so the assertion holds
      // unless the code is rejected.
      val box = getBox(boxCd, true)!!
      val newMap = HashMap(box.data)
      val entry = HashMap(newMap[entryCd] ?: emptyMap())
      cb(entry)
      if(entry.isEmpty()) {
        newMap.remove(entryCd)
      } else {
        newMap[entryCd] = entry
      }
      updateBox(box, newMap)
    }
    dispatchChange(boxCd, entryCd)
  }

  override fun setEntry(boxCd: String, entryCd: String, entry: Map<String, Any>?) {
    lock.withLock {
      checkOpened()
      val box = getBox(boxCd, true)!!
      val newMap = HashMap(box.data)
      if(entry == null) {
        newMap.remove(entryCd)
      } else {
        newMap[entryCd] = entry
      }

      updateBox(box, newMap)
    }
    dispatchChange(boxCd, entryCd)
  }

  /**
   * Applies all changes with a single file write, removing entries mapped to null, then sends one
   * notification per key.
   */
  override fun setEntries(boxCd: String, entries: Map<String, Map<String, Any>?>) {
    lock.withLock {
      checkOpened()
      val box = getBox(boxCd, true)!!
      val newMap = HashMap(box.data)
      entries.forEach { (cd, e) ->
        if(e == null) newMap.remove(cd)
        else newMap[cd] = e
      }
      updateBox(box, newMap)
    }
    entries.forEach { (cd, _) ->
      dispatchChange(boxCd, cd)
    }
  }

  /**
   * Removes the file and the cached box; listeners are notified even when no such box existed.
   */
  override fun deleteBox(boxCd: String) {
    var data: Any?
    lock.withLock {
      checkOpened()
      val box = getBox(boxCd)
      data = box?.boxData()
      if(box != null) {
        box.path.deleteIfExists()
        boxes.remove(boxCd)
      }
    }
    dispatchChange(boxCd, null)
  }

  /**
   * The reentrant lock lets the nested openWithMasterPass take it again, so its listener dispatch
   * runs under the lock here. Boxes are read while the old key is still set, then the hash and key
   * change, and boxes with data are re-encrypted under the new key. Boxes read as empty are not
   * rewritten.
   */
  override fun updateMasterPass(currentPass: String?, newPass: String?) {
    lock.withLock {
      if(!openWithMasterPass(currentPass)) throw ScException("Wrong current pass")
      val boxes = ArrayList<Box>()
      Files.newDirectoryStream(rootPath, "*").use { ds ->  for(boxPath in ds) {
        val boxCd = boxPath.name
        if(checkBoxCodeValid(boxCd)) {
          val box = try { getBox(boxCd) } catch(e: Exception) { LogMgr.publishException(e); null }
          if(box != null) boxes.add(box)
        }
      }}

      saveHash(newPass)

      masterPass = buildMasterPass(newPass)

      for(e in boxes) {
        if(e.data.isNotEmpty()) writeBox(e.path, e.data)
      }
    }
  }

  /**
   * Deletes every entry in rootPath, including the hash file, then writes the new hash and opens
   * with the new pass.
   */
  override fun resetStrongBox(newPass: String?) {
    lock.withLock {
      rootPath.listDirectoryEntries().forEach { e -> e.deleteIfExists() }
      boxes.clear()
      saveHash(newPass)
      openWithMasterPass(newPass)
    }
  }

  /**
   * At startup, opening with a null pass only succeeds when no hash file exists.
   */
  override fun initAndLinkSvcs() {
    rootPath.createDirectories()
    openWithMasterPass(null)
  }

  override fun stopSvc(pNextSteps: List<ISvcCycleChainedStep>?) {
    close()
  }

  override fun newDialog(): ISvcDialog = SvcStrongboxDialog(this)

  var initEntries: HashMap<String, HashMap<String, Map<String, Any>>>? = null

  /**
   * The first value for each box and entry wins. These entries are passed to Box and reported by
   * listDataBoxes for boxes absent from disk.
   */
  fun initEntry(boxCd: String, entryCd: String, value: Map<String, Any>) {
    val initEntries = this.initEntries
                      ?: HashMap<String, HashMap<String, Map<String, Any>>>().also {this.initEntries = it}
    initEntries.computeIfAbsent (boxCd) {HashMap()}.putIfAbsent(entryCd, value)
  }

  var initScUsers: MutableList<InitScUser>? = null

  fun addInitScUsers(initUser: InitScUser) {
    val initScUsers = this.initScUsers ?: ArrayList<InitScUser>().also {this.initScUsers = it}
    initScUsers += initUser
  }


  /**
   * Iterates over a frozen copy, so listeners may register or unregister during dispatch; one
   * failing listener is logged without stopping the rest.
   */
  protected fun dispatchChange(box: String?, entry: String?) {
    for(listener in listeners.asFrozenList()) {
      try { listener.onChange(box, entry) }
      catch(e: Exception) { LogMgr.publishException(e) }
    }
  }

  protected fun buildMasterPass(pass: String?): ByteArray {
    if(pass != null) return passFromString(pass)
    val passPath = this.passPath

    if(passPath != null) {
      if (passPath.exists()) {
        try {
          val r = passPath.readBytes()
          if (r.isNotEmpty()) return r.also { defaultP = it }
        } catch (e: Exception) {/*ignore*/
        }
      }
      if(autoGenInPath) {
        val r = ByteArray(32)
        SecureRandom.getInstanceStrong().nextBytes(r)
        passPath.parent.createDirectories()
        passPath.writeBytes(r)
        return r.also { defaultP = it }
      }
    }
    defaultPStr?.also { defaultP = passFromString(it) }
    return defaultP
  }

  protected fun passFromString(pass: String): ByteArray {
    // 169253 iterations with a 256-bit output give 32 bytes, which the masterPass setter uses
    // directly as an AES-256 key.
    return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
    .generateSecret(PBEKeySpec(pass.toCharArray(), saltForP, 169253, 256))
    .encoded
  }

  protected fun checkBoxCodeValid(cd: String) = cd.matches(boxCodeValid)

  protected fun checkOpened() {
    if(masterPass == null) throw ScException("Strongbox not opened")
  }

  /**
   * An invalid code throws. An existing file is decrypted, and a missing file gives an empty box
   * when creating or when init entries exist. ConcurrentHashMap.computeIfAbsent stores nothing for
   * a null result, so an absent box is looked up again on the next call.
   */
  private fun getBox(cd: String, createIfNone: Boolean = false): Box? {
    return lock.withLock { boxes.computeIfAbsent(cd) {
      if(!checkBoxCodeValid(cd)) throw ScException("Box code for strongbox is invalid: $it")
      val boxPath = rootPath.resolve(it)
      if(boxPath.exists()) {
        return@computeIfAbsent Box(it, boxPath, readBox(boxPath), initEntries?.get(it))
      } else if(createIfNone) {
        return@computeIfAbsent Box(it, boxPath, emptyMap(), initEntries?.get(it))
      } else {
        val initB = initEntries?.get(it)
        if(initB != null ) return@computeIfAbsent Box(it, boxPath, emptyMap(), initB)
        return@computeIfAbsent null
      }
    } }
  }

  /**
   * Deleting the hash makes openWithMasterPass accept only a null pass.
   */
  protected fun saveHash(newPass: String?) {
    if(newPass == null) hashpassPath().deleteIfExists()
    else hashpassPath().writeBytes(digestPass(newPass.toByteArray(Charsets.UTF_8)))
  }

  protected fun hashpassPath(): Path = rootPath.resolve(".hashpass")

  /**
   * SHA-512 over the salt followed by the pass bytes, using a pooled digest that is returned after
   * use.
   */
  protected fun digestPass(pass: ByteArray): ByteArray {
    val md = PoolDigests.popMdSHA512()
    md.update(saltForP)
    val r = md.digest(pass)
    PoolDigests.freeMd(md)
    return r
  }


  /**
   * Any failure, such as a wrong key, a GCM tag mismatch, a missing file or bad JSON, is logged as
   * a warning and yields an empty map, so an unreadable box looks empty.
   */
  protected fun readBox(boxPath: Path): Map<String, Map<String, Any>> {
    try {
      lock.withLock {
        val r = boxPath.readBytes()
        val c = cipher()
        // The first 8 bytes of a box file hold the GCM IV.
        iv.clear().put(r, 0, 8)
        // A 128-bit tag must match the one writeBox used, or doFinal throws.
        c.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, iv.array()))
        return JsonParser().parseValue(c.doFinal(r, 8, r.size - 8).toString(Charsets.UTF_8)) as MutableMap<String, Map<String, Any>>
      }
    } catch(e: Exception) {
      LogMgr.publishException(e, "Reading box '$boxPath' in strongbox failed", LogType.Warning)
      return emptyMap()
    }
  }

  /**
   * The file is written first, so a failed write leaves the cached data unchanged.
   */
  private fun updateBox(box: Box, newMap: Map<String, Map<String, Any>>) {
    writeBox(box.path, newMap)
    box.data = newMap
  }

  /**
   * Output layout is the 8 IV bytes followed by the ciphertext and tag, the same layout readBox
   * parses.
   */
  protected fun writeBox(boxPath: Path, data: Map<String, Map<String, Any>>) {
    lock.withLock {
      checkOpened()
      val c = cipher()
      nextIv()
      c.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(128, iv.array()))
      boxPath.outputStream().use { out ->
        out.write(iv.array())
        out.write(c.doFinal(JsonSerializer.stringify(data).toByteArray(Charsets.UTF_8)))
      }
    }
  }


  /**
   * Decrypted boxes keyed by box code; emptied whenever the key changes or the box is closed.
   */
  private val boxes = ConcurrentHashMap<String, Box?>()

  /**
   * Reentrant, so methods holding it can call getBox, writeBox or openWithMasterPass, which lock
   * again.
   */
  val lock = ReentrantLock()

  /**
   * While closed, the list is kept only if no pending list exists yet, and it is applied at the
   * next open; while open, it is processed now with a 30-second retry delay.
   */
  override fun initScUsers(list: List<InitScUser>) {
    if(!isOpened()) {
      if(initScUsers == null) ArrayList<InitScUser>().also { initScUsers = it }.addAll(list)
      return
    }
    initScUsersInternal(list, 30)
  }

  /**
   * For each user whose entry is missing, POSTs a form field userProps containing JSON with the
   * account, the current password and a new random 16-character base62 password. On status 200
   * with result "updated", the account and new password are saved as the entry. A non-200 status
   * or a transport error schedules a retry after nextDelay seconds, if an executor exists and the
   * box is still open. Any other 200 result is only logged.
   */
  protected fun initScUsersInternal(list: List<InitScUser>, nextDelay: Long) {
    for (initUser in list) {
      val box = getBox(initUser.boxCd, true)!!
      if (!box.data.containsKey(initUser.entryCd)) {
        val uriRenew = URI(initUser.renewUrl)
        val http = SvcHttpClient.getDefaultHttpClient()
        val newPass = RandomUtils.appendRandomBase62(StringBuilder(16), 16)
        val qs = HParamsQueryString()
        val serial = JsonSerial()
        serial.obj { o ->
          o.k("account").str(initUser.account)
          o.k("currentPwd").str(initUser.initPass)
          o.k("password").str(newPass)
        }
        qs.hAddParam("userProps", serial.out.toString())
        val req = HttpRequest
        .newBuilder(uriRenew)
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(qs.toString()))
        http.sendAsync(req.build(), BodyHandlers.ofString(StandardCharsets.UTF_8))
        .thenAccept { resp ->
          if(universe.universeState.isAlive())
          universe.wrapThreadSession {
            var needRetry = false
            try {
              val status = resp.statusCode()

              if(status == 200) {
                val respJson = JsonParser().parseValue(resp.body()) as Map<String, String>
                if(respJson["result"] != "updated") throw LogMgr.newException("Bad request result : %s", respJson["result"])
                val data = mapOf("account" to initUser.account, "password" to newPass.toString())
                lock.withLock {
                  val newMap = HashMap(box.data)
                  newMap[initUser.entryCd] = data
                  updateBox(box, newMap)
                }
                dispatchChange(initUser.boxCd, initUser.entryCd)
                LogMgr.publishTrace("Init random password done for: $initUser", LogType.Info)
              } else {
                LogMgr.publishTrace("Init random password failed for: $initUser. Server response: $status. Retry in $nextDelay s...", LogType.Warning)
                needRetry = true
              }
            }
            catch(e: Exception) {
              LogMgr.publishException(e, "Init random password failed for: $initUser", LogType.Warning)
            }
            if(needRetry) {
              universe.getService("executor")?.let {
                (it as? ISvcExecutor)?.delayedExecutor?.executeIn(nextDelay, TimeUnit.SECONDS) { if(isOpened()) initScUsers(listOf(initUser)) }
              }
            }
          }.run()
        }.exceptionally { e ->
          LogMgr.publishTrace("Init random password failed for: $initUser (http request to $uriRenew). Retry in $nextDelay s...", LogType.Warning)
          universe.getService("executor")?.let {
            (it as? ISvcExecutor)?.delayedExecutor?.executeIn(nextDelay, TimeUnit.SECONDS) { if(isOpened()) initScUsers(listOf(initUser)) }
          }
          null
        }
      }
    }
  }

  /**
   * A single instance is reused and only used under lock, because Cipher is stateful.
   */
  var cipher: Cipher? = null

  fun cipher(): Cipher {
    return cipher ?: Cipher.getInstance("AES/GCM/NoPadding").also {
      cipher = it
    }
  }


  /**
   * -1 means not yet seeded.
   */
  protected var ivCounter = -1L

  protected fun nextIv() {
    // The first call seeds the counter with a random non-negative long. Each write then uses the
    // next value as 8 big-endian bytes, so a seed of 5 gives an IV ending in 05 and the next write
    // gives 06.
    if(ivCounter == -1L) ivCounter = SecureRandom.getInstanceStrong().nextLong(Long.MAX_VALUE)
    iv.clear().putLong(ivCounter++)
  }
}
