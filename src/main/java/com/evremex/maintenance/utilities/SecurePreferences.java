package com.evremex.maintenance.utilities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps the "WorkOrderManager" preference file. The putEncrypted/getDecrypted methods AES-encrypt
 * both the entry name and the value and store them Base64-encoded. The plain SharedPreferences
 * methods pass names and values through unchanged, so an entry can only be read back the way it
 * was written.
 */
public class SecurePreferences implements SharedPreferences {
	/**
	 * These fields are static, so every instance shares one file and one cached key, and each new
	 * instance replaces the context used to derive the key name.
	 */
	private static SharedPreferences sFile;
	private static byte[] sKey;
	private static Context mContext;

	public SecurePreferences(Context context) {
		mContext = context.getApplicationContext();
		// The file is opened once per process; later constructions reuse it whatever context they
		// pass.
		if (sFile == null) {
			sFile = mContext.getSharedPreferences("WorkOrderManager",  0);
		}
	}

	/**
	 * This function will find the generated key or will generate a key if one
	 * doesn't exist already.
	 * 
	 * @return sKey From the sFile preference file
	 */
	private static byte[] getSKey() {
		// The key is loaded on first use and cached for the life of the process. An instance must
		// have been constructed first, otherwise the null file or context fails inside the try and
		// surfaces as IllegalStateException.
		if (sKey == null) {
			try {
	            // The entry name depends on the package name and the device ID. If that derivation
	            // changes, the stored key can't be found, a new one is generated, and every
	            // existing encrypted entry then decrypts to null.
	            String aesKeyName = generateAesKeyName(mContext);
	            String aesKeyValue = sFile.getString(aesKeyName, null);

				if (null == aesKeyValue) {
					aesKeyValue = generateAesKeyValue();
					SharedPreferences.Editor e = sFile.edit();
					e.putString(aesKeyName, aesKeyValue);
					// commit writes synchronously, so the key is on disk before anything is
					// encrypted with it.
					e.commit();
				}

				sKey = decode(aesKeyValue);
			} catch (Exception e) {
				// encrypt and decrypt catch this wrapper too, so a key failure reaches their
				// callers as a null result.
				throw new IllegalStateException(e);
			}
		}

		return sKey;
	}

	/**
	 * Helper function that Base64 encodes the specified byte array.
	 * @param bytes to be encoded .
	 * @return an encoded string
	 */
	private static String encode(byte[] bytes) {
		// decode must use the same flags. A 32-byte key encodes to 43 characters here instead of
		// 44 with padding.
		return Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP);
	}

	/**
	 * Helper function that Base64 decodes the specified character sequence.
	 * @param value of the string to be decoded
	 * @return decoded bytes
	 */
	private static byte[] decode(String value) {
		return Base64.decode(value, Base64.NO_PADDING | Base64.NO_WRAP);
	}

	/**
	 * Function that generates a key Name for storing in the preference file.
	 * @param context Pass this activity context
	 * @return A key name to store in the preference file
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 */
	@SuppressWarnings("deprecation")
	private static String generateAesKeyName(Context context)
	throws InvalidKeySpecException, NoSuchAlgorithmException {
		// PBKDF2 with the package name as password, ANDROID_ID as salt, 1000 iterations and 32
		// bytes of output. The Base64 result is only used as the name of the preference entry
		// holding the real key. A null ANDROID_ID throws here.
		final char[] PASSWORD = context.getPackageName().toCharArray(); // Will be package name
		final byte[] SALT = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID)
				.getBytes();
		final int iterations = 1000;

		// Generate a 256-bit key
		final int outputKeyLength = 256;
		PBEKeySpec keySpec = new PBEKeySpec(PASSWORD, SALT, iterations, outputKeyLength);
		SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] keyBytes = secretKeyFactory.generateSecret(keySpec).getEncoded();

		return encode(keyBytes);
	}

	/**
	 * Function generates a random AES key and returns it Base64 encoded.
	 * @return The encoded key
	 * @throws NoSuchAlgorithmException
	 */
	@SuppressLint("TrulyRandom")
	private static String generateAesKeyValue() throws NoSuchAlgorithmException {
		// Do *not* seed secureRandom! Automatically seeded from system entropy
		final SecureRandom random = new SecureRandom();

		// Use the largest AES key size supported by the device.
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");

		// Falls back to 192-bit and then 128-bit keys if the provider rejects the larger size. A
		// failure at 128 bits propagates to the caller.
		try {
			keyGen.init(256, random);
		} catch (Exception e) {
			try {
				keyGen.init(192, random);
			} catch (Exception e1) {
				keyGen.init(128, random);
			}
		}

		return encode(keyGen.generateKey().getEncoded());
	}

	/**
	 * Function that uses a private key encrypts the text passed to it
	 * @param plaintext 
	 * @return encrypted string
	 */
	private static String encrypt(String plaintext) {
		// Null and empty strings pass through unencrypted; decrypt mirrors this, so an empty value
		// round-trips as empty.
		if (plaintext == null || plaintext.length() == 0) {
			return plaintext;
		}

		try {
			// Encrypt and decrypt must name the same transformation, or stored values stop
			// decrypting.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getSKey(), "AES"));
			return encode(cipher.doFinal(plaintext.getBytes("UTF-8")));
		} catch (Exception e) {
			Log.w(SecurePreferences.class.getName(), "encrypt", e);
		}

		// Any failure yields null, which callers then store or return as is.
		return null;
	}

	/**
	 * Function that uses a private key, decrypts the encrypted text passed to
	 * it.
	 * @param ciphertext encrypted passed in
	 * @return plaintext decrypted text
	 */
	private static String decrypt(String ciphertext) {
		if (ciphertext == null || ciphertext.length() == 0) {
			return ciphertext;
		}

		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getSKey(), "AES"));

			return new String(cipher.doFinal(decode(ciphertext)), "UTF-8");
		} catch (Exception e) {
			Log.w(SecurePreferences.class.getName(), "decrypt", e);
		}

		return null;
	}

	/**
	 * A function that decrypts all the file elements and returns them in a Map.
	 * @return The Map of sFile data
	 */
	public Map<String, String> getDecryptedAll() {

		// Entries not written through the encrypted methods decrypt to null without throwing, so
		// they all collapse onto a single null key in the result.
		Map<String, ?> map = sFile.getAll();
		Map<String, String> encMap = new HashMap<String, String>(map.size());

		for (Map.Entry<String, ?> entry : map.entrySet()) {
			try {
				if (entry.getValue() instanceof Set) {
					Set<String> decryptedSet = new HashSet<String>();
					for (Object value : (Set<?>) entry.getValue()) {
						decryptedSet.add(decrypt(value.toString()));
					}
					encMap.put(decrypt(entry.getKey()), decryptedSet.toString());
					continue;
				}
				encMap.put(decrypt(entry.getKey()), decrypt(entry.getValue().toString()));
			} catch (Exception e) {
				continue;
			}
		}

		return encMap;
	}

	/**
	 * Function that decrypts the value stored under the passed in key.
	 * @param key The key to look for
	 * @param defaultValue The default value to use if key not found
	 * @return The value, decrypted
	 */
	public String getDecryptedString(String key, String defaultValue) {
		// The lookup relies on encrypt returning the same text for the same key on every call,
		// since that text is the stored entry name.
		String setting = sFile.getString(encrypt(key), null);

		// A value that fails to decrypt comes back as null, not as defaultValue.
		return (null != setting) ? decrypt(setting) : defaultValue;
	}

	/**
	 * Returns the decrypted set of values stored under the specified key.
	 * @param key of the strings to be returned
	 * @param defaultValues for the specified key
	 * @return A set of strings decrypted
	 */
	@TargetApi(11)
	public Set<String> getDecryptedStringSet(String key, Set<String> defaultValues) {
		Set<String> set = sFile.getStringSet(encrypt(key), null);
		if (set == null) {
			return defaultValues;
		}

		Set<String> encryptedSet = new HashSet<String>(set.size());
		for (String value : set) {
			// A value that fails to decrypt adds a null element.
			String decrypted = decrypt(value);
			encryptedSet.add(decrypted);
		}

		return encryptedSet;
	}

	/**
	 * Returns an integer.
	 * @param key passed in
	 * @param defaultValue which is used for this key not found
	 * @return The value in integer format found in the sFile
	 */
	public int getDecryptedInt(String key, int defaultValue) {
		String value = sFile.getString(encrypt(key), null);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(decrypt(value));
		} catch (NumberFormatException e) {
			// A non-numeric or undecryptable value surfaces as ClassCastException, the same
			// exception SharedPreferences uses for a type mismatch.
			throw new ClassCastException(e.getMessage());
		}
	}

	/**
	 * Returns a long.
	 * @param key passed in
	 * @param defaultValue which is used when the key is not found
	 * @return The values in Long format found in the sFile
	 */
	public long getDecryptedLong(String key, long defaultValue) {
		String value = sFile.getString(encrypt(key), null);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(decrypt(value));
		} catch (NumberFormatException e) {
			throw new ClassCastException(e.getMessage());
		}
	}

	/**
	 * Returns a float for the specified key pair.
	 * @param key of the value to be returned
	 * @param defaultValue for the specified key
	 * @return The value in float
	 */
	public float getDecryptedFloat(String key, float defaultValue) {
		String value = sFile.getString(encrypt(key), null);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Float.parseFloat(decrypt(value));
		} catch (NumberFormatException e) {
			throw new ClassCastException(e.getMessage());
		}
	}

	/**
	 * Function that gets the boolean value of the specified pair.
	 * @param key of the record to get the value from
	 * @param defaultValue for the specified key
	 * @return The value as Boolean
	 */
	public boolean getDecryptedBoolean(String key, boolean defaultValue) {
		String value = sFile.getString(encrypt(key), null);
		if (value == null) {
			return defaultValue;
		}
		try {
			// parseBoolean does not throw: anything other than "true" (any case), including null,
			// gives false.
			return Boolean.parseBoolean(decrypt(value));
		} catch (NumberFormatException e) {
			throw new ClassCastException(e.getMessage());
		}
	}

	/**
	 * Returns if the system contains the key passed.
	 * @param key to search of
	 * @return TRUE if the key is found
	 */
	@Override
	public boolean contains(String key) {
		// Checks the raw entry name; use containsEncrypted for entries written with putEncrypted
		// methods.
		return sFile.contains(key);
	}

	/**
	 * Returns if the system contains the key that is encrypted.
	 * @param key to look for
	 * @return TRUE if found of false if not.
	 */
	public boolean containsEncrypted(String key) {
		return sFile.contains(encrypt(key));
	}

	/**
	 * Returns a new editor object to commit changes to the preference file.
	 * @return An Editor Object
	 */
	@Override
	public Editor edit() {
		return new Editor();
	}

	
	/**
	 * This class creates and edit object
	 */
	public static class Editor implements SharedPreferences.Editor {

		private SharedPreferences.Editor mEditor;

		/**
		 * Reached only through edit(). Changes stay buffered in the wrapped editor until commit or
		 * apply.
		 */
		private Editor() {
			mEditor = sFile.edit();
		}

		public SharedPreferences.Editor putEncryptedString(String key, String value) {
			mEditor.putString(encrypt(key), encrypt(value));
			return this;
		}

		@TargetApi(11)
		public SharedPreferences.Editor putEncryptedStringSet(String key, Set<String> values) {
			// values must not be null. The key and each element are encrypted separately.
			Set<String> encryptedValues = new HashSet<String>(values.size());
			for (String value : values) {
				String encryptedValue = encrypt(value);
				encryptedValues.add(encryptedValue);
			}
			mEditor.putStringSet(encrypt(key), encryptedValues);
			return this;
		}

		public SharedPreferences.Editor putEncryptedInt(String key, int value) {
			// Numbers and booleans are stored as encrypted strings, so they must be read back with
			// the getDecrypted methods, not getInt and the like.
			mEditor.putString(encrypt(key), encrypt(Integer.toString(value)));
			return this;
		}

		public SharedPreferences.Editor putEncryptedLong(String key, long value) {
			mEditor.putString(encrypt(key), encrypt(Long.toString(value)));
			return this;
		}

		public SharedPreferences.Editor putEncryptedFloat(String key, float value) {
			mEditor.putString(encrypt(key), encrypt(Float.toString(value)));
			return this;
		}

		public SharedPreferences.Editor putEncryptedBoolean(String key, boolean value) {
			mEditor.putString(encrypt(key), encrypt(Boolean.toString(value)));
			return this;
		}

		/**
		 * remove takes the raw entry name; entries written encrypted must be removed through this
		 * method.
		 */
		public SharedPreferences.Editor removeEncrypted(String key) {
			mEditor.remove(encrypt(key));
			return this;
		}

		@Override
		public SharedPreferences.Editor remove(String key) {
			mEditor.remove(key);
			return this;
		}

		@Override
		public SharedPreferences.Editor clear() {
			mEditor.clear();
			return this;
		}

		@Override
		public boolean commit() {
			return mEditor.commit();
		}

		@TargetApi(9)
		@Override
		public void apply() {
			mEditor.apply();
		}

		@Override
		public SharedPreferences.Editor putString(String key, String value) {
			mEditor.putString(key, value);
			return this;
		}

		@SuppressLint("NewApi")
		@Override
		public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
			mEditor.putStringSet(key, values);
			return this;
		}

		@Override
		public SharedPreferences.Editor putInt(String key, int value) {
			mEditor.putInt(key, value);
			return this;
		}

		@Override
		public SharedPreferences.Editor putLong(String key, long value) {
			mEditor.putLong(key, value);
			return this;
		}

		@Override
		public SharedPreferences.Editor putFloat(String key, float value) {
			mEditor.putFloat(key, value);
			return this;
		}

		@Override
		public SharedPreferences.Editor putBoolean(String key, boolean value) {
			mEditor.putBoolean(key, value);
			return this;
		}
	} // End of Editor Class

	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		sFile.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		sFile.unregisterOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public Map<String, ?> getAll() {
		return sFile.getAll();
	}

	@Override
	public String getString(String key, String defaultValue) {
		return sFile.getString(key, defaultValue);
	}

	@SuppressLint("NewApi")
	@Override
	public Set<String> getStringSet(String key, Set<String> defaultValues) {
		return sFile.getStringSet(key, defaultValues);
	}

	@Override
	public int getInt(String key, int defaultValue) {
		return sFile.getInt(key, defaultValue);
	}

	@Override
	public long getLong(String key, long defaultValue) {
		return sFile.getLong(key, defaultValue);
	}

	@Override
	public float getFloat(String key, float defaultValue) {
		return sFile.getFloat(key, defaultValue);
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		return sFile.getBoolean(key, defaultValue);
	}

}
