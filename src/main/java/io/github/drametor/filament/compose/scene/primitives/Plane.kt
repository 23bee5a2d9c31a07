/*
 * Builds a flat rectangular mesh and adds it to a Filament scene through the generic Mesh
 * composable. Plane caches the geometry with remember keyed on width, depth and doubleSided, so
 * changing only material, transform or shadow flags reuses the same MeshData. planeMesh yields
 * four vertices and two triangles, or eight vertices and four triangles when double sided.
 */
package io.github.drametor.filament.compose.scene.primitives

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.github.drametor.filament.Box
import io.github.drametor.filament.MaterialInstance
import io.github.drametor.filament.compose.EntityScope
import io.github.drametor.filament.compose.FilamentSceneScope
import io.github.drametor.filament.compose.scene.Position
import io.github.drametor.filament.compose.scene.Rotation
import io.github.drametor.filament.compose.scene.Scale

@Composable
fun FilamentSceneScope.Plane(
  material: MaterialInstance?,
  position: Position? = Position(0f),
  rotation: Rotation? = Rotation.Identity,
  scale: Scale? = Scale(1f),
  pivot: Position? = Position(0f),
  width: Float = 1f,
  depth: Float = 1f,
  doubleSided: Boolean = true,
  visible: Boolean = true,
  castShadows: Boolean = true,
  receiveShadows: Boolean = true,
  onCreate: (EntityScope.() -> Unit)? = {},
) {
  val data = remember(width, depth, doubleSided) { planeMesh(width, depth, doubleSided) }
  Mesh(
    data = data,
    material = material,
    position = position,
    rotation = rotation,
    pivot = pivot,
    scale = scale,
    visible = visible,
    onCreate = onCreate,
    castShadows = castShadows,
    receiveShadows = receiveShadows,
  )
}

private fun planeMesh(width: Float, depth: Float, doubleSided: Boolean): MeshData {
  // Halving centers the quad on the origin, so width 2 and depth 4 put corners at x ±1, z ±2.
  val hw = width * 0.5f
  val hd = depth * 0.5f

  // Quad in the XZ plane, facing +Y
  val topPositions =
    floatArrayOf(-hw, 0f, hd, hw, 0f, hd, hw, 0f, -hd, -hw, 0f, -hd)
  val topNormals = floatArrayOf(0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f, 0f)
  // Corner 0 maps to UV (0,0) and corner 2 to (1,1), so one texture copy spans the plane at any
  // size.
  val topUvs = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)
  // Triangles 0-1-2 and 0-2-3 split the quad along the diagonal from corner 0 to corner 2.
  val topIndices = intArrayOf(0, 1, 2, 0, 2, 3)

  // Centered box with half extents; a thin Y extent keeps the bounds non-degenerate
  val bbox = Box(0f, 0f, 0f, hw, 0.001f, hd)

  if (!doubleSided) {
    return MeshData(topPositions, topNormals, topUvs, topIndices, bbox)
  }

  // Back face: duplicated vertices with flipped normals and reversed winding
  val positions = topPositions + topPositions

  val bottomNormals = floatArrayOf(0f, -1f, 0f, 0f, -1f, 0f, 0f, -1f, 0f, 0f, -1f, 0f)
  val normals = topNormals + bottomNormals

  val uvs = topUvs + topUvs

  // Indices 4 to 7 address the copied vertices, and swapping each triangle's last two entries
  // makes this face point toward -Y.
  val bottomIndices = intArrayOf(4, 6, 5, 4, 7, 6)
  val indices = topIndices + bottomIndices

  return MeshData(positions, normals, uvs, indices, bbox)
}
