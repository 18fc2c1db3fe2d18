package uk.co.lanbetro.core.modules.notifications

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat

import java.net.URI

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.buildIntentFromUrl

object NotificationHelper {

	/**
	 * Each type's string serves as both channel id and channel name, and notificationId is the id
	 * passed to notify. A new notification of the same type therefore replaces the one already
	 * showing instead of stacking beside it.
	 */
	enum class NotificationType(val string: String, val notificationId: Int) {
		PLACE_ALERT("place-alert", 3000),
		CHECKIN("checkin", 3001),
		REWARD("reward", 3002),
		BADGE_AWARDED("badge-awarded", 3003),
		BADGE_GROUP_AWARDED("badge-group-awarded", 3004),
		BADGE_GROUPS_ALL_AWARDED("badge-groups-all-awarded", 3005)
	}

	fun showPlaceVisitedNotification(context: Context, place: PageBundle) {

		val title = Theme.getInstance().getString("modules.location_alerts.notification_title")
		// The !! throws if the localiser has no string for this identifier; the place title is
		// then formatted into it.
		val bodyFormat = Localiser.stringForIdentifier("LocationYouAreNear")!!
		val body = String.format(bodyFormat, place.title)
		val trailCompletionManager = TrailCompletionManager(context)
		val url = with(place.bundleId) {
			when {
				trailCompletionManager.placeIDLinkedToActiveTrail(this) -> "wt://trail/${trailCompletionManager.activeTrail()}"
				else -> "wt://place/${place.bundleId}"
			}
		}

		showNotification(context, NotificationType.PLACE_ALERT, title, body, R.drawable.ic_place_notification, url,
						null, MainActivity::class.java)
	}

	fun showTrailCheckInNotification(context: Context, trail: TrailBundle, message: String, completed: Boolean, iconResourceId: Int) {

		val extras = Bundle()
		// The completion flag is only added when completed is true; otherwise an empty Bundle is
		// passed and adds no extras.
		if (completed) {
			extras.putBoolean(OnlineMapFragment.SHOW_TRAIL_COMPLETED_EXTRA, true)
		}

		showNotification(context, NotificationType.CHECKIN, Theme.getInstance().getString("modules.trails.auto_checkin_title"), message, iconResourceId,
						 "wt://trail/${trail.bundleId}", extras, OnlineMapActivity::class.java)
	}

	fun showBadgeAwardedNotification(context: Context, place: PageBundle, badgeGroup: BadgeGroup) {

		// The message format receives the badge group label first and the place title second.
		showNotification(context, NotificationType.BADGE_AWARDED, Theme.getInstance().getString("modules.badges.badge_awarded_title"),
				String.format(Theme.getInstance().getString("modules.badges.badge_awarded_message"), badgeGroup.getLabel(), place.title),
				R.drawable.ic_place_notification, "wt://place/${place.bundleId}", null, MainActivity::class.java)
	}

	fun showBadgeGroupAwardedNotification(context: Context, place: PageBundle, badgeGroup: BadgeGroup) {

		showNotification(context, NotificationType.BADGE_GROUP_AWARDED, Theme.getInstance().getString("modules.badges.badge_group_awarded_title"),
				String.format(Theme.getInstance().getString("modules.badges.badge_group_awarded_message"), badgeGroup.getLabel()),
				R.drawable.ic_place_notification, "wt://place/${place.bundleId}", null, MainActivity::class.java)
	}

	fun showAllBadgeGroupsAwardedNotification(context: Context) {

		showNotification(context, NotificationType.BADGE_GROUPS_ALL_AWARDED, Theme.getInstance().getString("modules.badges.badge_group_all_awarded_title"),
				Theme.getInstance().getString("modules.badges.badge_group_all_awarded_body"), R.drawable.ic_place_notification, "wt://badges",
				null, MainActivity::class.java)
	}


	private fun showNotification(context: Context, type: NotificationType, title: String, body: String,
								 iconId: Int, url: String, extras: Bundle?, activityClass: Class<out Activity>) {

		val uri = URI.create(url)
		// When no intent can be built from the URL, the let block is skipped and no notification
		// is posted.
		val intent = uri.buildIntentFromUrl(context)
		intent?.let {

			extras?.let {
				intent.putExtras(it)
			}

			// Below O the builder gets an empty channel id, which NotificationCompat does not use
			// on those versions.
			val channelId: String = when {
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> createNotificationChannel(context, type.string)
				else -> ""
			}

			val builder = NotificationCompat.Builder(context, channelId)
					.setSmallIcon(iconId)
					.setContentTitle(title)
					.setContentText(body)
					.setStyle(NotificationCompat.BigTextStyle().bigText(body))
					.setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
					.setWhen(System.currentTimeMillis())
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
			// On O and later the channel's sound applies and a builder sound is not used, so it is
			// only set for older versions.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				builder.setSound(soundUri(context))
			}

			// Make sure the back button takes the user to the parent activity
			val taskStackBuilder = TaskStackBuilder.create(context)
			taskStackBuilder.addParentStack(activityClass)
			taskStackBuilder.addNextIntent(intent)
			// With request code 0 and FLAG_UPDATE_CURRENT, a matching existing pending intent
			// keeps its identity but has its extras replaced by this intent's extras.
			builder.setContentIntent(taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))

			val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			notificationManager.notify(type.notificationId, builder.build())
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private fun createNotificationChannel(context: Context, channelName: String): String {
		val channelId = channelName
		val description = channelName
		val importance = NotificationManager.IMPORTANCE_HIGH
		// This runs before every notification on O and later. Re-creating an existing channel id
		// leaves its importance and sound unchanged, so edits here do not reach a channel already
		// on the device.
		val channel = NotificationChannel(channelId, description, importance)

		val audioAttributes = AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.build()

		channel.setSound(soundUri(context), audioAttributes)

		channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
		with(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
			createNotificationChannel(channel)
		}

		return channelId
	}

	private fun soundUri(context: Context): Uri {
		// The resource URI combines the package name with the numeric id of the raw beep sound,
		// for use by both the channel and the pre-O builder.
		return Uri.parse("android.resource://${context.packageName}/${R.raw.beep}")
	}

}
