/*
 * Shared constants; INITIALISATION_SEQUENCE is the log tag for the startup steps.
 */
package tv.zalbevik.hooked.features.initialization

const val INITIALISATION_DATA = "InitialisationData"
const val INITIALISATION_SEQUENCE = "InitialisationSequence"
