/*
 * Builds the trail rewards once, at construction, from the metadata's rewards array, and finds a
 * trail's reward by matching the trail's bundle id.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Rewards for completed trails: metadata "rewards": [{trailId, title, description, image}]. */
class RewardBundle(context: Context, bundleId: String) : LanbeTroBundle(context, bundleId) {
    val rewards: List<Reward>

    init {
        val array = (readMetadataJson() ?: JSONObject()).optJSONArray("rewards") ?: JSONArray()
        rewards = (0 until array.length()).map {
            val reward = array.getJSONObject(it)
            // image names a file in the bundle's contents folder.
            val image = reward.optString("image")
            Reward(reward.optString("trailId"), reward.optString("title"), reward.optString("description"),
                if (image.isEmpty()) null else File(pathToBundleContent, image))
        }
    }

    override fun getContainer(): String = CONTAINER

    /**
     * When several rewards name one trail, the first in stored order wins; none gives null.
     */
    fun rewardForTrail(trail: TrailBundle): Reward? = rewards.firstOrNull { it.trailId == trail.bundleId }

    companion object {
        val CONTAINER = "Rewards"
    }
}
