/*
 * Serves as the base for data whose value is produced on demand by a subclass's buildValue. The
 * three read paths build on it. getString collects the output in a pooled buffer, writeValue
 * streams it straight to the caller's writer, and getNode delegates to HDonneeUtils. compute wraps
 * this instance with the dialog, owner and arguments in a ComputedDataWrapper. All three value
 * setters throw, so the content cannot be assigned from outside. Only the mime type can be set.
 */
package eu.velvevo.core.data

import com.velvevo.m.co.donnee.ComputedDataWrapper
import com.velvevo.m.co.donnee.HDonneeUtils
import com.velvevo.m.co.donnee.IComputedData
import com.velvevo.m.co.donnee.IDataResolver
import com.velvevo.m.co.donnee.IServiceData
import com.velvevo.src.ISrcNode

import eu.velvevo.commons.pools.PoolBuffers
import eu.velvevo.commons.util.xml.IFragmentSaxHandler
import eu.velvevo.core.dialog.IDialog

import java.io.Writer

import org.w3c.dom.Node
import org.xml.sax.Attributes

abstract class DynData : IServiceData {
  /**
   * Null until wSetMime is called, and returned unchanged by getMime.
   */
  protected var fMime: String? = null

  override fun getMime(pDialog: IDialog, pOwner: Any?, pArguments: Any?) = fMime

  /**
   * The lambda receives the pooled Appendable, and buildString returns its accumulated text.
   */
  override fun getString(pDialog: IDialog, pOwner: Any?, pArguments: Any?): String? {
    return PoolBuffers.buildString { to ->
      buildValue(to, pDialog, pOwner, pArguments)
    }
  }

  override fun getNode(pDialog: IDialog, pOwner: Any?, pArguments: Any?): Node? {
    return HDonneeUtils.hGetNodeFromString(this, pDialog, pOwner, pArguments)
  }

  /**
   * Skips the intermediate string, so large output is not held in memory here.
   */
  override fun writeValue(pWriter: Writer, pDialog: IDialog, pOwner: Any?, pArguments: Any?) {
    buildValue(pWriter, pDialog, pOwner, pArguments)
  }

  /**
   * This is the single point subclasses implement. Dialog, owner and arguments arrive exactly as
   * the caller passed them.
   */
  abstract fun buildValue(to: Appendable, pDialog: IDialog, pOwner: Any?, pArguments: Any?)

  override fun isResRef(pDialog: IDialog, pOwner: Any?, pArguments: Any?) = false

  override fun getUrlRes(pDialog: IDialog, pOwner: Any?, pArguments: Any?): String? = null

  override fun compute(pDialog: IDialog, pOwner: Any?, pArguments: Any?, pAddOwnerToExecStack: Boolean): IComputedData {
    return ComputedDataWrapper(pDialog, this, pOwner, pArguments, pAddOwnerToExecStack)
  }

  /**
   * The level is fixed at 3 for every subclass unless overridden.
   */
  override fun getLevel() = 3

  /**
   * Each write-side setter fails unconditionally with "Unimplemented".
   */
  @Throws(Exception::class)
  override fun wSetValue(pValue: String?, pContextResolver: IDataResolver?, pOwner: Any?) {
    throw Exception("Unimplemented")
  }

  @Throws(Exception::class)
  override fun wSetValueParRef(pInitSrc: ISrcNode?, pOwner: Any?) {
    throw Exception("Unimplemented")
  }

  @Throws(Exception::class)
  override fun wSetValueParSaxHandler(pParentHandler: IFragmentSaxHandler?, pContextResolver: IDataResolver?, pAttributes: Attributes?, pOwner: Any?): Boolean {
    throw Exception("Unimplemented")
  }

  /**
   * This is the only mutator that works. It sets the value returned by getMime.
   */
  override fun wSetMime(pMimeType: String?) {
    fMime = pMimeType
  }
}
