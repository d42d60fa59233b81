// Plain stand-in for the Adobe Mobile analytics SDK (not served by any registry): keeps the privacy
// status it is given and writes each tracked state, action, media and lifecycle call to
// android.util.Log (tag "AdobeMobile"); when opted out nothing is tracked.
package com.adobe.mobile;

public class MediaSettings {
    public String name;
    public double length;
    public String playerName;
    public String playerID;
    public String milestones;
    public boolean segmentByMilestones;
    public int completeCloseOffsetThreshold;

    @Override
    public String toString() {
        return "MediaSettings{" + name + ", length " + length + ", " + playerName + ", milestones " + milestones + "}";
    }
}
