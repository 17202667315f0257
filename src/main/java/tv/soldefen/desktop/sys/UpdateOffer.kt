package tv.soldefen.desktop.sys

/** Mise à jour proposée : version, adresse et source. */
data class UpdateOffer(val version: String, val url: String, val source: String)
