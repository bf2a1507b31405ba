/*
 * Fixed set of page identifiers for the settings screen, with Main declared first.
 */
package ca.draroto.rcvr

enum class SettingsPage { Main, Servers, Cloud, Guide, Playback, General, Downloads }
