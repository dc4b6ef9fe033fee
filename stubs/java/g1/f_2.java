// Stand-in for the billing library's product details response listener, under the name the code uses.
package g1;

import com.android.billingclient.api.e_2;

import java.util.List;

public interface f_2 {
    void onProductDetailsResponse(com.android.billingclient.api.d_2 billingResult, List<e_2> productDetailsList);
}
