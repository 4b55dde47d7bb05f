/*
 * Tests whether a point lies on the grid of cell centers of a wall of item frames, w columns by h
 * rows, anchored at an origin block and facing a named direction. containsFolded treats a wall
 * bent around a corner as two flat walls, the first splitColumn columns and then the rest on a
 * plane turned to face the opposite of planeRight. Directions are strings mapped to unit vectors
 * by vec, and an unknown name makes the test return false.
 */
package com.renroren.mcvaddon;

import java.util.Locale;

public final class FrameGeometry {
  private FrameGeometry() {}

  public static boolean contains(double ox, double oy, double oz, int w, int h, String facing, double fx, double fy, double fz, String side) {
    return contains(ox, oy, oz, w, h, facing, defaultRight(facing), fx, fy, fz, side);
  }

  /**
   * side must equal facing, ignoring case, and every coordinate must be finite; otherwise the
   * result is false.
   */
  public static boolean contains(double ox, double oy, double oz, int w, int h, String facing, String planeRight, double fx, double fy, double fz, String side) {
    if (w <= 0 || h <= 0 || facing == null || planeRight == null || side == null || !facing.equalsIgnoreCase(side)
        || !Double.isFinite(ox) || !Double.isFinite(oy) || !Double.isFinite(oz)
        || !Double.isFinite(fx) || !Double.isFinite(fy) || !Double.isFinite(fz)) return false;
    int[] normal = vec(facing);
    int[] right = vec(planeRight);
    if (normal == null || right == null) return false;
    // up is normal × right. It is zero when right is parallel to normal, as with facing NORTH and
    // planeRight SOUTH, and such a pair is rejected.
    int[] up = cross(normal, right);
    if (zero(up)) return false;
    // Pulls the origin block's center back against the normal by 15/32, which leaves the plane
    // 1/32 of a block from that block face.
    double centerX = Math.floor(ox) + 0.5 - normal[0] * 0.46875;
    double centerY = Math.floor(oy) + 0.5 - normal[1] * 0.46875;
    double centerZ = Math.floor(oz) + 0.5 - normal[2] * 0.46875;
    double dx = fx - centerX;
    double dy = fy - centerY;
    double dz = fz - centerZ;
    // Projecting the offset onto right, up and normal gives the column, row and depth in block
    // units.
    double column = dx * right[0] + dy * right[1] + dz * right[2];
    double row = dx * up[0] + dy * up[1] + dz * up[2];
    double plane = dx * normal[0] + dy * normal[1] + dz * normal[2];
    long nearestColumn = Math.round(column);
    long nearestRow = Math.round(row);
    // The point must lie within 1/8 block of a cell center and of the plane; for example, column
    // 2.1 rounds to 2 and passes, while 2.2 fails.
    return Math.abs(column - nearestColumn) <= 1.0 / 8.0
        && Math.abs(row - nearestRow) <= 1.0 / 8.0
        && Math.abs(plane) <= 1.0 / 8.0
        && nearestColumn >= 0 && nearestColumn < w && nearestRow >= 0 && nearestRow < h;
  }

  public static boolean containsFolded(double ox, double oy, double oz, int w, int h, String facing, String planeRight,
      int splitColumn, int direction, double fx, double fy, double fz, String side) {
    // Any direction other than 1, or a split outside 1..w-1, falls back to a single flat wall.
    if (direction != 1 || splitColumn <= 0 || splitColumn >= w) {
      return contains(ox, oy, oz, w, h, facing, planeRight, fx, fy, fz, side);
    }
    if (contains(ox, oy, oz, splitColumn, h, facing, planeRight, fx, fy, fz, side)) return true;
    int[] right = vec(planeRight);
    if (right == null) return false;
    String rightFacing = opposite(planeRight);
    String rightRight = defaultRight(rightFacing);
    int[] rightVector = vec(rightRight);
    if (rightVector == null) return false;
    // The second wall's origin is the first wall's last column plus one step along its own right
    // axis. For facing NORTH with planeRight WEST and split 2, it faces EAST with right NORTH, and
    // its origin sits at x-1, z-1.
    double rightX = Math.floor(ox) + right[0] * (splitColumn - 1) + rightVector[0];
    double rightY = Math.floor(oy) + right[1] * (splitColumn - 1) + rightVector[1];
    double rightZ = Math.floor(oz) + right[2] * (splitColumn - 1) + rightVector[2];
    return contains(rightX, rightY, rightZ, w - splitColumn, h, rightFacing, rightRight, fx, fy, fz, side);
  }

  /**
   * Null or unknown names give "EAST".
   */
  public static String defaultRight(String facing) {
    if (facing == null) return "EAST";
    return switch (facing.toUpperCase(Locale.ROOT)) {
      case "NORTH" -> "WEST";
      case "SOUTH" -> "EAST";
      case "EAST" -> "NORTH";
      case "WEST" -> "SOUTH";
      case "UP" -> "EAST";
      case "DOWN" -> "WEST";
      default -> "EAST";
    };
  }

  /**
   * Null or unknown names give "SOUTH".
   */
  public static String opposite(String facing) {
    if (facing == null) return "SOUTH";
    return switch (facing.toUpperCase(Locale.ROOT)) {
      case "NORTH" -> "SOUTH";
      case "SOUTH" -> "NORTH";
      case "EAST" -> "WEST";
      case "WEST" -> "EAST";
      case "UP" -> "DOWN";
      case "DOWN" -> "UP";
      default -> "SOUTH";
    };
  }

  /**
   * Returns a fresh unit vector for each call, or null for an unknown name.
   */
  public static int[] vec(String facing) {
    if (facing == null) return null;
    return switch (facing.toUpperCase(Locale.ROOT)) {
      case "NORTH" -> new int[]{0, 0, -1};
      case "SOUTH" -> new int[]{0, 0, 1};
      case "EAST" -> new int[]{1, 0, 0};
      case "WEST" -> new int[]{-1, 0, 0};
      case "UP" -> new int[]{0, 1, 0};
      case "DOWN" -> new int[]{0, -1, 0};
      default -> null;
    };
  }

  private static int[] cross(int[] a, int[] b) {
    return new int[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
  }

  private static boolean zero(int[] value) {
    return value[0] == 0 && value[1] == 0 && value[2] == 0;
  }
}
