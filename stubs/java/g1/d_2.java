// Stand-in for the billing library's consume response listener, under the name the code uses.
package g1;

public interface d_2 {
    void onConsumeResponse(com.android.billingclient.api.d_2 billingResult, String purchaseToken);
}
