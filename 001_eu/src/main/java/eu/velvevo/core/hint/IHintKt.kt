@file:JvmName("IHintKt")

package eu.velvevo.core.hint

/**
 * Attribute that an [IHintDecl] can use to mark a target to be ignored.
 */
val HINT_IGNORE_ATT = "sc:ignore"
