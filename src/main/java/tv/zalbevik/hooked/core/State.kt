/*
 * Declares State, an empty marker interface with no members to implement.
 */
package tv.zalbevik.hooked.core

interface State
