/*
 * Keyed content that writes itself to a stream and reports its content type.
 */
package eu.velvevo.core.service.states

import java.io.OutputStream

interface IState {
    val key: String
    val contentType: String
    fun writeTo(out: OutputStream):Unit
}
