/*
 * Shows a Plex sign-in screen that asks PinAuthClient for two PINs: a short code typed at
 * plex.tv/link and a "strong" code turned into a browser URL and QR code. Both PINs are polled
 * every two seconds, and whichever first returns a non-blank token is passed to onToken. The
 * attempt counter drives the flow: incrementing it reruns PIN creation, and when the resulting id
 * or code values change, the two polling effects restart. QrCode encodes the URL with ZXing and
 * paints its modules on a Canvas.
 */
package tv.soldefen.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

import java.awt.Desktop
import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.auth.PinAuthClient

@Composable
fun LoginScreen(auth: PinAuthClient, notice: String, onToken: (String) -> Unit) {
    // The "----" placeholder shows until the first PIN arrives. If createPin fails later, code,
    // rawCode and pinId keep their earlier values, so the previous code stays on screen and keeps
    // being polled.
    var code by remember { mutableStateOf("----") }
    var rawCode by remember { mutableStateOf("") }
    var pinId by remember { mutableStateOf<Long?>(null) }
    var strongId by remember { mutableStateOf<Long?>(null) }
    var strongCode by remember { mutableStateOf("") }
    var webUrl by remember { mutableStateOf("") }
    // attempt is the only key of the creation effect; the "Nouveau code" button and the 14-minute
    // timeout both increment it.
    var attempt by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf("Création du code…") }

    // Nouveau code à chaque tentative (premier affichage + bouton « Nouveau code »).
    LaunchedEffect(attempt) {
        message = "Création du code…"
        runCatching { withContext(Dispatchers.IO) { auth.createPin() } }
            .onSuccess { pin ->
                // Code affiché : 4 caractères alphanumériques en majuscules.
                code = pin.code.filter(Char::isLetterOrDigit).take(4).uppercase()
                // The display is trimmed, but polling needs the exact code, so the unfiltered
                // value is kept here; for example, a pin code "x7-k9q2" displays as "X7K9" while
                // rawCode stays "x7-k9q2".
                rawCode = pin.code
                pinId = pin.id
                message = ""
            }
            .onFailure {
                Log.e("Code plex.tv/link", it)
                message = "Plex ne répond pas. Vérifiez la connexion Internet puis cliquez sur « Nouveau code »."
            }

        // Code « fort » pour la connexion via navigateur + QR code (facultatif :
        // à défaut, le code plex.tv/link ci-dessus reste valable).
        runCatching { withContext(Dispatchers.IO) { auth.createPin(true) } }
            .onSuccess { strong ->
                strongId = strong.id
                strongCode = strong.code
                // A blank webUrl disables the browser button and hides the QR code. If the strong
                // PIN fails, strongId and strongCode keep any earlier values, so an older strong
                // PIN is still polled.
                webUrl = auth.webAuthUrl(strong.code)
            }
            .onFailure { webUrl = "" }
    }

    // Interrogation du code plex.tv/link (s'arrête dès que Plex fournit un jeton ;
    // au bout de 14 minutes, un nouveau code est demandé).
    LaunchedEffect(pinId, rawCode) {
        // Nothing is polled until createPin has succeeded at least once.
        val id = pinId ?: return@LaunchedEffect
        // The timer starts when this effect (re)starts, which is whenever pinId or rawCode
        // changes.
        val started = System.currentTimeMillis()
        while (true) {
            // The delay comes before each poll, so the first request goes out two seconds after
            // start; a key change or leaving composition cancels the loop at this suspension
            // point.
            delay(2_000)
            val token = runCatching { withContext(Dispatchers.IO) { auth.poll(id, rawCode) } }
                .getOrNull()?.authToken
            if (!token.isNullOrBlank()) {
                onToken(token)
                return@LaunchedEffect
            }
            // 14 × 60,000 = 840,000 ms, roughly 420 polls at two-second intervals.
            if (System.currentTimeMillis() - started > 14 * 60_000L) {
                // Requests a fresh PIN through the creation effect and ends this loop; polling
                // resumes once the new pinId or rawCode changes the keys.
                attempt++
                return@LaunchedEffect
            }
        }
    }

    // Interrogation du code « fort » de la connexion navigateur/QR code.
    LaunchedEffect(strongId, strongCode) {
        val id = strongId ?: return@LaunchedEffect
        // Unlike the plex.tv/link loop, this one has no timeout; it stops only on a token, a key
        // change or leaving composition.
        while (true) {
            delay(2_000)
            val token = runCatching { withContext(Dispatchers.IO) { auth.poll(id, strongCode) } }
                .getOrNull()?.authToken
            if (!token.isNullOrBlank()) {
                onToken(token)
                return@LaunchedEffect
            }
        }
    }

    Row(
        Modifier.fillMaxSize().background(Ink).padding(56.dp),
        horizontalArrangement = Arrangement.spacedBy(56.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.width(520.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            resourceImage("logo.png")?.let {
                Image(it, "Soldefen", Modifier.size(84.dp))
            }
            Txt("Connexion à Plex", size = 30.sp, weight = FontWeight.Bold)
            if (notice.isNotBlank()) Txt(notice, color = Signal, size = 15.sp)
            Txt(
                "Le plus simple : ouvrez la page de connexion Plex dans votre navigateur, " +
                    "connectez-vous, et revenez ici.",
                color = Muted,
                size = 15.sp,
            )
            Btn("Se connecter avec le navigateur", primary = true, enabled = webUrl.isNotBlank()) {
                // Any failure to launch the browser, such as an unsupported desktop, is caught and
                // reported through message instead of propagating.
                runCatching { Desktop.getDesktop().browse(URI(webUrl)) }
                    .onFailure {
                        message = "Impossible d'ouvrir le navigateur. Utilisez le code ou le QR code."
                    }
            }
            Spacer(Modifier.height(10.dp))
            Txt("Ou bien, sur un autre appareil, allez sur plex.tv/link et saisissez ce code :", color = Muted, size = 15.sp)
            Txt(code, color = Accent, size = 56.sp, weight = FontWeight.Bold)
            if (message.isNotBlank()) Txt(message, color = Signal, size = 14.sp)
            Btn("Nouveau code") { attempt++ }
        }

        // QR code : un téléphone le scanne et ouvre la page de connexion Plex.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(260.dp).background(Color.White).padding(10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The 260 dp box minus 10 dp padding on each side leaves a 240 dp square for the
                // code.
                if (webUrl.isNotBlank()) QrCode(webUrl, Modifier.fillMaxSize())
            }
            Txt("QR code : connexion depuis un téléphone", color = Muted, size = 13.sp)
        }
    }
}

/**
 * Affiche un QR code. La matrice est calculée une fois par contenu, puis
 * dessinée sur un `Canvas` borné par le modifier appelant.
 */
@Composable
fun QrCode(content: String, modifier: Modifier = Modifier) {
    // remember(content) re-encodes only when the URL changes. Width and height 0 let ZXing return
    // its minimal matrix, one cell per module plus a one-module margin. An encoding error yields
    // null, and nothing is drawn.
    val matrix: BitMatrix? = remember(content) {
        runCatching {
            QRCodeWriter().encode(
                content,
                BarcodeFormat.QR_CODE,
                0,
                0,
                mapOf(EncodeHintType.MARGIN to 1),
            )
        }.getOrNull()
    }
    Canvas(modifier.background(Color.White)) {
        val m = matrix ?: return@Canvas
        // Cells are square and sized by the shorter side; for example, a 240 px canvas and a
        // 27-module matrix give about 8.89 px per cell.
        val cell = size.minDimension / m.width
        for (y in 0 until m.height) {
            for (x in 0 until m.width) {
                // A true entry in the BitMatrix is a dark module; false cells are left to the
                // white background.
                if (m[x, y]) {
                    drawRect(
                        Color.Black,
                        Offset(x * cell, y * cell),
                        Size(cell + 0.6f, cell + 0.6f),
                    )
                }
            }
        }
    }
}
