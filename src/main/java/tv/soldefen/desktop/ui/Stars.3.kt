package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.soldefen.plex.votes.Review
import tv.soldefen.plex.votes.VotesClient

/** Card for one review: masked author name, star rating and review text. */
@Composable
private fun ReviewCard(entry: Review) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF1C232B), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFF3A4450), RoundedCornerShape(10.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Keyed on entry.name, so the masking runs again only when the name changes, not on
            // every recomposition.
            val author = remember(entry.name) { VotesClient.maskedName(entry.name) }
            // A blank masked name drops the name text entirely, leaving only the stars in the row.
            if (author.isNotBlank()) {
                // Masking dots are dimmed, visible letters use the accent colour.
                val name = buildAnnotatedString {
                    // Styling each character on its own lets mask dots and letters alternate
                    // freely in any order.
                    for (ch in author) {
                        withStyle(SpanStyle(color = if (ch == '•') Color(0xFF5A6572) else Accent)) {
                            append(ch)
                        }
                    }
                }
                // The end padding keeps the name from running into the first star.
                BasicText(
                    name,
                    modifier = Modifier.padding(end = 10.dp),
                    style = TextStyle(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
            // Always draws five glyphs, and the first entry.stars of them are filled, so stars = 3
            // gives ★★★☆☆. A value of 0 or below leaves all five empty, and anything above 5 fills
            // all five.
            for (i in 1..5) {
                Txt(
                    if (i <= entry.stars) "★" else "☆",
                    size = 15.sp,
                    color = if (i <= entry.stars) Signal else Color(0xFF4D5860),
                )
            }
        }
        Txt(entry.text, size = 14.sp, color = Color(0xFFD5DBE2))
    }
}
