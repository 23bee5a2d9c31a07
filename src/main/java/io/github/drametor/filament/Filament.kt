/*
 * Gives the library short local names for two Filament types.
 */
package io.github.drametor.filament

typealias Box = com.google.android.filament.Box
typealias MaterialInstance = com.google.android.filament.MaterialInstance
