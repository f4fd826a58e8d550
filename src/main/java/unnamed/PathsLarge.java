/*
 * Supplies resource paths for the 480 asset set: each font path joins FONT_ROOT, a font folder
 * name and FONT_VARIANT, while the animation path is ANIM_ROOT unchanged.
 */
package unnamed;

public final class PathsLarge implements PathSet {
  public final String logoCounterFontPath() {
    // For example, this yields "/yourcraft/480/fonts/YCLogoCounter/1".
    return FONT_ROOT + "YCLogoCounter/" + FONT_VARIANT;
  }

  public final String mainFontPath() {
    return FONT_ROOT + "YCMain/" + FONT_VARIANT;
  }

  public final String headlineFontPath() {
    return FONT_ROOT + "YCHeadlineRed/" + FONT_VARIANT;
  }

  public final String headlineBoldFontPath() {
    return FONT_ROOT + "YCHeadlineRed_Bold/" + FONT_VARIANT;
  }

  public final String droidFontPath() {
    return FONT_ROOT + "DroidSans/" + FONT_VARIANT;
  }

  public final String animsPath() {
    return ANIM_ROOT;
  }

  private static final String ANIM_ROOT = "/yourcraft/480/anims";
  private static final String FONT_ROOT = "/yourcraft/480/fonts/";
  private static final String FONT_VARIANT = "1";
}
