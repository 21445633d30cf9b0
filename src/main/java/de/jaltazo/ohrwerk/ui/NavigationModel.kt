package de.jaltazo.ohrwerk.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel

/**
 * Back-navigation stack, starting at the library screen.
 */
class NavigationModel : ViewModel() { val stack = mutableStateListOf<Screen>(Screen.Library) }
