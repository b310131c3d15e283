/*
 * Stand-in for the operator's SMS billing service, which is not part of this project.
 * It always answers unpaid (false). Nothing may make it answer paid: no setting, flag,
 * property, record store or start path may change that answer.
 */
public class SmsBilling {

    private SmsBilling() {
    }

    /** Always false: the purchase is never paid. */
    static boolean pay(String number, String productId, byte count) {
        return false;
    }
}
