package io.github.drametor.filament.compose

import androidx.compose.runtime.*
import com.google.android.filament.*
import io.github.drametor.filament.compose.scene.*
import io.github.drametor.filament.compose.scene.primitives.Plane
import kotlinx.coroutines.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

// A headless Compose host.
class Host(content: @Composable FilamentSceneScope.() -> Unit) : AbstractApplier<Unit>(Unit) {
  val engine = Engine.create()
  val scene = engine.createScene()
  val clock = BroadcastFrameClock()
  init {
    val recomposer = Recomposer(Dispatchers.Unconfined)
    CoroutineScope(clock + Dispatchers.Unconfined).launch { recomposer.runRecomposeAndApplyChanges() }
    Composition(this, recomposer).setContent { FilamentScene(engine, scene, content) }
  }
  fun frames(count: Int) = repeat(count) { clock.sendFrame(System.nanoTime()) }
  override fun insertTopDown(index: Int, instance: Unit) {}
  override fun insertBottomUp(index: Int, instance: Unit) {}
  override fun remove(index: Int, count: Int) {}
  override fun move(from: Int, to: Int, count: Int) {}
  override fun onClear() {}
}

fun main() {
  val host = Host {
    Plane(null, Position(0f, -1f, 0f))
  }
  host.frames(3)
  val transforms = host.engine.transformManager
  for (entity in host.scene.entities) {
    val at = transforms.components.getValue(transforms.parents[entity] ?: entity).slice(12..14)
    println("entity $entity at $at")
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
    assertEquals(listOf(created), host.scene.entities.toList())
    assertEquals(4, host.engine.renderableManager.components[created]!!.vertexCount)
    assertArrayEquals(floatArrayOf(2f, 2f, 0f), host.engine.transformManager.components[created]!!.copyOfRange(12, 15), 1e-6f)
  }
}
