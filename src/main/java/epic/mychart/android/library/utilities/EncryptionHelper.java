package epic.mychart.android.library.utilities;

/**
 * EncryptionHelper is used to perform encryptions
 */
public final class EncryptionHelper
{
    /**
     * Each type is identified by its int value, which parse maps back to the type.
     */
    public static enum EncryptionType
    {
        NoEncryption(1)
        {
            @Override
            String encrypt(String password)
            {
                return password;
            }
        },

        AES128Encryption(2)
        {
            @Override
            String encrypt(String password)
            {
                return AesCipher.encrypt(password, EncryptionKeys.aesKey);
            }
        };

        private int _value;
        /**
         * Creates a new EncryptionType with the given int backing.
         */
        EncryptionType(int value)
        {
            _value = value;
        }

        /**
         * Parses the int into an EncryptionType, if possible.
         */
        public static EncryptionType parse(int encryptionTypeValue)
        {
            for (EncryptionType type : values())
            {
                if (type.getValue() == encryptionTypeValue)
                    return type;
            }

            // Unmatched values give null, which EncryptionHelper.encrypt treats as no encryption,
            // returning the password unchanged.
            return null;
        }

        /**
         * Encrypts the password parameter given the encryption type.
         * @param password - The password to encrypt.
         * @return The encrypted password.
         */
        abstract String encrypt(String password);

        /**
         * Gets the backing int value.
         */
        public int getValue()
        {
            return _value;
        }

    }

    /**
     * Encrypts the password received using the encryption type specified.
     * If the encryption type is null, then returns the password as is.
     */
    public static String encrypt(String password, EncryptionType encryptionType)
    {
        return (encryptionType != null) ? encryptionType.encrypt(password) : password;
    }

}
