/*
 * Handles taps on the map's event markers. accept picks out Point elements whose "__class_name"
 * metadata is "EventLayer", which is how EventLayerManager.addEventPoint tags them. It reads their
 * title, description and type metadata and asks MainActivity2 to show the event's details on the
 * UI thread. The type string is turned back into a MapEventType and mapped to a drawable by
 * getEventIcon. Each instance is also the data source of one per-zoom-level VectorLayer, so one
 * object both holds the elements and filters taps on them.
 */
package org.zenvevex.neshan.layers;

import android.content.Context;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.ElementFilter;
import org.zenvevex.map.overlay.MarkerDataSource;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.model2.MapEvent;
import org.talsario.vectorelements.Point;
import org.talsario.vectorelements.VectorElement;

public class EventClickListener extends MarkerDataSource implements ElementFilter {
    /**
     * The context must be a MainActivity2, because accept casts it to that class for every
     * accepted point.
     */
    private final Context context;

    public EventClickListener(Context context) {
        super(MapView.projection);
        this.context = context;
    }

    @Override

    public boolean accept(final VectorElement element) {
        // Only tagged points return true; any other element returns false, including the lines and
        // polygons drawn for events. The detail call goes through runOnUiThread, so it runs on the
        // UI thread whichever thread calls accept.
        if ((element instanceof Point) && element.getMetaDataElement("__class_name").equalsIgnoreCase("EventLayer")) {
            ((MainActivity2) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity2) context).showEventDetail(
                            element.getMetaDataElement("Title"),
                            element.getMetaDataElement("Description"),
                            getEventIcon(MapEvent.MapEventType.valueOf(element.getMetaDataElement(("Type")))),
                            element.getGeometry().getCenterPos());
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Groups event types onto shared icons; for example, Accident and Warning both give
     * event_alert. Types without a case, such as CustomType, fall to the default and give 0.
     */
    private int getEventIcon(MapEvent.MapEventType eventType) {
        switch (eventType) {
            case DrillingOperations:
            case ConstructionOperations:
            case RoadBuildingOperations:
                return R.drawable.event_construction;

            case Warning:
            case Accident:
                return R.drawable.event_alert;

            case ReligiousBoards:
            case WayBlocked:
            case Parade:
                return R.drawable.event_blocked;

            case SpacialEventPurple:
                return R.drawable.event_spacial_purple;
            case SpacialEventGreen:
                return R.drawable.event_spacial_green;
            case SpacialEventOrange:
                return R.drawable.event_spacial_orange;
            case SpacialEventRed:
                return R.drawable.event_spacial_red;

            default:return 0;
        }
    }
}
