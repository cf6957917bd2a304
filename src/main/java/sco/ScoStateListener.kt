/*
 * Single-method callback that receives each state change as an int.
 */
package sco

fun interface ScoStateListener {
    fun onScoStateChanged(state: Int)
}
