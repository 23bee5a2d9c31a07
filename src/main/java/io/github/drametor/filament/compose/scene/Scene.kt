/*
 * Holds the placement value types, the parent and group-visibility composition locals that meshes
 * read, and glTF loading. rememberGltfAsset parses a buffer once per buffer key, then loads its
 * resources in an effect and sets an observable ready flag. AnimationState accumulates playback
 * time across frames.
 */
package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.*
import com.google.android.filament.*
import com.google.android.filament.gltfio.*
import io.github.drametor.filament.compose.LocalFilamentEngine
import java.nio.Buffer

data class Position(val x: Float, val y: Float, val z: Float) { constructor(all: Float) : this(all, all, all) }

data class Scale(val x: Float, val y: Float, val z: Float) { constructor(all: Float) : this(all, all, all) }

data class Rotation(val x: Float, val y: Float, val z: Float, val w: Float) {
  companion object { val Identity = Rotation(0f, 0f, 0f, 1f) }
}

val LocalParentEntity = compositionLocalOf<Int?> { null }
val LocalGroupVisible = compositionLocalOf { true }

class GltfAsset(val assetLoader: AssetLoader, val filamentAsset: FilamentAsset) {
  var primaryInstanceClaimed = false
  /**
   * This is Compose state, so composables that read it recompose once resources finish loading.
   */
  var isReady by mutableStateOf(false)
}

@Composable
fun rememberGltfAsset(buffer: Buffer): GltfAsset? {
  val engine = LocalFilamentEngine.current
  val asset = remember(buffer) {
    val loader = AssetLoader(engine, UbershaderProvider(engine), EntityManager.get())
    // A buffer the loader can't parse yields null, and the function returns null before any
    // resource loading starts.
    loader.createAsset(buffer)?.let { GltfAsset(loader, it) }
  } ?: return null
  LaunchedEffect(asset) {
    ResourceLoader(engine).loadResources(asset.filamentAsset)
    asset.isReady = true
  }
  return asset
}

class AnimationState(val index: Int, var time: Float = 0f) {
  fun apply(animator: Animator, deltaSeconds: Float) {
    time += deltaSeconds
    // Time still advances when the index is out of range, and only the animator calls are skipped.
    // For example, index 2 with one animation applies nothing.
    if (index in 0 until animator.animationCount) {
      animator.applyAnimation(index, time)
      animator.updateBoneMatrices()
    }
  }
}

interface GltfInstanceScope {
  val instance: FilamentInstance
  val asset: FilamentAsset
  val engine: Engine
}

internal class GltfInstanceScopeImpl(override val instance: FilamentInstance, override val asset: FilamentAsset, override val engine: Engine) :
  GltfInstanceScope
