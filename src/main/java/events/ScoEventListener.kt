/*
 * Declares an empty listener interface that has no members to implement.
 */
package events

interface ScoEventListener
