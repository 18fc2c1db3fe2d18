/*
 * Reads the badges bundle's metadata and turns its stored groups into BadgeGroup objects on
 * request. readMetadata runs on each loadBundle and replaces the held array; getBadgeGroups then
 * builds new objects from it on every call.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.lanbetro.core.activities.classes.BadgeGroup;

/**
 * The single bundle in BadgeGroups, as BadgeBundleWriter writes it: metadata "groups", each with
 * id, name, image (relative to contents/), places (place bundle ids) and optional order and
 * hidden.
 */
public class BadgesBundle extends LanbeTroBundle {
    public static final String CONTAINER = "BadgeGroups";
    public static final String BUNDLE_ID = "badges";

    private JSONArray mGroups = new JSONArray();

    public BadgesBundle(Context context, String bundleId) {
        super(context, bundleId);
    }

    @Override
    protected String getContainer() {
        return CONTAINER;
    }

    @Override
    protected void readMetadata(JSONObject json) {
        JSONArray groups = json.optJSONArray("groups");
        // A missing or non-array "groups" leaves an empty array, so getBadgeGroups returns an
        // empty list.
        mGroups = groups == null ? new JSONArray() : groups;
    }

    /** In stored order. */
    public List<BadgeGroup> getBadgeGroups() {
        List<BadgeGroup> badgeGroups = new ArrayList<>();
        for (int i = 0; i < mGroups.length(); i++) {
            JSONObject group = mGroups.optJSONObject(i);
            String id = string(group, "id", "");
            // The name falls back to the id, and the id to an empty string.
            BadgeGroup badgeGroup = new BadgeGroup(id, string(group, "name", id), string(group, "image", ""),
                    new ArrayList<>(strings(group.optJSONArray("places"))), this);
            // A group without a stored order takes its array position; for example, the third
            // group gets 2.
            badgeGroup.setOrder(group.optInt("order", i));
            badgeGroup.setHideOnBadgeGroupsScreen(group.optBoolean("hidden"));
            badgeGroups.add(badgeGroup);
        }
        return badgeGroups;
    }
}
