/*
 * A pluggable producer that claims state keys and computes their states into a SvcStates.
 */
package eu.velvevo.core.service.states

interface IStatesCompute {
    fun matchKey(key : String, svc : SvcStates):Boolean
    fun compute(key: String, svc : SvcStates)
}
