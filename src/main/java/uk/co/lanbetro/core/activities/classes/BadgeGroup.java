/*
 * Holds one badge group read from a badges bundle: its label, image file name and the ids of the
 * place bundles it covers. The image path and the place list are resolved on demand against the
 * owning BadgesBundle, which must supply both its content folder and a context. getPlaces keeps
 * only the page bundles whose ids are listed and sorts them for display. Order and the hide flag
 * are set after construction through their setters.
 */
package uk.co.lanbetro.core.activities.classes;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.BadgesBundle;
import uk.co.lanbetro.core.model.PageBundle;

public class BadgeGroup {

    private String mId;
    private final String mName;
    private String mImagePath;
    private ArrayList<String> mPlaceBundleIds;
    private BadgesBundle mFromBadgesBundle;
    private int mOrder;
    private boolean mHideOnBadgeGroupsScreen;

    /**
     * Order and the hide flag are not taken here, so they stay 0 and false until their setters
     * run.
     */
    public BadgeGroup( String id, String name, String image, ArrayList<String> places,
                       BadgesBundle badgesBundle )
    {
        mId = id;
        mName = name;
        mImagePath = image;
        mPlaceBundleIds = places;
        mFromBadgesBundle = badgesBundle;
    }

    public String getLabel() { return mName; }

    public String getId() {
        return mId;
    }

    /**
     * Joins the stored relative image name to the bundle's content folder, so a folder of /x and
     * an image of a.png give /x/a.png.
     */
    public String getBadgeImagePath() {
        File bundlePath = mFromBadgesBundle.getPathToBundleContent();
        File file = new File( bundlePath, mImagePath );
        return file.getAbsolutePath();
    }

    public ArrayList<PageBundle> getPlaces() {
        Context context = mFromBadgesBundle.getContext();
        ArrayList<PageBundle> pageBundles = LanbeTroBundleManager.getBundles(
                context, "PageBundles", "place", PageBundle.class);

        ArrayList<PageBundle> places = new ArrayList<>();
        for (PageBundle bundle : pageBundles) {
            if (mPlaceBundleIds.contains(bundle.getBundleId())) {
                places.add(bundle);
            }
        }

        // Sort by order, and by title when both orders are 0
        Collections.sort(places, new Comparator<PageBundle>() {
            @Override
            public int compare(PageBundle firstPlace, PageBundle secondPlace) {
                // Titles decide only when both orders are 0, compared without case; otherwise the
                // lower order comes first, so order 0 sorts before order 3.
                if ((firstPlace.getOrder() == 0) && (secondPlace.getOrder() == 0)) {
                    return firstPlace.getTitle().compareToIgnoreCase( secondPlace.getTitle() );
                }
                return Integer.compare(firstPlace.getOrder(), secondPlace.getOrder());
            }
        });

        return places;
    }

    /**
     * Counts the listed ids rather than the matched bundles, so an id with no matching page bundle
     * still counts and this can exceed getPlaces().size().
     */
    public int getNumberOfPlaces() {
        return mPlaceBundleIds.size();
    }

    public String getImageFileName() {
        return mImagePath;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        this.mOrder = order;
    }

    public boolean isHideOnBadgeGroupsScreen() {
        return mHideOnBadgeGroupsScreen;
    }

    public void setHideOnBadgeGroupsScreen(boolean hideOnBadgeGroupsScreen) {
        this.mHideOnBadgeGroupsScreen = hideOnBadgeGroupsScreen;
    }

}
