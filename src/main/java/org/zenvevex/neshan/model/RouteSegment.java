/*
 * Turns one route line plus per-segment router data into a navigation segment: its geometry as a
 * JTS LineString, its start bearing, its display name, speed cameras snapped onto it, and a queue
 * of spoken Persian prompts. The constructor does all the work in order. Geometry comes first,
 * then the router fields for the entry at the same index, then prompts built from the entries
 * after it, so lineDistance and osrmLineDistance are set before buildInstructions reads them.
 * Callers later mark the segment passed, take prompts from the queue, and use the length-indexed
 * line to get bearings at positions on it.
 */
package org.zenvevex.neshan.model;

import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.linearref.LengthIndexedLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.zenvevex.neshan.routing.instruction.CarInstruction;
import org.zenvevex.neshan.routing.cache.RoutingUtils.RoadType;
import org.zenvevex.neshan.util.GeoUtils;
import org.talsario.core.MapPos;
import org.talsario.vectorelements.Line;
import org.talsario.wrappedcommons.MapPosVector;

/**
 * Enriched Line model with helper methods (geometry, instructions, speed cameras, etc.).
 */
public class RouteSegment {
    /**
     * One factory is shared by every instance and is used only to build the LineString from the
     * line's positions.
     */
    private static final GeometryFactory geometryFactory = new GeometryFactory();
    /**
     * Bearing of the first edge, from the first to the second position, normalized and fixed at
     * construction.
     */
    private final float firstDegree;
    private int id;
    private Line line;
    private float lineDegree;
    private MapPos firstPoint;
    private MapPos lastPoint;
    private String lineName;
    private int iconResId;
    private boolean linePassed;
    private RoadType wayType;
    private LineString lineString;
    /**
     * Length of the built LineString in the coordinate units of the map positions; the prompt
     * thresholds (50, 150, 250 and so on) compare against it.
     */
    private double lineDistance;
    private int travelDuration;
    /**
     * Distance reported by the router entry for this segment; turn prompts need both this and
     * lineDistance to be above 250.
     */
    private double osrmLineDistance;
    private LengthIndexedLine lengthIndexedLine;
    /**
     * Holds prompts in insertion order. peek() returns the first one added, so every duplicate
     * check below compares against that head, not the latest entry.
     */
    private LinkedList<Instruction> instructions = new LinkedList<>();
    private List<MapPos> speedCameras = new ArrayList<>();

    /**
     * The line needs at least two positions, because index 1 is read. lineData must hold a
     * CarInstruction or null at idx, or the cast throws.
     */
    public RouteSegment(int idx, Line lineParam, List<org.zenvevex.neshan.routing.instruction.RouteSegment> lineData, String routerName) {
        this.id = idx;
        this.line = lineParam;
        MapPosVector posVector = line.getPoses();
        this.lastPoint = posVector.get((int) posVector.size() - 1);
        this.firstPoint = posVector.get(0);
        this.firstDegree = GeoUtils.normalizeAngle(GeoUtils.bearingBetween(firstPoint, posVector.get(1)));
        this.lineString = buildLineString(line);
        lengthIndexedLine = new LengthIndexedLine(lineString);
        lineDistance = lineString.getLength();

        // A null entry leaves name, icon, way type, duration and router distance at their
        // defaults.
        CarInstruction segment = (CarInstruction) lineData.get(idx);
        if (segment != null) {
            for (SpeedCameraDetails speedCamera : segment.getSpeedCameras()) {
                MapPos speedCameraPoint = new MapPos(speedCamera.getX(), speedCamera.getY());
                // Cameras for which the snapping call, with 50.0 as its limit, returns null are
                // dropped.
                MapPos speedCameraOnLine = GeoUtils.snapToLine(speedCameraPoint, lineString, 50.0, null);
                if (speedCameraOnLine != null) {
                    speedCameras.add(speedCameraOnLine);
                }
            }

            this.iconResId = segment.getIconResId();
            // valueOf throws IllegalArgumentException when the router's way type is not the name
            // of a RoadType constant.
            this.wayType = RoadType.valueOf(segment.getWayType());
            this.lineName = withStreetName(segment.getName(), wayType);
            this.travelDuration = segment.getDuration();
            this.osrmLineDistance = segment.getRealDistance();
        }
        // A router name holding n or e in either case is cleared, so the last segment's prompts
        // then use the default destination wording instead of a name.
        if (routerName != null && (routerName.toLowerCase().contains("n") || routerName.toLowerCase().contains("e"))) {
            routerName = null;
        }
        // The router name goes in as streetName; only the last-segment branch uses it.
        buildInstructions(idx, lineData, routerName);
    }

    public float getFirstDegree() {
        return firstDegree;
    }

    public int getId() {
        return id;
    }

    public MapPos getFirstPoint() {
        return firstPoint;
    }

    public MapPos getLastPoint() {
        return lastPoint;
    }

    public String getLineName() {
        return this.lineName;
    }

    public int getIconResId() {
        return iconResId;
    }

    public RoadType getWayType() {
        return wayType;
    }

    public double getLineDistance() {
        return lineDistance;
    }

    public LineString getLineString() {
        return lineString;
    }

    public boolean isLinePassed() {
        return linePassed;
    }

    public void setLinePassed(boolean linePassed) {
        this.linePassed = linePassed;
    }

    public int getTravelDuration() {
        return travelDuration;
    }

    /**
     * Returns the live list, not a copy, so polling it removes prompts for every holder of this
     * segment.
     */
    public Queue<Instruction> getInstructions() {
        return instructions;
    }

    /**
     * Also the live list; sortSpeedCamerasByDistance reorders it in place.
     */
    public List<MapPos> getSpeedCameras() {
        return speedCameras;
    }

    /**
     * Builds one coordinate per line position, in the same order, using only x and y.
     */
    private LineString buildLineString(Line line) {
        Coordinate[] coordinates;
        MapPosVector posVector = line.getPoses();
        coordinates = new Coordinate[(int) posVector.size()];
        for (int i = 0; i < posVector.size(); i++) {
            MapPos pos = posVector.get(i);
            coordinates[i] = new Coordinate(pos.getX(), pos.getY());
        }
        return geometryFactory.createLineString(coordinates);
    }

    /**
     * index is moved one ahead, so currentIp is the next entry and nextIp the entry after that;
     * either stays null past the end of the list. Each Instruction gets an ordinal from count, a
     * distance value that later head checks compare against, and its text.
     */
    private void buildInstructions(int index, List<org.zenvevex.neshan.routing.instruction.RouteSegment> carInstructionLines, String streetName) {

        double idParamDistance = lineString.getLength();

        index = index + 1;
        CarInstruction currentIp = null;
        CarInstruction nextIp = null;
        if (index < carInstructionLines.size()) {
            currentIp = (CarInstruction) carInstructionLines.get(index);
        }
        if (index + 1 < carInstructionLines.size()) {
            nextIp = (CarInstruction) carInstructionLines.get(index + 1);
        }
        int count = 0;
        // The first segment (original index 0) gets no prompts at all when it is shorter than 50.
        if (this.lineDistance < 50 && index - 1 == 0) {
            return;
        }
        // Taken when this segment's index is size minus two, so currentIp is the list's final
        // entry. With five entries, this is segment 3.
        if (index + 1 == carInstructionLines.size()) {
            // A name that already holds one of these five street-type words gets the
            // destination-in-street phrasing.
            if (streetName != null && (streetName.contains("کوچه") || streetName.contains("میدان") || streetName.contains("بزرگراه") || streetName.contains("خیابان") || streetName.contains("آزادراه"))) {
                if (this.lineDistance > 150) {
                    // The head prompt sits at the full length and is spoken 80 short: for a length
                    // of 780, the text says 700.
                    instructions.add(new Instruction(0, this.lineDistance, formatDistance(this.lineDistance - 80) + " با  مقصد در " + streetName + "، فاصله دارید."));
                    count++;
                }
                // With the head at the full length L, the gap to 600 exceeds 1000 only when L
                // passes 1600. L of 1200 gives a gap of 600 and no prompt; L of 1700 adds one.
                if (lineDistance > 1000 && (instructions.peek() == null || Math.abs(instructions.peek().getDistance() - 600) > 1000)) {
                    instructions.add(new Instruction(count, 600, formatDistance(500) + " با  مقصد در " + streetName + "، فاصله دارید."));
                    count++;
                }
                // Likewise, with the head at L, L must exceed 500: a 450 segment gets the head
                // prompt but no 300 prompt.
                if (lineDistance > 300 && (instructions.peek() == null || Math.abs(instructions.peek().getDistance() - 300) > 200)) {
                    instructions.add(new Instruction(count, 300, formatDistance(200) + " با  مقصد در " + streetName + "، فاصله دارید."));
                    count++;
                }
                // Every last segment gets the arrival prompt at 10, whatever its length.
                instructions.add(new Instruction(count, 10, " به مقصد در " + streetName + "، رسیدید."));
            } else {
                if (this.lineDistance > 150) {
                    // Uses the same three length checks as above, putting the name straight into
                    // the text, or a default word when the name is null or empty.
                    instructions.add(new Instruction(0, this.lineDistance, formatDistance(this.lineDistance - 80) + " با " + (streetName == null || "".equals(streetName) ? " مقصد " : streetName) + "، فاصله دارید."));
                    count++;
                }
                if (lineDistance > 1000 && (instructions.peek() == null || Math.abs(instructions.peek().getDistance() - 600) > 1000)) {
                    instructions.add(new Instruction(count, 600, formatDistance(500) + " با " + (streetName == null || "".equals(streetName) ? " مقصد " : streetName) + "، فاصله دارید."));
                    count++;
                }
                if (lineDistance > 300 && (instructions.peek() == null || Math.abs(instructions.peek().getDistance() - 300) > 200)) {
                    instructions.add(new Instruction(count, 300, formatDistance(200) + " با " + (streetName == null || "".equals(streetName) ? " مقصد " : streetName) + "، فاصله دارید."));
                    count++;
                }
                instructions.add(new Instruction(count, 10, " به " + (streetName == null || "".equals(streetName) ? " مقصد " : streetName) + "، رسیدید."));
            }
        } else {
            // Only the first segment announces what follows at its full length, choosing the
            // wording from the names of this entry, the next entry and the entry after that.
            if (index == 1 && carInstructionLines.get(index - 1) != null) {
                CarInstruction thisIp = (CarInstruction) carInstructionLines.get(index - 1);
                // An empty own name, or no next entry, falls through to this entry's plain
                // navigation text.
                if (currentIp != null && !"".equals(thisIp.getName())) {
                    // When both entries are named and the names differ, the prompt announces
                    // heading toward the next name, using the short text.
                    if (!currentIp.getName().equals("") && !currentIp.getName().equals(thisIp.getName())) {
                        instructions.add(new Instruction(0, idParamDistance, "در " + thisIp.getName() + " ، به سمتِ " + currentIp.getName() + " بعد از " + formatDistance(idParamDistance) + currentIp.getShortNavigationText()));
                        count++;
                    } else if (!thisIp.getName().equals(currentIp.getName())) {
                        instructions.add(new Instruction(0, idParamDistance, " در " + thisIp.getName() + "، بعد از " + formatDistance(idParamDistance) + currentIp.getNavigationText()));
                        count++;
                    } else if (nextIp != null && thisIp.getModifier() != 4) {
                        instructions.add(new Instruction(0, idParamDistance, " در " + thisIp.getName() + "، بعد از " + formatDistance(currentIp.getRealDistance() + idParamDistance) + nextIp.getNavigationText()));
                        count++;
                    } else if (thisIp.getModifier() == 4 && nextIp != null && !nextIp.getName().equals("")) {
                        instructions.add(new Instruction(0, idParamDistance, "در " + thisIp.getName() + " ، به سمتِ " + nextIp.getName() + "، به مسیر خود ادامه دهید. "));
                        count++;
                    } else if (thisIp.getModifier() != 4 || nextIp != null) {
                        // nothing to announce here
                    } else {
                        // Reached only when this entry's modifier is 4 and there is no entry after
                        // the next one.
                        instructions.add(new Instruction(0, idParamDistance, "در " + thisIp.getName() + "، به مسیر خود ادامه دهید. "));
                        count++;
                    }
                } else {
                    instructions.add(new Instruction(0, idParamDistance, thisIp.getNavigationText()));
                    count++;
                }
            }
            // Reads this segment's entry again for every segment, because the earlier variable was
            // local to the first-segment block.
            CarInstruction thisIp = (CarInstruction) carInstructionLines.get(index - 1);
            // A turn is announced when the next name differs, the own name is empty, the next
            // entry's modifier is 0, or either entry has type 10, 11 or 16. Otherwise only a
            // continue prompt is possible below.
            if (currentIp != null && (thisIp == null || !currentIp.getName().equals(thisIp.getName()) || "".equals(thisIp.getName()) || currentIp.getModifier() == 0 || currentIp.getType() == 10 || currentIp.getType() == 11 || currentIp.getType() == 16 || thisIp.getType() == 10 || thisIp.getType() == 11 || thisIp.getType() == 16)) {
                // This is the modifier 4 path, unless the next entry has type 11.
                if (currentIp.getModifier() == 4 && currentIp.getType() != 11) {
                    // The early prompt sits 150 before the end after a type 11 entry, and 80
                    // before it otherwise: a length of 400 gives 320, and the text says 300.
                    if (lineDistance > 250 && osrmLineDistance > 250) {
                        if (thisIp != null && thisIp.getType() == 11) {
                            instructions.add(new Instruction(count, idParamDistance - 150, " بعد از " + formatDistance(idParamDistance - 150) + currentIp.getNavigationText()));
                        } else
                            instructions.add(new Instruction(count, idParamDistance - 80, " بعد از " + formatDistance(idParamDistance - 80) + currentIp.getNavigationText()));
                        count++;
                    }
                    // Entries in this path reuse the current count. For 300 < L < 500, a 300
                    // prompt is added if the head is far enough away. Otherwise a 600 prompt is
                    // added whenever the head is missing or more than 800 from 600, which also
                    // holds for a 200 segment with nothing added yet.
                    if (lineDistance < 500 && lineDistance > 300 && (instructions.peek() == null || Math.abs(instructions.peek().getDistance() - 300) > 200)) {
                        instructions.add(new Instruction(count, 300, formatDistance(200) + currentIp.getNavigationText()));
                    } else if (instructions.peek() == null || Math.abs(instructions.peek().getDistance() - 600) > 800) {
                        instructions.add(new Instruction(count, 600, formatDistance(500) + currentIp.getNavigationText()));
                    }
                    // When the next entry is short (router distance below 250) and the entry after
                    // it is not type 3, that entry's prompt is chained at distance 0.
                    if (nextIp != null && nextIp.getType() != 3 && currentIp.getRealDistance() < 250) {
                        instructions.add(new Instruction(count, 0, (currentIp.getRealDistance() / 100 * 100 > 0 ? (" بعد از " + (formatDistance(currentIp.getRealDistance()) + " ")) : " ") + nextIp.getNavigationText()));
                    }
                } else {
                    if (lineDistance > 250 && osrmLineDistance > 250) {
                        // Skipped for the first segment, whose full-length prompt came from the
                        // block above.
                        if (index - 1 > 0) {
                            if (thisIp != null && thisIp.getType() == 11) {
                                instructions.add(new Instruction(count, idParamDistance - 150, " بعد از " + formatDistance(idParamDistance - 150) + currentIp.getNavigationText()));
                            } else
                                instructions.add(new Instruction(count, idParamDistance - 80, " بعد از " + formatDistance(idParamDistance - 80) + currentIp.getNavigationText()));
                            count++;
                        }
                        // Adds a 650 prompt spoken as 500, which needs no head or a head more than
                        // 1000 from 650.
                        if (lineDistance > 1000 && (instructions.peek() == null || Math.abs(instructions.peek().getDistance() - 650) > 1000)) {
                            instructions.add(new Instruction(count, 650, formatDistance(500) + currentIp.getNavigationText()));
                            count++;
                        }
                        // Adds a 300 prompt spoken as 200 with the short text, for lengths over
                        // 500.
                        if (lineDistance > 500 && (instructions.peek() == null || Math.abs(instructions.peek().getDistance() - 300) > 200)) {
                            instructions.add(new Instruction(count, 300, formatDistance(200) + currentIp.getShortNavigationText()));
                            count++;
                        }
                    }
                    // When the next entry is short and the entry after it is over 100, both
                    // prompts are joined in one text at 30; otherwise only the short text is used.
                    if (nextIp != null && currentIp.getRealDistance() < 250 && nextIp.getRealDistance() > 100) {
                        instructions.add(new Instruction(count, 30, (currentIp.getShortNavigationText() +
                                (currentIp.getRealDistance() / 100 * 100 > 0 ? " و بعد از " + formatDistance(currentIp.getRealDistance()) + " " : " و سپس، ") + nextIp.getNavigationText())));
                    } else {
                        instructions.add(new Instruction(count, 30, currentIp.getShortNavigationText()));
                    }
                }
            } else if (currentIp != null && idParamDistance > 200) {
                if (!"".equals(currentIp.getName())) {
                    instructions.add(new Instruction(count, 30, "در " + currentIp.getName() + "، ادامه دهید."));
                } else {
                    instructions.add(new Instruction(count, 30, "به مسیر خود ادامه دهید."));
                }
            }
        }
    }

    /**
     * Below 1000 the value is floored to hundreds: 780 gives "700", and 0 to 99 gives the "a
     * little more" wording. From 1000 up it rounds to whole kilometres, except that values between
     * 1.5 and 2 km use the one-and-a-half wording: 2499 gives 2. Locale.US
     * keeps the digits Latin.
     */
    private String formatDistance(double distance) {
        String modifiedS;
        if (distance < 1000) {
            int d = (int) (distance / 100) * 100;
            if (d > 0) {
                modifiedS = String.format(Locale.US, " %d مترِ دیگر،", d);
            } else {
                modifiedS = " کمی دیگر ";
            }
        } else {
            double km = distance / 1000D;

            // The bounds are strict: exactly 1500 rounds to 2, and exactly 2000 gives 2.
            if (km > 1.5 && km < 2) {
                modifiedS = " یک و نیم کیلومترِ دیگر ";
            } else {
                modifiedS = String.format(Locale.US, " %d  کیلومترِ دیگر،", (int) Math.round(km));
            }
        }
        return modifiedS;
    }

    /**
     * Prefixes the road type's display name unless the name is empty, already holds that display
     * name or one of the listed road words, or the way type is a link or unclassified. name and
     * wayType must not be null, since both are dereferenced.
     */
    private String withStreetName(String name, RoadType wayType) {
        if (!"".equals(name)
                && !name.contains(wayType.getDisplayName())
                && !name.contains("بلوار")
                && !name.contains("بزرگراه")
                && !name.contains("خیابان")
                && !name.contains("آزادراه")
                && !name.contains("میدان")
                && !name.contains("کوچه")
                && !name.contains("فلکه")

                && !name.contains("کنارگذر")
                && !name.contains("خروجی")
                && !name.contains("کندرو")
                && !name.contains("ورودی")
                && wayType != RoadType.trunk_link
                && wayType != RoadType.motorway_link
                && wayType != RoadType.primary_link
                && wayType != RoadType.secondary_link
                && wayType != RoadType.tertiary_link
                && wayType != RoadType.unclassified
        ) {
            return wayType.getDisplayName() + " " + name;
        }

        return name;
    }

    public LengthIndexedLine getLengthIndexedLine() {
        return lengthIndexedLine;
    }

    /**
     * Projects the position onto the line, takes the point 0.1 back along it, and returns the
     * normalized bearing from there to the position. If that point is null, it uses the point 0.1
     * ahead and the bearing from the position to it. It returns 0 when both points are null.
     */
    public float getTangentDegree(MapPos mp) {
        Coordinate coordinate = new Coordinate(mp.getX(), mp.getY());
        new LengthIndexedLine(getLineString());
        LengthIndexedLine lengthIndexedLines = getLengthIndexedLine();
        double idx = lengthIndexedLines.indexOf(coordinate);
        Coordinate coord = lengthIndexedLines.extractPoint(idx - 0.1);

        if (coord == null) {
            Coordinate coord2 = lengthIndexedLines.extractPoint(idx + 0.1);
            if (coord2 == null) {
                Log.e("DARIUS", "lineTangant: error in find");
                return 0;
            } else {
                return GeoUtils.normalizeAngle(GeoUtils.bearingBetween(mp, new MapPos(coord2.x, coord2.y)));
            }

        } else {
            return GeoUtils.normalizeAngle(GeoUtils.bearingBetween(new MapPos(coord.x, coord.y), mp));
        }
    }

    /**
     * Orders cameras by straight-line distance from the segment's first point, nearest first,
     * compared as floats; a null entry compares as equal to any other.
     */
    public void sortSpeedCamerasByDistance() {
        if (speedCameras == null || speedCameras.size() == 0) {
            return;
        }
        Collections.sort(speedCameras, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByDistance((MapPos) o1, (MapPos) o2);
            }

            public int compareByDistance(MapPos mapPos1, MapPos mapPos2) {
                if (mapPos1 == null || mapPos2 == null) return 0;
                return Float.valueOf((float) firstPoint.distanceFromPoint(mapPos1)).compareTo(Float.valueOf((float) firstPoint.distanceFromPoint(mapPos2)));
            }
        });
    }

    @Override
    public String toString() {
        return "LineData{" +
                "lineFirstDegree=" + firstDegree +
                ", lineTravelDuration=" + travelDuration +
                ", id=" + id +
                ", line=" + line +
                ", lineDegree=" + lineDegree +
                ", firstPoint=" + firstPoint +
                ", lastPoint=" + lastPoint +
                ", lineString=" + lineString +
                ", lineName='" + lineName + '\'' +
                ", iconResId=" + iconResId +
                ", isLinePassed=" + linePassed +
                ", wayType=" + wayType +
                ", lineDistance=" + lineDistance +
                ", OSRMLineDistance=" + osrmLineDistance +
                ", lengthIndexedLine=" + lengthIndexedLine +
                ", instructionsQueue=" + instructions +
                ", speedCamera=" + speedCameras +
                '}';
    }
}
