// A plain stand-in for Filament's glTF loader: it reads the glTF JSON into stand-in entities.
package com.google.android.filament.gltfio

import com.google.android.filament.*
import org.json.*
import java.nio.*

class UbershaderProvider(engine: Engine)

/**
 * Does nothing here, unlike Filament, where it loads the asset's buffers and textures.
 */
class ResourceLoader(engine: Engine) { fun loadResources(asset: FilamentAsset) = this }

class Animator(val animationCount: Int) {
  var applied: Pair<Int, Float>? = null
  /**
   * Only records the call, while Filament's animator poses the asset's entities.
   */
  fun applyAnimation(index: Int, time: Float) { applied = index to time }
  fun updateBoneMatrices() {}
}

class FilamentInstance(val root: Int, val entities: IntArray, val animator: Animator)

class FilamentAsset(val json: JSONObject) {
  lateinit var primary: FilamentInstance
  fun getInstance() = primary
}

class AssetLoader(private val engine: Engine, provider: UbershaderProvider, private val entities: EntityManager) {
  fun createAsset(buffer: Buffer) = try {
    FilamentAsset(JSONObject(Charsets.UTF_8.decode((buffer as ByteBuffer).duplicate()).toString()))
      .apply { primary = createInstance(this)!! }
  } catch (e: JSONException) { null }

  fun createInstance(asset: FilamentAsset): FilamentInstance? {
    val json = asset.json
    val root = entities.create()
    engine.transformManager.create(root)
    val nodes = json.getJSONArray("nodes")
    val nodeEntities = IntArray(nodes.length()) { i ->
      val mesh = json.optJSONArray("meshes")?.optJSONObject(nodes.getJSONObject(i).optInt("mesh", -1))
      val targets = mesh?.getJSONArray("primitives")?.getJSONObject(0)?.optJSONArray("targets")
      entities.create().also {
        engine.transformManager.create(it)
        engine.transformManager.setParent(it, root)
        if (mesh != null) engine.renderableManager.components[it] = RenderableManager.Renderable(targets?.length() ?: 0)
      }
    }
    return FilamentInstance(root, nodeEntities, Animator(json.optJSONArray("animations")?.length() ?: 0))
  }
}
