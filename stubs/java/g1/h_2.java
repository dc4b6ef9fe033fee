// Stand-in for the billing library's purchases updated listener (result of a purchase flow), under the name the code uses.
package g1;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface h_2 {
    void onPurchasesUpdated(com.android.billingclient.api.d_2 billingResult, List<Purchase> purchases);
}
