package eu.velvevo.core.hint

import eu.velvevo.commons.conode.ICoNode

/**
 * An hint that is anchored on a node in the [eu.velvevo.commons.conode.ICoNode] tree. 
 */
interface IAnchoredHint: IHint {
  /**
   * AnchoredHint compares this node by identity in equals.
   */
  val anchorNode: ICoNode
}
