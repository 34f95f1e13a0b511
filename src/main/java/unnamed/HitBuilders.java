/*
 * Builds flat string parameter maps for analytics hits. HitBuilder collects raw parameters,
 * optional product action data, promotions, products and named product lists, and build flattens
 * them into a new map, numbering each group from 1 with ParamKeys prefixes. ExceptionBuilder
 * presets the hit type and adds setters for exception fields.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HitBuilders {
    /**
     * Collects hit parameters, product data, promotions, products and product lists
     * and flattens them into a single parameter map.
     */
    public static class HitBuilder<T extends HitBuilder> {
        /**
         * Raw pairs from set; build copies them, so building does not change this map.
         */
        private Map<String, String> params = new HashMap();
        Map<String, List<ProductItem>> productLists =
                new HashMap();
        List<PromotionItem> promotions =
                new ArrayList();
        List<ProductItem> products =
                new ArrayList();
        ProductActionData productData;

        protected HitBuilder() {
        }

        /**
         * A null name is logged and dropped, while a null value is stored. The unchecked cast to T
         * keeps subclass setters available in a chain.
         */
        public final T set(String paramName, String paramValue) {
            if (paramName != null) {
                this.params.put(paramName, paramValue);
            } else {
                AnalyticsLog.warn(" HitBuilder.set() called with a null paramName.");
            }

            return (T) this;
        }

        public Map<String, String> build() {
            // Later putAll calls overwrite earlier keys, so product data, promotions, products and
            // lists win over a raw parameter of the same name.
            Map<String, String> finalParams = new HashMap(this.params);
            if (this.productData != null) {
                finalParams.putAll(this.productData.toParams());
            }

            int i = 1;
            for (PromotionItem promotion : this.promotions) {
                finalParams.putAll(promotion.toParams(ParamKeys.promotionPrefix(i)));
                ++i;
            }

            i = 1;
            for (ProductItem product : this.products) {
                finalParams.putAll(product.toParams(ParamKeys.productPrefix(i)));
                ++i;
            }

            int j = 1;
            // List numbers follow HashMap iteration order, not insertion order. Example: two lists
            // get listPrefix(1) and listPrefix(2), and a list's second product uses listId +
            // listProductPrefix(2).
            for (Map.Entry<String, List<ProductItem>> entry : this.productLists.entrySet()) {
                List<ProductItem> listProducts = entry.getValue();
                String listId = ParamKeys.listPrefix(j);
                int k = 1;

                for (ProductItem product : listProducts) {
                    finalParams.putAll(product.toParams(listId + ParamKeys.listProductPrefix(k)));
                    ++k;
                }

                // A null or empty list name adds no nm key, so that list is sent with products
                // only.
                if (!TextUtils.isEmpty(entry.getKey())) {
                    finalParams.put(listId + "nm", entry.getKey());
                }

                ++j;
            }

            return finalParams;
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
        public ExceptionBuilder() {
            this.set("&t", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            this.set("&exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            this.set("&exf", ParamFormat.formatBoolean(fatal));
            return this;
        }
    }
}
