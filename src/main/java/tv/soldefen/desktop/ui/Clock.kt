package tv.soldefen.desktop.ui

/** Durée [ms] en « h:mm:ss », ou « m:ss » sous l'heure (ex. 5 025 000 → « 1:23:45 »). */
fun clock(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}
