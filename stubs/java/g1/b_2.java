// Stand-in for the billing library's connection state listener, under the name the code uses.
package g1;

public interface b_2 {
    void onBillingSetupFinished(com.android.billingclient.api.d_2 billingResult);

    void onBillingServiceDisconnected();
}
