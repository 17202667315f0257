/*
 * Shows a muted 18sp message saying the app is connecting to the Plex server.
 */
package tv.soldefen.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable fun ConnectingText() { Txt("Connexion au serveur Plex…", color = Muted, size = 18.sp) }
