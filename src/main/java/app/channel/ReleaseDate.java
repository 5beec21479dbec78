/*
 * Holds one shared constant Date built from a fixed epoch-millisecond value.
 */
package app.channel;

import java.util.Date;

public final class ReleaseDate {
  public static final Date releaseDate = new Date(1705111535446L);
}
