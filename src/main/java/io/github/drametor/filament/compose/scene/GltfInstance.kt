/*
 * Adds a glTF asset instance to the Filament scene, using the engine, scene and parent entity
 * taken from the enclosing composition. Each asset gets one instance. If a new one cannot be
 * created, the asset's primary instance is used, and only once. Keyed effects then add or remove
 * the entities as visibility changes, set the root transform and parent, pose a fixed animation
 * frame or step an animation state every frame, and apply morph weights and shadow flags. onCreate
 * runs once per instance, the first time it becomes visible, and onUpdate runs after every
 * recomposition that gets past the early returns.
 */
package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember

import io.github.drametor.filament.compose.FilamentSceneScope
import io.github.drametor.filament.compose.LocalFilamentEngine
import io.github.drametor.filament.compose.LocalFilamentScene
import io.github.drametor.filament.compose.OnFrame
import io.github.drametor.filament.compose.internal.logWarn
import io.github.drametor.filament.compose.internal.transformMatrix

@Composable
public fun FilamentSceneScope.GltfInstance(
    asset: GltfAsset?,
    position: Position = Position(0f),
    rotation: Rotation = Rotation.Identity,
    scale: Scale = Scale(1f),
    pivot: Position = Position(0f),
    animationIndex: Int? = null,
    animationTime: Float = 0f,
    animationState: AnimationState? = null,
    morphWeights: FloatArray? = null,
    castShadows: Boolean? = null,
    receiveShadows: Boolean? = null,
    visible: Boolean = true,
    onCreate: GltfInstanceScope.() -> Unit = {},
    onUpdate: GltfInstanceScope.() -> Unit = {},
) {
    if (asset == null) return

    val engine = LocalFilamentEngine.current
    val scene = LocalFilamentScene.current
    val parent = LocalParentEntity.current
    // The group visibility is only read when this instance is itself visible.
    val effectiveVisible = visible && LocalGroupVisible.current

    // The instance is created only when the asset changes and is reused across recompositions. If
    // neither branch yields an instance, the composable returns and renders nothing.
    val instance = remember(asset) {
        val created = asset.assetLoader.createInstance(asset.filamentAsset)
        when {
            created != null -> created
            // Fall back to the asset's primary instance, which only one GltfInstance may use.
            !asset.primaryInstanceClaimed -> {
                asset.primaryInstanceClaimed = true
                asset.filamentAsset.getInstance()
            }
            else -> {
                logWarn(
                    "GltfInstance could not create an additional instance for this asset (createInstance failed and the primary instance is already in use) — this GltfInstance renders nothing.",
                )
                null
            }
        }
    } ?: return

    // Readiness is checked after the instance is obtained, so nothing is added to the scene until
    // the asset is ready.
    if (!asset.isReady) return

    // The single-element array is a holder that survives recomposition, so onCreate fires on the
    // first visible add only and not when visibility toggles back on.
    val createdFired = remember(instance) { BooleanArray(1) }

    DisposableEffect(instance, effectiveVisible) {
        if (effectiveVisible) {
            scene.addEntities(instance.entities)
            if (!createdFired[0]) {
                createdFired[0] = true
                GltfInstanceScopeImpl(instance, asset.filamentAsset, engine).onCreate()
            }
        }
        onDispose {
            // effectiveVisible is the value captured when this effect ran, so entities are removed
            // only if that same run added them.
            if (effectiveVisible) {
                scene.removeEntities(instance.entities)
            }
        }
    }

    DisposableEffect(instance, position, rotation, scale, pivot) {
        with(engine.transformManager) {
            // A root without a transform component is skipped, and no transform is applied.
            if (hasComponent(instance.root)) {
                setTransform(getInstance(instance.root), transformMatrix(position, rotation, scale, pivot))
            }
        }
        onDispose { }
    }

    DisposableEffect(instance, parent) {
        if (parent != null) {
            with(engine.transformManager) {
                if (hasComponent(instance.root)) {
                    // This attaches the root under the parent entity, so position, rotation and
                    // scale become relative to that parent.
                    setParent(getInstance(instance.root), getInstance(parent))
                }
            }
        }
        onDispose { }
    }

    DisposableEffect(instance, animationIndex, animationTime, animationState) {
        // A non-null animationState takes over, so this fixed pose is applied only without one. An
        // index equal to or above animationCount, such as 3 when there are 3 animations, is
        // ignored.
        if (animationState == null && animationIndex != null) {
            val animator = instance.animator
            if (animationIndex in 0 until animator.animationCount) {
                animator.applyAnimation(animationIndex, animationTime)
                animator.updateBoneMatrices()
            }
        }
        onDispose { }
    }

    OnFrame { frame ->
        animationState?.apply(instance.animator, frame.deltaSeconds)
    }

    val lastMorphWeights = remember(instance) { arrayOfNulls<FloatArray>(1) }
    SideEffect {
        // A copy is stored, so passing the same values in a new array skips the update. The first
        // non-null array always applies, because the stored value starts as null.
        if (morphWeights != null && !morphWeights.contentEquals(lastMorphWeights[0])) {
            lastMorphWeights[0] = morphWeights.copyOf()
            with(engine.renderableManager) {
                for (entity in instance.entities) {
                    if (hasComponent(entity)) {
                        val ri = getInstance(entity)
                        // Renderables with no morph targets are left alone.
                        if (getMorphTargetCount(ri) > 0) setMorphWeights(ri, morphWeights, 0)
                    }
                }
            }
        }
    }

    DisposableEffect(instance, castShadows, receiveShadows) {
        // A null flag leaves that shadow setting as it was loaded.
        if (castShadows != null || receiveShadows != null) {
            with(engine.renderableManager) {
                for (entity in instance.entities) {
                    if (hasComponent(entity)) {
                        val ri = getInstance(entity)
                        if (castShadows != null) setCastShadows(ri, castShadows)
                        if (receiveShadows != null) setReceiveShadows(ri, receiveShadows)
                    }
                }
            }
        }
        onDispose { }
    }

    SideEffect {
        // A new scope object is built on each call.
        GltfInstanceScopeImpl(instance, asset.filamentAsset, engine).onUpdate()
    }
}
