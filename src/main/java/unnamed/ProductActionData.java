/*
 * toParams returns a copy, so changes to the returned map never reach params.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of a hit's product action, already under their full names.
 */
public class ProductActionData {
    Map<String, String> params = new HashMap<String, String>();

    public Map<String, String> toParams() {
        return new HashMap<String, String>(params);
    }
}
