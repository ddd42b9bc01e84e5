/*
 * derive stretches a PIN with its salt into a 256-bit key over 120,000 iterations. matches derives
 * again with the stored salt and compares the result with the stored hash.
 */
package ps.ultracard.android;

import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** PBKDF2-HMAC-SHA256 hashing and constant-time comparison for a PIN. */
public final class PinHash {
  private PinHash() {}

  public static byte[] derive(String pin, byte[] salt) throws Exception {
    PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 120_000, 256);
    try {
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
      return factory.generateSecret(spec).getEncoded();
    } finally {
      // Clears the spec's copy of the PIN even when the key factory throws.
      spec.clearPassword();
    }
  }

  public static boolean matches(String pin, byte[] salt, byte[] hash) throws Exception {
    // A stored hash of a different length compares as unequal.
    return MessageDigest.isEqual(derive(pin, salt), hash);
  }
}
