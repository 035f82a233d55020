// Stand-in server: the licence and payment API; it always refuses and pays nothing, each answer signed with the request's sign.
package stubs.server;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

final class LicenseApi {
    private LicenseApi() {
    }

    static Object answer(String path, Map<String, String> p) {
        String sign = p.get("sign");
        switch (path) {
            case "/application/license/has-license.php": return md5("NO.*." + sign);
            case "/application/payment/request.php": return UUID.randomUUID().toString().replace("-", "");
            case "/application/license/new-license.php": return md5("PURCHASE_INVALID.*." + sign);
            case "/application/license/redeem.php": return md5("INVALID_CODE.*." + sign);
            case "/application/license/reactive.php":
            case "/application/license/detach.php": return md5("NO_LICENSE.*." + sign);
            case "/application/license/problem.php":
                return Json.write(Json.obj("type", md5("NOK.*." + sign),
                        "message", "هیچ پرداختی با کارت " + p.get("cardNumber") + " برای " + p.get("email") + " ثبت نشده است."));
            default: return null;
        }
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
