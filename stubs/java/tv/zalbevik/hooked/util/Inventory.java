// Stand-in for the in-app billing v3 inventory (see IabHelper): the purchases owned, by SKU; here none.
package tv.zalbevik.hooked.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
