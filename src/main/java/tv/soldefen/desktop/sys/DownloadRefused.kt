package tv.soldefen.desktop.sys

/** A download rejected by the server with the given HTTP status code. */
class DownloadRefused(code: Int) : Exception("HTTP $code")
