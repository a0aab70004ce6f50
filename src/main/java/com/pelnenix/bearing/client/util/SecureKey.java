package com.pelnenix.bearing.client.util;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * SecureKey is an abstract class for random AES keys, one per key name. Each key is stored
 * in the table named by the subclass and reused once created.
 * It also provides a utility method to create a Cipher object that uses the key to encrypt/decrypt data.
 */
public abstract class SecureKey {
    private static final String TAG = SecureKey.class.getSimpleName();
    protected StorageManager storageManager;

    private byte[] generateKey(final String keyName) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        byte[] key = null;
        if (storageManager == null) {
            storageManager = StorageManager.getInstance();
        }

        DatabaseQueryHelper databaseQueryHelper = storageManager.getDatabaseQueryHelper();

        // Create the key table if it doesn't exist
        databaseQueryHelper.execSQL(DBContext.DBContextType.EVENT, "CREATE TABLE IF NOT EXISTS "
                + getTableName()
                + " (`key_name` varchar(255) NOT NULL,"
                + "`key_value` blob NOT NULL"
                + ")"
        );

        // Look up a stored key, otherwise create a random AES 128-bit key for keyName.
        Cursor keyCursor = null;
        try {
            // Escape single quotes so the key name stays inside the SQL string literal
            String escapedKeyName = keyName != null ? keyName.replace("'", "''") : null;
            keyCursor = databaseQueryHelper.cursorForRawQuery("SELECT key_value FROM "+ getTableName() + " WHERE key_name = '" + escapedKeyName + "'");
            if (keyCursor != null) {
                if (keyCursor.moveToFirst()) {
                    // Reuse the key stored in the database
                    key = keyCursor.getBlob(0);
                }
                else {
                    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                    SecureRandom random = new SecureRandom();
                    keyGenerator.init(128, random);

                    SecretKey secretKey = keyGenerator.generateKey();
                    key = secretKey.getEncoded();

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("key_name", keyName);
                    contentValues.put("key_value", key);
                    databaseQueryHelper.insertOrThrow(
                            DBContext.DBContextType.EVENT,
                            getTableName(),
                            "key_value",
                            contentValues
                    );
                }
            }
            else {
                CCLogger.warn(TAG, "generateKey", "Unable to generate cipher key, " + getTableName() + " cannot be queried.");
            }
        } finally {
            if (keyCursor != null) {
                keyCursor.close();
            }
        }
        return key;
    }

    protected Cipher getCipher(int opmode, String keyName) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
        Cipher cipher = null;

        byte[] key = generateKey(keyName);
        if (key != null && key.length != 0) {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            cipher = Cipher.getInstance("AES");
            cipher.init(opmode, secretKeySpec);
        }

        return cipher;
    }

    protected abstract String getTableName();
}
