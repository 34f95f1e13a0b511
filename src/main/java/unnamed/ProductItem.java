/*
 * toParams builds a new map on every call, leaving fields untouched.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Fields of one hit item, each named after its parameter suffix; toParams puts the item's prefix
 * before each name.
 */
public class ProductItem {
    Map<String, String> fields = new HashMap<String, String>();

    public Map<String, String> toParams(String prefix) {
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // For example, field "nm" with prefix "&pr1" becomes key "&pr1nm".
            params.put(prefix + field.getKey(), field.getValue());
        }
        return params;
    }
}
