/*
 * Keeps a process-wide map from a layout file path to its parsed LayoutRoot, so getSystemLayout
 * parses each file at most once and later calls return the same object.
 */
package mellevex.layout.cache;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Layouts, each read once per file.
 */
public class LayoutCache {

    private static final Map<String, LayoutRoot> CACHE = new HashMap<String, LayoutRoot>();

    /**
     * USERS_DATA/regID/layouts/NAME.lay when it exists, else the shipped
     * CLASSES_HOME/mellevex/layout/NAME.lay.
     */
    public static synchronized LayoutRoot getSystemLayout(IMSession ims, String name)
        throws IOException {
        String path = IMEnvBase.getEnv("USERS_DATA") + "/" + ims.regID + "/layouts/" + name + ".lay";
        if (!new File(path).exists()) {
            path = IMEnvBase.getEnv("CLASSES_HOME") + "/mellevex/layout/" + name + ".lay";
        }
        // The map is keyed by the resolved path, so a user's own layout and the shipped one are
        // cached apart; a file edited after its first read is not reread.
        if (!CACHE.containsKey(path)) {
            CACHE.put(path, new LayoutRoot(path));
        }
        return CACHE.get(path);
    }
}
