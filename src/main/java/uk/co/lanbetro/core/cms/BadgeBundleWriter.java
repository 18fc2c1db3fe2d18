/*
 * Builds the badge-groups metadata from a list of places and a JSON list of group descriptions,
 * then writes it into the badges bundle. Each group's tag is matched against every place's badge
 * groups to collect place ids, so the work grows with groups times places. Folder layout and file
 * writing come from BundleWriter.
 */
package uk.co.lanbetro.core.cms;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.model.BadgesBundle;
import uk.co.lanbetro.core.model.PageBundle;

/**
 * Writes the single badge-groups bundle, BadgeGroups/badges/<language>/metadata.json, whose
 * "groups" BadgesBundle reads back.
 */
public class BadgeBundleWriter extends BundleWriter {

    public BadgeBundleWriter(FileManager fileManager) {
        super(fileManager);
    }

    /**
     * groups holds {tag, tagName, filename}; each group lists the places whose badge groups hold
     * its tag, and its image is filename + ".png" in contents/. replaceExisting deletes the old
     * bundle (all languages) first.
     */
    public Map<PathType, String> writeBundle(List<PageBundle> places, JSONArray groups, boolean replaceExisting) {
        if (replaceExisting) {
            // Deleting the bundle folder removes every language's copy, not just the current one.
            getFileManager().deletePath(getBundlesRootPath() + "/" + BadgesBundle.BUNDLE_ID);
        }
        Map<PathType, String> paths = createBundleFolders(BadgesBundle.BUNDLE_ID);
        JSONObject json = new JSONObject();

        try {
            JSONArray badgeGroups = new JSONArray();
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                String tag = group.getString("tag");

                JSONArray placeIds = new JSONArray();
                for (PageBundle place : places) {
                    // The tag match is exact and case-sensitive; a place whose badge groups hold
                    // no listed tag appears in no group.
                    if (Arrays.asList(place.getBadgeGroups()).contains(tag)) {
                        placeIds.put(place.getBundleId());
                    }
                }

                // Missing tagName or filename fall back to the tag, so a group with only tag oak
                // gets name oak and image oak.png.
                badgeGroups.put(new JSONObject()
                        .put("id", tag)
                        .put("name", group.optString("tagName", tag))
                        .put("image", group.optString("filename", tag) + ".png")
                        .put("places", placeIds));
            }

            json.put("title", "Badges");
            json.put("version", 0);
            json.put("type", "badges");
            json.put("groups", badgeGroups);
        }
        catch (JSONException err) {
            // A group without a tag throws before any top-level key is put, so the metadata is
            // then written as an empty object.
            err.printStackTrace();
        }

        // Only the current language folder receives the file.
        getFileManager().writeToFile(json, paths.get(PathType.EnBase) + "/metadata.json");
        return paths;
    }

    @Override
    public String getBundlesRootPath() {
        return BadgesBundle.CONTAINER;
    }
}
