/*
 * Writes one page or place bundle to storage. It creates a fixed directory layout for the bundle
 * in the current language, writes a metadata.json describing the page, and renders the body items
 * and assets into a single index.html. It returns the media directories keyed by PathType, so
 * callers know where to save downloaded files. Paths are built from getBundlesRootPath(), the
 * bundle id and the inherited language field, and the file manager inherited from BundleWriter
 * does the writing.
 */
package uk.co.lanbetro.core.cms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.model.PageBundle;

public class PageBundleWriter extends BundleWriter {

    public PageBundleWriter(FileManager fileManager) {
        super(fileManager);
    }

    public Map<PathType, String> writeBundle(PageBundle pageBundle, List<BundleBodyItem> bodyItems, List<DownloadableAsset> assets) {
        // For bundle id 42 and language en this gives PageBundles/42,
        // PageBundles/42/en/metadata.json and PageBundles/42/en/contents/images; index.html sits
        // beside the media folders, so relative links such as images/x.jpg resolve.
        String basePath = String.format("%s/%s", getBundlesRootPath(), pageBundle.getBundleId());
        String languageBasePath = String.format("%s/%s", basePath, language);
        String metadataJsonPath = String.format("%s/metadata.json", languageBasePath);
        String contentsPath = String.format("%s/contents", languageBasePath);
        String audioPath = String.format("%s/audio", contentsPath);
        String imagesPath = String.format("%s/images", contentsPath);
        String videoPath = String.format("%s/video", contentsPath);
        String documentsPath = String.format("%s/documents", contentsPath);
        String htmlPagePath = String.format("%s/index.html", contentsPath);

        String[] pathsToCreate = {
                contentsPath,
                audioPath,
                imagesPath,
                videoPath,
                documentsPath
        };

        // Directories are created before anything is written, because a file cannot be created
        // inside a missing directory.
        for (String path : pathsToCreate) {
            createDirectoryIfNeededAtPath(path);
        }

        JSONObject json = new JSONObject();

        // A JSONException stops filling the metadata at that point, but the partly filled object
        // is still written below.
        try {
            json.put("title", pageBundle.getTitle());
            json.put("version", 0);
            String type = pageBundle.isPlace() ? "place" : "page";
            json.put("type", type);
            json.put("order", pageBundle.getOrder());

            if (pageBundle.getSection() != null) {
                json.put("section", pageBundle.getSection());
            }

            addListToMetadata(pageBundle.getApplicableContentThemeIds(), "tour", json);

            // Location, trigger and pin fields are written only for places; plain pages carry
            // title, type, order, an optional section and the tour list.
            if (pageBundle.isPlace()) {
                json.put("latitude", pageBundle.getLatitude());
                json.put("longitude", pageBundle.getLongitude());
                json.put("triggerRadius", pageBundle.getTriggerRadius());
                json.put("hasBadge", pageBundle.hasBadge());
                json.put("onMap", pageBundle.isIncludeInDefaultMap());
                json.put("pinOnly", pageBundle.isPinOnly());
                addListToMetadata(Arrays.asList(pageBundle.getBadgeGroups()), "badgeGroups", json);

                final String pinNamePrefix = "pin_";
                final String defaultPinName = "generic";
                final StringBuilder pinNameBuilder = new StringBuilder();

                // Pin name precedence: the explicit pin name, else pin_ plus the first badge
                // group, else pin_generic.
                if (pageBundle.getPinName() != null) {
                    pinNameBuilder.append(pageBundle.getPinName());
                }
                else if (pageBundle.getBadgeGroups().length > 0) {
                    pinNameBuilder.append(pinNamePrefix)
                                  .append(pageBundle.getBadgeGroups()[0]); // use group badge name if no name given for pin
                }
                else {
                    pinNameBuilder.append(pinNamePrefix)
                                  .append(defaultPinName); // use the default pin if no pin name or badge group was given
                }

                // Spaces and apostrophes are stripped and the result is lower-cased, so badge
                // group "Old Town" gives "pin_oldtown" and pin name "Red's Pin" gives "redspin".
                json.put("pinName", pinNameBuilder.toString().replace(" ", "").replace("'", "").toLowerCase());

                if (pageBundle.getBeaconId() != null) {
                    json.put("beacon", pageBundle.getBeaconId());
                }
                if (pageBundle.getSubtitle() != null) {
                    json.put("subtitle", pageBundle.getSubtitle());
                }
            }

        }
        catch (JSONException err) {
            err.printStackTrace();
        }

        getFileManager().writeToFile(json, metadataJsonPath);

        String pageHtml = generateHtml(bodyItems, assets);

        getFileManager().writeToFile(pageHtml, htmlPagePath);

        // Only the base, language and four media directories are returned; the paths of the
        // contents folder, metadata file and HTML page are not included.
        Map<PathType, String> paths = new HashMap<>();
        paths.put(PathType.Base, basePath);
        paths.put(PathType.EnBase, languageBasePath);
        paths.put(PathType.Audio, audioPath);
        paths.put(PathType.Images, imagesPath);
        paths.put(PathType.Video, videoPath);
        paths.put(PathType.Documents, documentsPath);

        return paths;
    }

    /**
     * Builds the page HTML: all TopGalleryImage assets go into one slider at the top, in list
     * order, followed by each body item rendered in order according to its type.
     */
    private String generateHtml(List<BundleBodyItem> bodyItems, List<DownloadableAsset> assets) {

        StringBuilder html = new StringBuilder();
        html.append("<html><head></head><body>");

        List<DownloadableAsset> topGalleryImages = new ArrayList<>();

        for (DownloadableAsset asset : assets) {
            if (asset.getContentType() == DownloadableAsset.ContentType.TopGalleryImage) {
                topGalleryImages.add(asset);
            }
        }

        if (topGalleryImages.size() > 0) {
            html.append("<div class='gallery-slider'><ul>");

            for (DownloadableAsset asset : topGalleryImages) {
                // Apostrophes in the caption become &apos; because the attribute is quoted with
                // single quotes; with no caption, no alt attribute is written at all.
                String alt = asset.getCaption() == null ?
                        "" :
                        String.format("alt='%s'", asset.getCaption().replace("'", "&apos;"));

                html.append(
                        String.format("<li><a href='images/%s'><img %s src='images/%s' /></a></li>",
                                asset.getRelativePath(),
                                alt,
                                asset.getRelativePath()));
            }

            html.append("</ul></div>");
        }

        for (BundleBodyItem bodyItem : bodyItems) {
            switch (bodyItem.getType()) {
                case AUDIO:
                    // Audio and document captions are inserted as they are, and a null caption
                    // becomes an empty string.
                    html.append(String.format("<div class='app-audio'><audio src='audio/%s' controls></audio>%s</div>",
                            bodyItem.getAsset().getRelativePath(),
                            bodyItem.getCaption() == null ? "" : bodyItem.getCaption()));

                    break;
                case DOCUMENT:
                    // Renders the caption as link text, followed by a dash and the item's data.
                    html.append(String.format("<div class='app-document'><a href='documents/%s'>%s</a> - %s</div>",
                            bodyItem.getAsset().getRelativePath(),
                            bodyItem.getCaption() == null ? "" : bodyItem.getCaption(),
                            bodyItem.getData()));

                    break;
                case HTML:
                    html.append(bodyItem.getData());
                    break;
                case COLLAPSE:
                    // Both headers come from the item's info map; String.format writes "null" for
                    // a missing key.
                    html.append(String.format("<div class='collapsible mceNonEditable'>" +
                            "<p class='collapsed-title mceEditable highlight-uneditable'>%s</p>" +
                            "<p class='expanded-title mceEditable highlight-uneditable'>%s</p>" +
                            "<div class='content mceEditable'>%s</div>" +
                            "</div>",
                            bodyItem.getInfo().get("revealHeader"),
                            bodyItem.getInfo().get("hideHeader"),
                            bodyItem.getData()));
                    break;
                case IMAGE:
                    // Each image body item gets its own single-item gallery slider, unlike the
                    // combined top gallery.
                    String alt = bodyItem.getCaption() == null ?
                            "" :
                            String.format("alt='%s'", bodyItem.getCaption().replace("'", "&apos;"));

                    html.append(
                            String.format("<div class='gallery-slider'><ul><li><a href='images/%s'><img %s src='images/%s' /></a></li></ul></div>",
                                    bodyItem.getAsset().getRelativePath(),
                                    alt,
                                    bodyItem.getAsset().getRelativePath()));
                    break;
                case YOUTUBE:
                    // The item's data is used as the video id in the embed URL.
                    html.append(
                            String.format("<div class='youtube'><iframe src='https://www.youtube.com/embed/%s' frameborder='0' allowfullscreen></iframe></div>",
                                    bodyItem.getData()));
                    break;
            }
        }

        html.append("</body></html>");

        return html.toString();
    }

    public String getBundlesRootPath() {
        return "PageBundles";
    }
}
