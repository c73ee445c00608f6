/**
 * Stand-in for the SMS billing service, which is not rebuilt: every request answers unpaid.
 * Only tests set paid, to see what a paid answer does.
 */
public class SmsPayment {
    static boolean paid;

    /** Sends the purchase message for the offer page of game state page; true when paid. */
    static boolean send(int page) {
        return paid;
    }
}
