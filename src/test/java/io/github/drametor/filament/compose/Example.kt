/*
 * Runs scene content without a window and checks what reaches the engine. Host composes under a
 * recomposer fed by a broadcast frame clock, so each frames() call drives recomposition and the
 * frame loop. The engine and scene keep plain maps and sets that the assertions read.
 */
package io.github.drametor.filament.compose

import androidx.compose.runtime.*
import com.google.android.filament.*
import io.github.drametor.filament.compose.scene.*
import io.github.drametor.filament.compose.scene.primitives.Plane
import kotlinx.coroutines.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.nio.ByteBuffer

// A headless Compose host.
class Host(content: @Composable FilamentSceneScope.() -> Unit) : AbstractApplier<Unit>(Unit) {
  val engine = Engine.create()
  val scene = engine.createScene()
  val clock = BroadcastFrameClock()
  init {
    val recomposer = Recomposer(Dispatchers.Unconfined)
    // Frames sent to this clock drive both recomposition and withFrameNanos in effects. Unconfined
    // runs that work on the caller's thread.
    CoroutineScope(clock + Dispatchers.Unconfined).launch { recomposer.runRecomposeAndApplyChanges() }
    Composition(this, recomposer).setContent { FilamentScene(engine, scene, content) }
  }
  fun frames(count: Int) = repeat(count) { clock.sendFrame(System.nanoTime()) }
  /**
   * These are no-ops: the content emits no nodes, only effects on the engine and scene.
   */
  override fun insertTopDown(index: Int, instance: Unit) {}
  override fun insertBottomUp(index: Int, instance: Unit) {}
  override fun remove(index: Int, count: Int) {}
  override fun move(from: Int, to: Int, count: Int) {}
  override fun onClear() {}
}

/**
 * There are two nodes: the first mesh has one primitive with two morph targets, the second has
 * none. There is one animation.
 */
val gltf = ByteBuffer.wrap("""{"nodes":[{"mesh":0},{"mesh":1}],"meshes":[{"primitives":[{"targets":[{},{}]}]},
  {"primitives":[{}]}],"animations":[{}]}""".toByteArray())

fun main() {
  val host = Host {
    Plane(null, Position(0f, -1f, 0f))
    val asset = rememberGltfAsset(gltf)
    GltfInstance(asset, Position(-2f, 0f, 0f), animationState = remember { AnimationState(0) })
    GltfInstance(asset, Position(2f, 0f, 0f), morphWeights = floatArrayOf(0.5f, 1f))
  }
  host.frames(3)
  val transforms = host.engine.transformManager
  for (entity in host.scene.entities) {
    // Reads the translation column (elements 12 to 14) of the entity's parent if it has one,
    // otherwise of the entity itself.
    val at = transforms.components.getValue(transforms.parents[entity] ?: entity).slice(12..14)
    println("entity $entity at $at, morph weights ${host.engine.renderableManager.components[entity]?.morphWeights?.toList()}")
  }
}

class JobsTest {
  @Test
  fun plane() {
    var created = 0
    val host = Host {
      // Half a turn about Y around (1, 0, 0), then up by 2: the origin lands at (2, 2, 0).
      Plane(null, Position(0f, 2f, 0f), Rotation(0f, 1f, 0f, 0f), pivot = Position(1f, 0f, 0f), doubleSided = false,
        onCreate = { created = entity })
      Plane(null, visible = false)
    }
    // The hidden plane never enters the scene, so only the entity reported by onCreate is there.
    assertEquals(listOf(created), host.scene.entities.toList())
    assertEquals(4, host.engine.renderableManager.components[created]!!.vertexCount)
    assertArrayEquals(floatArrayOf(2f, 2f, 0f), host.engine.transformManager.components[created]!!.copyOfRange(12, 15), 1e-6f)
  }

  @Test
  fun gltfInstance() {
    val state = AnimationState(0)
    lateinit var animator: com.google.android.filament.gltfio.Animator
    val host = Host {
      val asset = rememberGltfAsset(gltf)
      GltfInstance(asset, animationState = state, morphWeights = floatArrayOf(1f, 0f), onCreate = { animator = instance.animator })
      GltfInstance(asset, visible = false)
      // Unparseable bytes give a null asset.
      GltfInstance(rememberGltfAsset(ByteBuffer.wrap("not glTF".toByteArray())))
    }
    host.frames(3)
    // The !! requires every scene entity to have a renderable. The expected list means only the
    // visible instance's two nodes are present, in node order, with the morph-less one null.
    val weights = host.scene.entities.map { host.engine.renderableManager.components[it]!!.morphWeights?.toList() }
    assertEquals(listOf(listOf(1f, 0f), null), weights)
    // `to` binds tighter than `==`, so applied is compared with the pair (0, state.time): the last
    // call used index 0 and the full accumulated time.
    assertTrue(state.time > 0f && animator.applied == 0 to state.time)
  }
}
