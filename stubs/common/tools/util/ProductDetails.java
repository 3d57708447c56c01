/*
 * Stand-in for the Google Play billing library's product details: a product id and its price.
 */
package common.tools.util;

public class ProductDetails {
    private final String productId;
    private final String price;

    public ProductDetails(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }
}
