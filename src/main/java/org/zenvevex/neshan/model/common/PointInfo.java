package org.zenvevex.neshan.model.common;

import android.content.Context;

import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.util.StringUtils;
import org.talsario.core.MapPos;

/**
 * What the point sheet shows of a stored point: its own title (kept before the sheet puts the
 * layer title on the item), its layer as type (20000 = the user's own places), creator, editor
 * and validation state.
 */
public class PointInfo {

    private final PoiItem item;
    private final String title;

    public PointInfo(PoiItem item) {
        this.item = item;
        this.title = item.getTitle();
    }

    public int getId() {
        return item.getId();
    }

    public int getType() {
        return item.getLayerId();
    }

    public MapPos getPosition() {
        return item.getPosition();
    }

    public String getTitle() {
        return title;
    }

    /**
     * The item's current title (the layer title once the sheet has loaded it), followed by the
     * distance from the user once updateDistance has measured it.
     */
    public String getSubtitle() {
        String subtitle = item.getTitle();
        if (item.getDistance() >= 0)
            subtitle = (subtitle == null ? "" : subtitle + " - ") + StringUtils.formatDistance(item.getDistance());
        return subtitle;
    }

    public int getCreatorId() {
        return item.getPlayerId();
    }

    public String getCreatorName() {
        return item.getPlayerName();
    }

    public int getEditorId() {
        return item.getEditorId();
    }

    public String getEditorName() {
        return item.getEditorName();
    }

    public String getIconName() {
        return item.getIconType();
    }

    /**
     * A transparent point awaits validation.
     */
    public boolean isPending() {
        return item.isTransparent();
    }

    /**
     * Others validate a point: not the user who created or last edited it.
     */
    public boolean needsValidation(Context context) {
        int me = UserProfile.getInstance(context).getPlayerId();
        return me == 0 || (item.getPlayerId() != me && item.getEditorId() != me);
    }

    /**
     * The user's vote is stored on the point (is_validate).
     */
    public boolean isVotedToday(Context context) {
        return item.isValidated();
    }

    /**
     * Only a point the server knows can be reported.
     */
    public boolean isReportable() {
        return item.getServerId() > 0;
    }

    /**
     * A signed-in user edits his own points; from level 2 on, any point.
     */
    public boolean canEdit(Context context) {
        UserProfile profile = UserProfile.getInstance(context);
        if (!profile.isLoggedIn())
            return false;
        int me = profile.getPlayerId();
        return item.getPlayerId() == me || item.getEditorId() == me || profile.getLevel() >= 2;
    }

    public void updateDistance(Context context, MapPos userPosition) {
        if (userPosition != null && item.getPosition() != null)
            item.setDistance(userPosition.distanceFromPoint(item.getPosition()));
    }
}
