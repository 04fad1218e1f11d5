/*
 * Mutable hash map from string keys to nullable values of any type.
 */
package eu.velvevo.core.service.scenario

class UntypedProps : HashMap<String, Any?>()
