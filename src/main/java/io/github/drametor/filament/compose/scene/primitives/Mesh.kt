/*
 * Builds a Filament renderable from raw triangle data and keeps it in step with composition. The
 * entity is created once per data and material pair. A disposable effect adds it to the scene or
 * removes it as visibility changes, and a side effect pushes transform, parent and shadow flags
 * after each recomposition.
 */
package io.github.drametor.filament.compose.scene.primitives

import androidx.compose.runtime.*
import com.google.android.filament.*
import com.google.android.filament.VertexBuffer.AttributeType.*
import com.google.android.filament.VertexBuffer.VertexAttribute.*
import io.github.drametor.filament.compose.*
import io.github.drametor.filament.compose.internal.transformMatrix
import io.github.drametor.filament.compose.scene.*
import java.nio.*
import kotlin.math.sqrt

/**
 * These are flat arrays: three floats per position and per normal, two per UV, and indices into
 * the vertices. The vertex count is positions.size / 3.
 */
class MeshData(val positions: FloatArray, val normals: FloatArray, val uvs: FloatArray, val indices: IntArray, val bbox: Box)

@Composable
fun FilamentSceneScope.Mesh(
  data: MeshData,
  material: MaterialInstance?,
  position: Position?,
  rotation: Rotation?,
  pivot: Position?,
  scale: Scale?,
  visible: Boolean,
  onCreate: (EntityScope.() -> Unit)?,
  castShadows: Boolean,
  receiveShadows: Boolean,
) {
  val engine = LocalFilamentEngine.current
  val scene = LocalFilamentScene.current
  val parent = LocalParentEntity.current
  /**
   * The mesh shows only when both its own flag and the group flag are true.
   */
  val effectiveVisible = visible && LocalGroupVisible.current
  val entity = remember(data, material) {
    val vertices = VertexBuffer.Builder().vertexCount(data.positions.size / 3).bufferCount(3)
      .attribute(POSITION, 0, FLOAT3).attribute(TANGENTS, 1, FLOAT4).attribute(UV0, 2, FLOAT2).build(engine)
    listOf(data.positions, tangents(data.normals), data.uvs).forEachIndexed { i, values ->
      vertices.setBufferAt(engine, i, FloatBuffer.wrap(values))
    }
    val indices = IndexBuffer.Builder().indexCount(data.indices.size).bufferType(IndexBuffer.Builder.IndexType.UINT).build(engine)
    indices.setBuffer(engine, IntBuffer.wrap(data.indices))
    EntityManager.get().create().also {
      engine.transformManager.create(it)
      RenderableManager.Builder(1).boundingBox(data.bbox).geometry(0, RenderableManager.PrimitiveType.TRIANGLES, vertices, indices)
        .apply { if (material != null) material(0, material) }
        .build(engine, it)
    }
  }
  /**
   * A one-element array survives recompositions, so onCreate fires the first time the entity
   * becomes visible, not again after it is hidden and shown.
   */
  val createdFired = remember(entity) { BooleanArray(1) }

  DisposableEffect(entity, effectiveVisible) {
    if (effectiveVisible) {
      scene.addEntities(intArrayOf(entity))
      if (!createdFired[0]) onCreate?.invoke(EntityScope(engine, entity))
      createdFired[0] = true
    }
    onDispose { if (effectiveVisible) scene.removeEntities(intArrayOf(entity)) }
  }

  /**
   * Runs after each recomposition, so changed arguments reach the managers without rebuilding the
   * entity. Null arguments mean identity placement.
   */
  SideEffect {
    with(engine.transformManager) {
      setTransform(getInstance(entity), transformMatrix(position ?: Position(0f), rotation ?: Rotation.Identity, scale ?: Scale(1f), pivot ?: Position(0f)))
      if (parent != null) setParent(getInstance(entity), getInstance(parent))
    }
    with(engine.renderableManager) {
      setCastShadows(getInstance(entity), castShadows)
      setReceiveShadows(getInstance(entity), receiveShadows)
    }
  }
}

// Filament takes normals as tangent frames: quaternions that turn +Z onto each normal.
private fun tangents(normals: FloatArray) = FloatArray(normals.size / 3 * 4) { j ->
  val i = j / 4 * 3
  // The axis is (-ny, nx, 0) with w = 1 + nz. For a unit normal the squared length is 2w, hence
  // the division by sqrt(2w): normal (0, 0, 1) gives (0, 0, 0, 1).
  val w = 1 + normals[i + 2]
  // A normal near (0, 0, -1) makes w vanish, so a half turn about X, (1, 0, 0, 0), is used
  // instead.
  if (w < 1e-6f) (if (j % 4 == 0) 1f else 0f) else floatArrayOf(-normals[i + 1], normals[i], 0f, w)[j % 4] / sqrt(2 * w)
}
