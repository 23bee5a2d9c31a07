/*
 * Turns position, unit-quaternion rotation, scale and pivot into a column-major local matrix, and
 * logs warnings to standard error.
 */
package io.github.drametor.filament.compose.internal

import io.github.drametor.filament.compose.scene.*

internal fun logWarn(message: String) = System.err.println(message)

// Column-major T(position + pivot) * R * S * T(-pivot).
internal fun transformMatrix(position: Position, rotation: Rotation, scale: Scale, pivot: Position): FloatArray {
  val (x, y, z, w) = rotation
  val s = floatArrayOf(scale.x, scale.y, scale.z)
  val p = floatArrayOf(pivot.x, pivot.y, pivot.z)
  val m = floatArrayOf(
    1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0f,
    2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0f,
    2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0f,
    position.x + pivot.x, position.y + pivot.y, position.z + pivot.z, 1f,
  )
  // Scales column c by s[c], making the upper 3x3 R * S.
  for (i in 0..11) m[i] *= s[i / 4]
  // Subtracts (R * S) * pivot from the translation. A half turn about Y with pivot (1, 0, 0) and
  // position (0, 2, 0) gives (1, 2, 0) - (-1, 0, 0) = (2, 2, 0).
  for (row in 0..2) for (c in 0..2) m[12 + row] -= m[c * 4 + row] * p[c]
  return m
}
