/*
 * Turns a string into its MD5 digest as lowercase hexadecimal text. The input is encoded with the
 * platform default charset before hashing.
 */
package net.dalneza.jendelasekolah.android.util.func;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util
{
    public static final String Hash(String s)
    {
        String m5 = "";

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();

            for (byte b : digest)
            {
                // Masking with 0xff keeps negative bytes positive, and the loop pads single
                // digits, so byte 0x0a becomes "0a". Every byte therefore adds exactly two
                // characters, 32 in all.
                String h = Integer.toHexString(b & 0xff);

                while (h.length() < 2)
                {
                    h = "0" + h;
                }
                sb.append(h);
            }
            m5 = sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        // Stays an empty string if the MD5 algorithm is unavailable.
        return m5;
    }
}
