/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package games.baobab.boomboom;

/** Manifest （一部） */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "games.baobab.boomboom.permission.C2D_MESSAGE";
  }
}
