package com.weather.mapsdk.enums

/**
 * Basemap styles. The custom styles take their value from an OnTWCMapStyleResolveCallback when set
 * with setStyle; when a map starts with one, it starts with the light style.
 *
 * @property styleUri the style handed to the renderer
 */
enum class TWCMapSDKStyle(val styleUri: String) {
    Light("styles/light"),
    Dark("styles/dark"),
    /**
     * The custom entries carry the light style, which is what a map starting with a custom style
     * shows.
     */
    Custom1("styles/light"),
    Custom2("styles/light"),
    Custom3("styles/light"),
}
