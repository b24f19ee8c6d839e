/*
 * Keeps one remembered password per https origin and account, encrypted with AES-GCM under an
 * Android Keystore key made for that pair, in a file in the no-backup directory. scope normalises
 * origin and account into one string. id hashes it to name both the file and the key alias, and
 * the same string is used as GCM additional data, so a file moved to another origin or account
 * fails to decrypt. A separate shared-preferences entry per origin records the last saved account
 * as a login hint. The public methods are synchronized on the class, so save, read and clear of
 * the same entry do not interleave.
 */
package com.pritavo.employee.v2;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class BusinessCredentialVault {
    private static String scope(String base, String username) throws Exception {
        URI uri = new URI(base);
        if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
                || uri.getRawQuery() != null || uri.getFragment() != null
                || !uri.getPath().isEmpty() && !uri.getPath().equals("/")) {
            throw new Exception("业务来源无效");
        }
        String account = username.trim().toLowerCase(Locale.ROOT);
        // The account is trimmed and lowercased first, so it must then be 1 to 64 characters.
        if (account.isEmpty() || account.length() > 64) throw new Exception("业务账号无效");
        return uri.getScheme() + "://" + uri.getAuthority().toLowerCase(Locale.ROOT) + "\n" + account;
    }

    private static String id(String scoped) throws Exception {
        return Transport.hash(scoped.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The no-backup directory keeps these files out of device backups and restores.
     */
    private static AtomicFile file(Context context, String scopedId) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "business-remember-" + scopedId));
    }

    private static KeyStore store() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        return keys;
    }

    /**
     * Called with a confirmed password; it is encrypted and written for the scope, then the
     * origin's hint is set to this account.
     */
    static synchronized void saveConfirmed(Context context, String base, String username,
                                           String password) throws Exception {
        // Allowed length is 1 to 128 characters, which keeps the stored file well under the
        // 1024-byte limit that read enforces.
        if (password.isEmpty() || password.length() > 128) throw new Exception("密码长度无效");
        String scoped = scope(base, username);
        String scopedId = id(scoped);
        String alias = "Engineering.Employee.Business." + scopedId;
        KeyStore keys = store();
        SecretKey key = (SecretKey) keys.getKey(alias, null);
        // The key is created on the first save for a scope and reused afterwards. Randomized
        // encryption makes the keystore pick a fresh IV at each init, which is why the IV is read
        // from the cipher below.
        if (key == null) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true).build());
            key = generator.generateKey();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Binds the ciphertext to origin and account; read must supply the same bytes or the tag
        // check fails.
        cipher.updateAAD(scoped.getBytes(StandardCharsets.UTF_8));
        byte[] input = password.getBytes(StandardCharsets.UTF_8);
        byte[] encrypted;
        try {
            encrypted = cipher.doFinal(input);
        } finally {
            // Zeroes the plaintext bytes even when encryption throws.
            Arrays.fill(input, (byte) 0);
        }
        AtomicFile atomic = file(context, scopedId);
        FileOutputStream output = null;
        try {
            // Layout: IV length byte, IV, ciphertext with tag
            output = atomic.startWrite();
            // write(int) stores only the low byte, which is enough because read requires the IV
            // length to be 12.
            output.write(cipher.getIV().length);
            output.write(cipher.getIV());
            output.write(encrypted);
            atomic.finishWrite(output);
        } catch (Exception error) {
            // failWrite drops the partly written file so the previous contents stay in place.
            if (output != null) atomic.failWrite(output);
            throw error;
        }
        // The hint key is the hash of the origin scoped with a fixed name, so each origin keeps
        // one hint. If commit fails the password is already saved, and the exception tells the
        // user to sign in by hand.
        if (!context.getSharedPreferences("employeeRememberMetadata", Context.MODE_PRIVATE)
                .edit().putString("account:" + id(scope(base, "account-index")),
                        username.trim().toLowerCase(Locale.ROOT)).commit()) {
            throw new IOException("本机已保存密码，但最近账号设置未能确认，请正常输入账号登录。");
        }
    }

    /**
     * Returns null when nothing is stored, and throws on a bad format, a missing key or a failed
     * tag check.
     */
    static synchronized String read(Context context, String base, String username) throws Exception {
        String scoped = scope(base, username);
        String scopedId = id(scoped);
        byte[] stored = readStored(file(context, scopedId));
        if (stored == null) return null;
        // 29 bytes is the minimum: 1 length byte, a 12-byte IV and a 16-byte tag.
        if (stored.length < 29 || stored.length > 1024 || stored[0] != 12) throw new Exception("本机保存的凭据格式无效");
        SecretKey key = (SecretKey) store().getKey(
                "Engineering.Employee.Business." + scopedId, null);
        if (key == null) throw new Exception("系统密钥不可用，请正常登录");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV sits at offsets 1 to 12 and the ciphertext with its 128-bit tag starts at 13.
        cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(128, Arrays.copyOfRange(stored, 1, 13)));
        cipher.updateAAD(scoped.getBytes(StandardCharsets.UTF_8));
        byte[] plain = cipher.doFinal(stored, 13, stored.length - 13);
        try {
            return new String(plain, StandardCharsets.UTF_8);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Returns an empty string when no hint is stored for the origin.
     */
    static synchronized String lastAccount(Context context, String base) throws Exception {
        return context.getSharedPreferences("employeeRememberMetadata", Context.MODE_PRIVATE)
                .getString("account:" + id(scope(base, "account-index")), "");
    }

    /**
     * Reads the whole file in 256-byte chunks and refuses anything over 1024 bytes before
     * buffering it.
     */
    static byte[] readStored(AtomicFile atomic) throws Exception {
        try (FileInputStream input = atomic.openRead()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 1024) {
                    throw new IOException("本机保存的凭据超过格式上限");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } catch (FileNotFoundException missing) {
            if (atomic.getBaseFile().exists()
                    || new File(atomic.getBaseFile() + ".bak").exists()) throw missing;
            return null;
        }
    }

    /**
     * Removes the file, the key and, when it still names this account, the hint. Each step is
     * tried even if an earlier one fails, and a single exception is thrown at the end.
     */
    static synchronized void clear(Context context, String base, String username) throws Exception {
        String scopedId = id(scope(base, username));
        AtomicFile atomic = file(context, scopedId);
        boolean failed = false;
        try {
            atomic.delete();
            // Checks the base file and its backup and temp files, since a leftover one means the
            // delete did not fully work.
            for (String suffix : new String[]{"", ".bak", ".new"}) {
                if (new File(atomic.getBaseFile() + suffix).exists()) failed = true;
            }
        } catch (Exception error) {
            failed = true;
        }
        try {
            KeyStore keys = store();
            String alias = "Engineering.Employee.Business." + scopedId;
            if (keys.containsAlias(alias)) keys.deleteEntry(alias);
        } catch (Exception error) {
            failed = true;
        }
        try {
            // The account hint is only removed when it still names this account
            if (username.trim().equalsIgnoreCase(lastAccount(context, base))
                    && !context.getSharedPreferences("employeeRememberMetadata",
                            Context.MODE_PRIVATE).edit()
                    .remove("account:" + id(scope(base, "account-index"))).commit()) {
                failed = true;
            }
        } catch (Exception error) {
            failed = true;
        }
        if (failed) throw new IOException("本机保存的凭据或账号提示未能全部清除，请核对后正常登录。");
    }
}
