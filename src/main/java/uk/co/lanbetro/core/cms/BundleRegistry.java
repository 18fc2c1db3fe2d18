package uk.co.lanbetro.core.cms;

import java.util.Date;

/** Remembers which bundles were written with which last-modified value, and when content was last updated. */
public interface BundleRegistry {
    void load();
    void save();
    void clear();
    void registerBundle(String id, String lastModifiedDate);
    boolean hasBundleChanged(String id, String lastModifiedDate);
    boolean isBundleNew(String id);
    void updateLastModifiedDate(Date date);
    boolean isUpdateRequired(Date latestVersionsUpdate);
    boolean isFirstUpdateRequired();
}
