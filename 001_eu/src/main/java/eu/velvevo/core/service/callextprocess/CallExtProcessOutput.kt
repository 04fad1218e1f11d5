/*
 * Holds one external process result: exit status, captured stdout and stderr.
 */
package eu.velvevo.core.service.callextprocess

class CallExtProcessOutput(val status:Int, val out:CharSequence?, val err:CharSequence?)
