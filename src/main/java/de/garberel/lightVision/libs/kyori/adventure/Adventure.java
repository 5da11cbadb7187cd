package de.garberel.lightVision.libs.kyori.adventure;

/**
 * Holds constants used by Adventure.
 */
public final class Adventure {

  /**
   * The default namespace for adventure-platform and subproducts.
   */
  public static final String NAMESPACE = "adventure";

  /**
   * The constructor is private so this constants holder is never instantiated.
   */
  private Adventure() {
  }
}
