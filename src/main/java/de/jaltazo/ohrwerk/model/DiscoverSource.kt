/*
 * Lists the sources of the discover section, each with a display title and a footer text about
 * what it offers.
 */
package de.jaltazo.ohrwerk.model

/** Quellen der Entdecken-Rubrik. */
enum class DiscoverSource(val title: String, val footer: String) {
    /**
     * The footer says that only items the broadcaster releases for download are shown.
     */
    ARD(
        "ARD-Hörspiele",
        "Hörspiele aller ARD-Sender und des Deutschlandradios. " +
            "Angezeigt wird nur, was der Sender zum Download freigibt."
    ),
    HOERSPIELPROJEKT(
        "Hoerspielprojekt.de",
        "Frei produzierte Hörspiele der Community Hoerspielprojekt.de, gesammelt auf archive.org."
    ),
    LIBRIVOX("Hörbücher (LibriVox)", "Gemeinfreie Bücher, von Freiwilligen eingelesen."),
    OLD_TIME_RADIO("Old Time Radio (englisch)", "Klassische amerikanische Radio-Hörspiele der 1930er bis 1950er."),
}
