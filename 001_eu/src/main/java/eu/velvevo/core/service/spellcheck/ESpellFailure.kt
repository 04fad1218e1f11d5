/*
 * Kinds of failure an ISpellResult can report in its failure field.
 */
package eu.velvevo.core.service.spellcheck

enum class ESpellFailure {
  serviceNotConfigured,
  serviceUnavailable, langUnavailable,
  authFailed, quotaReached
}
