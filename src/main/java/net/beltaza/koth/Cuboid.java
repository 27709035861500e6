package net.beltaza.koth;

import org.bukkit.Location;

/**
 * A hill zone: the bounding box between two block corners. A player is in the
 * zone when their block lies inside AND when their feet are not higher than
 * the allowed headroom over the zone. Standing on a lid that lies on top of
 * the zone therefore still counts as IN.
 */
record Cuboid(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /** Headroom values for {@link #contains(String, double, double, double, int)}. */
    static final int STANDING = 1;
    /**
     * JUMPING allows one block more over the top than STANDING.
     */
    static final int JUMPING = 2;

    static Cuboid of(String world, int x1, int y1, int z1, int x2, int y2, int z2) {
        // The corners may come in any order. Each axis gets its smaller value as min and its
        // larger value as max.
        return new Cuboid(world,
            Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
            Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
    }

    /** A point as {@code "x y z"} (commas allowed) - or null for garbage. */
    static int[] point(String s) {
        if (s == null) return null;
        // Splits on whitespace, commas and semicolons. "10, 64.7, -0.5" becomes {10, 64, -1},
        // because fractions are floored.
        String[] parts = s.trim().split("[\\s,;]+");
        if (parts.length != 3) return null;
        try {
            return new int[]{
                (int) Math.floor(Double.parseDouble(parts[0])),
                (int) Math.floor(Double.parseDouble(parts[1])),
                (int) Math.floor(Double.parseDouble(parts[2]))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Whether the point lies in the zone: block inside the box, feet at most
     * {@code headroom} blocks over the upper corner.
     */
    boolean contains(String otherWorld, double x, double y, double z, int headroom) {
        if (!world.equals(otherWorld)) return false;
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        // With maxY 70 and STANDING, feet in block 71 count as IN and block 72 does not.
        return bx >= minX && bx <= maxX
            && by >= minY && by <= maxY + headroom
            && bz >= minZ && bz <= maxZ;
    }

    boolean contains(Location loc) {
        return loc != null && loc.getWorld() != null
            && contains(loc.getWorld().getName(),
                loc.getX(), loc.getY(), loc.getZ(), STANDING);
    }

    /** Block count. */
    long volume() {
        // Cast to long before multiplying, so large boxes do not overflow int.
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    String size() {
        return (maxX - minX + 1) + "x" + (maxY - minY + 1) + "x" + (maxZ - minZ + 1);
    }

    String corner1() {
        return minX + " " + minY + " " + minZ;
    }

    String corner2() {
        return maxX + " " + maxY + " " + maxZ;
    }

    /** Centre point of the zone. */
    int centreX() {
        // floorDiv rounds toward negative infinity. With minX -5 and maxX 0 the result is -3, not
        // -2.
        return Math.floorDiv(minX + maxX, 2);
    }

    int centreZ() {
        return Math.floorDiv(minZ + maxZ, 2);
    }

    /**
     * Horizontal distance from a spot to the box - 0 when the spot lies
     * within the box horizontally.
     */
    double distance(double x, double z) {
        // The far edge is max+1 because a block spans its whole width. With maxX 10 and x 12.5, dx
        // is 1.5.
        double dx = Math.max(0, Math.max(minX - x, x - (maxX + 1)));
        double dz = Math.max(0, Math.max(minZ - z, z - (maxZ + 1)));
        return Math.sqrt(dx * dx + dz * dz);
    }
}
