/*
 * Fixes this build to the caregiver role, where opening analysis models always throws.
 */
package care;

import java.io.File;
import java.io.InputStream;

public final class Edition {
  public static final Role ROLE = Role.CAREGIVER;
  private Edition() {}

  public static Analyzer openModels(String modelDir, File yamnet, InputStream classMap)
      throws Exception {
    throw new UnsupportedOperationException("声音采集仅在被照护端提供");
  }
}
