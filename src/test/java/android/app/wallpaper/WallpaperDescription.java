/* Test-only: Robolectric 4.18.1's WallpaperManager shadow names this class, which SDK 35's
 * android-all lacks, so WallpaperManager.getInstance fails without it. Empty on purpose. */
package android.app.wallpaper;

/**
 * The package and class name must match the ones the shadow names exactly, or the lookup still
 * fails.
 */
public class WallpaperDescription {
}
