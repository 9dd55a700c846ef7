/*
 * Provides an in-memory "AndroidKeyStore" security provider whose KeyStore and AES KeyGenerator
 * services share one static map from alias to secret key. A caller first initializes the generator
 * with a KeyGenParameterSpec. Generating a key then fills random bytes, files the key under the
 * spec's alias and returns it, and the KeyStore service later finds the key by that alias. Load
 * and store do nothing, certificates are never kept and passwords are ignored. install must run
 * before either service is requested by provider name.
 */
package com.ixtefen.example;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's Android keystore, which Robolectric lacks: the "AndroidKeyStore" provider keeps the
 * secret keys apps generate under an alias (AES, as the security library's master keys are), so
 * that encrypted files and preferences work as on a device. Keys are held in memory for the
 * process.
 */
public final class DeviceKeyStore extends Provider {

    /**
     * Static, so every Store and AesGenerator instance, and every KeyStore obtained from this
     * provider, sees the same aliases for the whole process.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    private DeviceKeyStore() {
        // Callers ask for their KeyStore and KeyGenerator by this provider name, and install looks
        // for the same name.
        super("AndroidKeyStore", 1.0, "The device's Android keystore");
        // The JCA framework creates the class named here by reflection, which is why both nested
        // classes are public and static with no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Installs the keystore once for the process. */
    static synchronized void install() {
        // Synchronized with this check, repeated or concurrent calls add the provider at most
        // once.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new DeviceKeyStore());
        }
    }

    /** Secret keys by alias. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored, and an unknown alias yields null.
            return KEYS.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // No creation time is recorded, so any stored alias reports the current moment.
            return KEYS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // A key already under the alias is replaced, and the password and chain are dropped.
            KEYS.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificates are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every entry is a key entry, because certificate entries are refused.
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * Loading does nothing, so KeyStore.load(null) readies the store while the keys already in
         * the map stay.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** Generates an AES key of the size a KeyGenParameterSpec asks, kept under its alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        /**
         * Only the spec-based engineInit sets this, and it must run before engineGenerateKey.
         */
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            // Refused because the alias where the key will be kept comes only from a
            // KeyGenParameterSpec.
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new IllegalArgumentException("a KeyGenParameterSpec is required");
            }
            this.spec = (KeyGenParameterSpec) params;
            // Null keeps the generator's own SecureRandom.
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // The size is in bits: a spec asking for 128 gives 16 bytes, and a size that isn't
            // positive falls back to 256 bits, giving 32 bytes.
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Generating again under the same alias overwrites the earlier key.
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
