// Stand-in for the billing library's purchases query response listener, under the name the code uses.
package g1;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface g_2 {
    void onQueryPurchasesResponse(com.android.billingclient.api.d_2 billingResult, List<Purchase> purchases);
}
