/*
 * Holds one imported point, with its identity fixed at construction and its coordinates and tag
 * set afterwards.
 */
package points;

/**
 * A survey point of an imported point list: id, name and code, its x/y/z coordinates in the
 * list's own projection, and a tag the importer attaches.
 */
public class GeoPoint {
    /**
     * id, name and code never change after construction; only the coordinates and the tag can.
     */
    private final String id;
    private final String name;
    private final String code;
    /**
     * The coordinates are 0 until their setters are called, since the constructor leaves them
     * unset.
     */
    private double x;
    private double y;
    private double z;
    /**
     * Holds any object; this class only stores it and hands it back.
     */
    private Object tag;

    public GeoPoint(String id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getCode() { return code; }

    public double getX() { return x; }

    public void setX(double x) { this.x = x; }

    public double getY() { return y; }

    public void setY(double y) { this.y = y; }

    public double getZ() { return z; }

    public void setZ(double z) { this.z = z; }

    public Object getTag() { return tag; }

    public void setTag(Object tag) { this.tag = tag; }
}
