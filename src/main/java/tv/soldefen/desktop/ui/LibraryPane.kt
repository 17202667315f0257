/*
 * Lists the three tabs that LibraryState switches between; LibraryState starts on NEWS.
 */
package tv.soldefen.desktop.ui

enum class LibraryPane { NEWS, LIBRARY, COLLECTIONS }
