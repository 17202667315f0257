/*
 * Four plain enum values with no fields; their declaration order fixes each ordinal.
 */
package tv.soldefen.desktop.ui

enum class Place { OTHER, CONTINUE, AGAIN, EPISODES }
