package unnamed;

/**
 * A promotion's fields are named and prefixed as a product's are.
 */
public class PromotionItem extends ProductItem {
}
