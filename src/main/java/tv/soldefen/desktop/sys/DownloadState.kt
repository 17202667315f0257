/*
 * Lifecycle of a download job; WAITING and RUNNING count as active.
 */
package tv.soldefen.desktop.sys

enum class DownloadState { WAITING, RUNNING, DONE, FAILED, CANCELLED }
