// Stand-in for the gpx-parser library (not served): a GPX waypoint bean (position, name, description).
package org.alternativevision.gpx.beans;

public class Waypoint {
    private Double mLatitude;
    private Double mLongitude;
    private String mName;
    private String mDescription;

    public Double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(Double latitude) {
        mLatitude = latitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(Double longitude) {
        mLongitude = longitude;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
