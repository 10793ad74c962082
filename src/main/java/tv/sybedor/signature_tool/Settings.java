/*
 * Holds shared constants naming the ECDSA signature algorithm and its matching key type.
 */
package tv.sybedor.signature_tool;

abstract public class Settings
{
    public static final String ALGORITHM = "SHA256withECDSA";
    public static final String KEY_TYPE = "EC";
}
