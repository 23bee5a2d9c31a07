// A plain stand-in for Filament, which no registry here serves: it draws nothing.
package com.google.android.filament

import java.nio.Buffer

class Box(vararg centerAndHalfExtent: Float)

class MaterialInstance

class Engine {
  val transformManager = TransformManager()
  val renderableManager = RenderableManager()
  fun createScene() = Scene()
  companion object { fun create() = Engine() }
}

class Scene {
  val entities = linkedSetOf<Int>()
  fun addEntities(list: IntArray) { entities += list.toList() }
  fun removeEntities(list: IntArray) { entities -= list.toSet() }
}

object EntityManager {
  private var last = 0
  fun get() = this
  fun create() = ++last
}

// An instance is its entity, or 0.
open class ComponentManager<T> {
  val components = mutableMapOf<Int, T>()
  fun hasComponent(entity: Int) = entity in components
  fun getInstance(entity: Int) = if (hasComponent(entity)) entity else 0
}

class TransformManager : ComponentManager<FloatArray>() {
  val parents = mutableMapOf<Int, Int>()
  fun create(entity: Int) = setTransform(entity, FloatArray(16) { if (it % 5 == 0) 1f else 0f })
  fun setTransform(i: Int, localTransform: FloatArray) { components[i] = localTransform }
  fun setParent(i: Int, newParent: Int) { parents[i] = newParent }
}

class RenderableManager : ComponentManager<RenderableManager.Renderable>() {
  class Renderable(val morphTargetCount: Int = 0, var vertexCount: Int = 0, var morphWeights: FloatArray? = null) {
    var castShadows = false
    var receiveShadows = false
  }
  fun getMorphTargetCount(i: Int) = components[i]!!.morphTargetCount
  /**
   * The offset is ignored here, unlike Filament, where it selects the first morph target the
   * weights apply to.
   */
  fun setMorphWeights(i: Int, weights: FloatArray, offset: Int) { components[i]!!.morphWeights = weights.copyOf() }
  fun setCastShadows(i: Int, enabled: Boolean) { components[i]!!.castShadows = enabled }
  fun setReceiveShadows(i: Int, enabled: Boolean) { components[i]!!.receiveShadows = enabled }
  enum class PrimitiveType { TRIANGLES }
  class Builder(count: Int) {
    private val r = Renderable()
    /**
     * The bounding box and material are dropped here, while Filament's builder records them for
     * the renderable.
     */
    fun boundingBox(box: Box) = this
    fun geometry(index: Int, type: PrimitiveType, vertices: VertexBuffer, indices: IndexBuffer) =
      apply { r.vertexCount = vertices.vertexCount }
    fun material(index: Int, material: MaterialInstance) = this
    fun build(engine: Engine, entity: Int) { engine.renderableManager.components[entity] = r }
  }
}

class VertexBuffer(val vertexCount: Int) {
  /**
   * Ignores the data, unlike Filament, which uploads it into the buffer.
   */
  fun setBufferAt(engine: Engine, bufferIndex: Int, buffer: Buffer) {}
  enum class VertexAttribute { POSITION, TANGENTS, UV0 }
  enum class AttributeType { FLOAT2, FLOAT3, FLOAT4 }
  class Builder {
    private var count = 0
    fun vertexCount(count: Int) = apply { this.count = count }
    fun bufferCount(count: Int) = this
    fun attribute(attribute: VertexAttribute, bufferIndex: Int, type: AttributeType) = this
    fun build(engine: Engine) = VertexBuffer(count)
  }
}

class IndexBuffer {
  fun setBuffer(engine: Engine, buffer: Buffer) {}
  class Builder {
    fun indexCount(count: Int) = this
    fun bufferType(type: IndexType) = this
    fun build(engine: Engine) = IndexBuffer()
    enum class IndexType { UINT }
  }
}
