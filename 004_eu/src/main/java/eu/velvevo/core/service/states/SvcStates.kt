/*
 * Caches states by key and fills in missing ones through the registered computes, trying them in
 * registration order until one matches. refreshState returns whatever the cache holds after that
 * compute runs, so the compute must store its state through saveState.
 */
package eu.velvevo.core.service.states

import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.SvcBase
import java.util.concurrent.ConcurrentHashMap

open class SvcStates : SvcBase() {
    protected val statesCompute = ArrayList<IStatesCompute>()
    protected val liveStates = ConcurrentHashMap<String, IState>()
    fun getState(key: String):IState? = liveStates[key] ?: refreshState(key)
    fun refreshState(key: String):IState? {
        for(compute in statesCompute){
            if(compute.matchKey(key, this)) {
                compute.compute(key, this)
                // This is null if the matching compute saved nothing under this key, and no later
                // compute is tried.
                return liveStates[key]
            }
        }
        return null
    }
    fun saveState(state: IState) { liveStates[state.key] = state }

    override fun newDialog(): ISvcDialog = SvcStatesDialog(this)

    fun addStatesCompute(compute: IStatesCompute) { statesCompute.add(compute) }
}
