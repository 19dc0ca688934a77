/*
 * Each label matches its entry name, and the declaration order gives ordinals 0 to 3.
 */
package com.peldetia.designsystem.components

/** The four root tabs. */
public enum class PeldetiaTab(public val label: String) {
    Home("Home"),
    Chat("Chat"),
    Circle("Circle"),
    Profile("Profile"),
}
