/*
 * Shares one Filament engine and scene with nested composables and runs a frame loop. OnFrame adds
 * its callback to the set that FilamentScene provides and removes it on disposal. Each frame tick
 * calls every registered callback with the seconds elapsed since the last tick.
 */
package io.github.drametor.filament.compose

import androidx.compose.runtime.*
import com.google.android.filament.*

val LocalFilamentEngine = staticCompositionLocalOf<Engine> { error("No FilamentScene") }
val LocalFilamentScene = staticCompositionLocalOf<Scene> { error("No FilamentScene") }
private val LocalFrameCallbacks = staticCompositionLocalOf { mutableSetOf<(Frame) -> Unit>() }

interface FilamentSceneScope

class Frame(val deltaSeconds: Float)

class EntityScope(val engine: Engine, val entity: Int)

@Composable
fun FilamentScene(engine: Engine, scene: Scene, content: @Composable FilamentSceneScope.() -> Unit) {
  val callbacks = remember { mutableSetOf<(Frame) -> Unit>() }
  CompositionLocalProvider(LocalFilamentEngine provides engine, LocalFilamentScene provides scene, LocalFrameCallbacks provides callbacks) {
    object : FilamentSceneScope {}.content()
  }
  LaunchedEffect(callbacks) {
    // The first tick only sets the start time, so ticks at 1.000 s then 1.016 s give callbacks
    // 0.016.
    var last = withFrameNanos { it }
    while (true) withFrameNanos { now ->
      callbacks.forEach { it(Frame((now - last) / 1e9f)) }
      last = now
    }
  }
}

@Composable
fun OnFrame(onFrame: (Frame) -> Unit) {
  val callbacks = LocalFrameCallbacks.current
  // Keyed on the lambda, so a new lambda instance swaps out the old one in the set.
  DisposableEffect(callbacks, onFrame) {
    callbacks += onFrame
    onDispose { callbacks -= onFrame }
  }
}
