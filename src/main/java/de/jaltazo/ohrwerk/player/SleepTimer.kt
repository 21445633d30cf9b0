package de.jaltazo.ohrwerk.player

/** Schlaf-Timer: endet nach fester Zeit oder am Ende des aktuellen Kapitels. */
sealed interface SleepTimer {
    /**
     * Length in whole minutes; this type checks no range.
     */
    data class Minutes(val minutes: Int) : SleepTimer
    data object EndOfChapter : SleepTimer
}
