// Stand-in for the billing library's consume parameters (purchase token), under the name the code uses.
package g1;

public class c_2 {
    public static class a_2 {
        private String purchaseToken;

        /** Purchase token. */
        public a_2 b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public c_2 a() {
            return new c_2(purchaseToken);
        }
    }

    /** Read by the billing client stand-in. */
    public final String purchaseToken;

    c_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static a_2 b() {
        return new a_2();
    }
}
