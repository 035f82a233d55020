/*
 * Builds request values: a Base64 time token of the current Unix seconds minus an "offset"
 * preference, plain and joined MD5 hex hashes, and a signature. The signature hashes the input
 * three times with MD5, joined with a fixed salt and the string a("email", "") returns, then
 * Base64-encodes the hex. Every hash goes through md5, which returns null if MessageDigest has no
 * MD5.
 */
package ir.beldebex.popcorn.CustomLib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class TokenHelper {

    /**
     * Persists between calls on the same instance: when the preference is empty, the last parsed
     * value (initially 0) is used.
     */
    private int offset;

    public String  getTimeToken(Activity activity){

        String timeToken;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String offsetPrf = preferences.getString("offset", "");
        // A non-numeric stored value makes Integer.valueOf throw NumberFormatException.
        if (!offsetPrf.equals(""))
            offset = Integer.valueOf(offsetPrf);
            // Milliseconds times 10^-3, cast to int, gives whole seconds: 1,700,000,000,123 ms
            // becomes 1,700,000,000, and offset is subtracted from that.
            int nowSec =  (int)   (Math.pow(10, -3) * (new Date().getTime()));
            byte[] nowSecBinary = String.valueOf(nowSec-offset).getBytes();
            // Base64.DEFAULT inserts line breaks, so newlines are stripped to keep the token on
            // one line.
            String base64Now = Base64.encodeToString(nowSecBinary, Base64.DEFAULT).replace("\n","");
            timeToken =base64Now;
        return timeToken;


    }



    public String hash(String s){
        String hash;
        hash = md5(s);
        return hash;
    }

    public String signRequest(String s, Activity activity){
        String signUsingImei ;
        try {
            signUsingImei = Base64.encodeToString(
                    md5(
                            md5(
                                    md5(
                                            s + "." + ("SIGNING_SALT_PLACEHOLDER."+ new com.b.a.a.a_2(activity).a("email",""))
                                    )
                            )
                    ).getBytes("UTF-8"),Base64.DEFAULT).replace("\n","");
        } catch (UnsupportedEncodingException e) {
            // A failed UTF-8 encoding gives a null signature.
            signUsingImei = null;
            e.printStackTrace();
        }

        return signUsingImei;

    }


    public String hashJoined(String s1,String s2){
        // The parts are joined with ".*.", so ("a", "b") hashes the string "a.*.b".
        String hash = md5(s1 + "." +  "*."  + s2);
        return hash;
    }

    public  String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString((0xFF & messageDigest[i]) | 0x100).substring(1,3));
            hexString.toString();
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

}
