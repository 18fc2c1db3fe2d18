/*
 * Describes one piece of remote content: where to fetch it (mUrl), where the downloader saves it
 * (mPath), the path that page HTML links to under the bundle's media folders (mRelativePath), its
 * kind, and what to do with it. Lists of these are persisted with Gson, which serialises the
 * fields by name.
 */
package uk.co.lanbetro.core.cms;

import java.util.Date;

public class DownloadableAsset {
    private ContentType mContentType;
    private String mRelativePath;
    /**
     * Set apart from the constructors; ContentDownloader passes it to FileManager.writeToFile, so
     * in BundleFileManager it is resolved against the base path.
     */
    private String mPath;
    private String mUrl;
    private String mResourceId;
    private String mCaption;
    private String mParent;
    private Long mSize;
    private Date mLastUpdated;
    private ContentAction mAction;

    public enum ContentType {
        Image,
        TopGalleryImage,
        Audio,
        Video,
        KML,
        Icon,
        Trail,
        Page,
        Document
    }

    public enum ContentAction {
        None,
        Download,
        DownloadThenCropToIcon,
        Delete
    }

    public DownloadableAsset(String relativePath, String url, ContentType contentType) {
        mRelativePath = relativePath;
        // Spaces are escaped for the URL, so "a b.jpg" becomes "a%20b.jpg"; a null url throws
        // NullPointerException here, whereas setUrl stores its argument unchanged.
        mUrl = url.replace(" ", "%20");
        mContentType = contentType;
    }

    public DownloadableAsset(String relativePath, String url, ContentType contentType, String resourceId, Date lastUpdated){
        mRelativePath = relativePath;
        mUrl = url.replace(" ", "%20");
        mContentType = contentType;
        mResourceId = resourceId;
        mLastUpdated = lastUpdated;
    }

    public String getRelativePath() {
        return mRelativePath;
    }

    public String getUrl() {
        return mUrl;
    }

    public ContentType getContentType() {
        return mContentType;
    }

    public String getCaption() { return mCaption;}

    public void setCaption(String caption) { mCaption = caption;}

    public void setPath(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public void setResourceId(String resourceId) {
        mResourceId = resourceId;
    }

    public String getResourceId() {
        return mResourceId;
    }

    public void setSize(Long size) {
        mSize = size;
    }

    public Long getSize() {
        return mSize;
    }

    public void setLastUpdated(Date lastUpdated) {
        mLastUpdated = lastUpdated;
    }

    public Date getLastUpdated() {
        return mLastUpdated;
    }

    public String getParent() {
        return mParent;
    }

    public void setParent(String parent) {
        mParent = parent;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public ContentAction getAction() { return mAction; }

    public void setAction(ContentAction action) {
        mAction = action;
    }
}
