package com.midavel.android.accounts;

import android.content.Context;
import android.database.DataSetObserver;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.auth.Authorization;
import com.midavel.android.crypto.CryptoUtils;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.io.IoUtils;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;
import flexjson.ObjectBinder;
import flexjson.ObjectFactory;
import flexjson.transformer.StringTransformer;
import flexjson.transformer.Transformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * This is a storage for user accounts. It holds information about all accounts the application used.
 */
public class AccountStorage {
    // version identifier of the V2 data format
    private static final byte[] VERSION_ID_V2 = "ACCLSTv2.0".getBytes();

    /**
     * Guards a list change together with its file write, so that each write sees a finished
     * change.
     */
    private static final Object ACCOUNT_LIST_LOCK = new Object();
    private static File accountStoragePath = null;
    private static SecretKeySpec storageSecretKeySpec = null;
    /**
     * Null until init. Every accessor dereferences it, so calling one before init throws
     * NullPointerException.
     */
    private static List<UserAccount> accounts = null;

    /**
     * Set when a removed account matches the current account read from preferences.
     */
    private static boolean currentAccountWasDeleted = false;
    private static DataSetObserver dataSetObserver = null;

    private static final JSONSerializer jsonSerializer = new JSONSerializer();
    private static final JSONDeserializer<UserAccount> accountJsonDeserializer = new JSONDeserializer<UserAccount>();
    /**
     * Writes a URL as its string form. URL_OBJECT_FACTORY turns the string back into a URL, so
     * serverUrl survives the round trip as a URL.
     */
    private static final Transformer URL_TRANSFORMER = new StringTransformer() {
        @Override
        public void transform(Object object) {
            super.transform(object.toString());
        }
    };
    private static final ObjectFactory URL_OBJECT_FACTORY = new ObjectFactory() {
        @Override
        public Object instantiate(ObjectBinder objectBinder, Object object, Type type, Class aClass) {
            try {
                // A null value stays null. A malformed string throws RuntimeException, which
                // readAccountsV2 catches like any other failure.
                return object != null ? new URL(object.toString()) : null;
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
    };


    static {
        // do not serialize '*.class' field in UserAccount and its nested classes
        //noinspection ConstantConditions
        jsonSerializer.transform(URL_TRANSFORMER, URL.class).exclude("*.class");
        //noinspection ConstantConditions
        accountJsonDeserializer.use(URL.class, URL_OBJECT_FACTORY);
    }

    /**
     * Initialize account storage from application context.
     * You must call this method once before using this class.
     *
     * @param applicationContext application context
     */
    public static void init(Context applicationContext) {
        // Both readers and the writer use this single file.
        accountStoragePath = new File(applicationContext.getFilesDir(), "accounts.dat");
        String accountStoragePassword = applicationContext.getResources().getString(R.string.accountStoragePassword);
        // The key comes from a string resource and is used both to read and to write. If the
        // resource changes, an existing file can no longer be read, and init then starts with an
        // empty list.
        storageSecretKeySpec = CryptoUtils.createSecretKeySpecAES256(accountStoragePassword);
        readAccounts();
    }

    /**
     * Sets storage observer that will be notified on any modifications.
     *
     * @param observer storage observer
     */
    public static void setDataSetObserver(DataSetObserver observer) {
        dataSetObserver = observer;
    }

    /**
     * Checks is the account list empty.
     *
     * @return <code>true</code> if account list is empty, <code>false</code> otherwise
     */
    public static boolean isEmpty() {
        return accounts.isEmpty();
    }

    /**
     * Returns the list of stored accounts.
     *
     * @return the list of stored accounts
     */
    public static List<UserAccount> getAccounts() {
        // Returns the stored list itself. Changes made through it skip writeAccounts and the
        // observer.
        return accounts;
    }

    /**
     * Adds new account or updates information about an existing account.
     * Account must be kept first in a list.
     *
     * @param newAccount account
     */
    public static void addOrUpdate(UserAccount newAccount) {
        Utils.assertNotNull(newAccount, "account");

        synchronized (ACCOUNT_LIST_LOCK) {
            // Relies on UserAccount.equals. An existing entry moves to the front with the new
            // data, so this method never creates a duplicate. Example: [A, B, C] updated with B
            // gives [B, A, C].
            accounts.remove(newAccount);
            accounts.add(0, newAccount);
            writeAccounts();
        }

        // Called outside the lock, so the observer never runs while the lock is held.
        notifyAboutChanges();
    }

    /**
     * Checks is the specified account present in the storage.
     *
     * @param account account to look for
     * @return <code>true</code> if the account is found in the storage, <code>false</code> otherwise
     */
    public static boolean exists(UserAccount account) {
        return find(account) != null;
    }

    /**
     * Searches for an account with specified push notification ID.
     *
     * @param pushNotificationId push notification ID
     * @return owner of the specified push notification ID or <code>null</code> if no such account is found
     * @see UserAccount#pushNotificationId
     */
    public static UserAccount findByPushNotificationId(String pushNotificationId) {
        Utils.assertNotNull(pushNotificationId, "pushNotificationId");

        for (UserAccount account : accounts) {
            if (account.pushNotificationId != null && account.pushNotificationId.equals(pushNotificationId)) {
                return account;
            }
        }

        return null;
    }

    /**
     * If the account exists in the storage returns the account. Otherwise returns <code>null</code>.
     *
     * @param account account to lookup
     * @return account from the storage or <code>null</code> if not present
     */
    public static UserAccount find(UserAccount account) {
        // Matches by UserAccount.equals and returns the stored instance, not the argument.
        final int index = accounts.indexOf(account);
        return index >= 0 ? accounts.get(index) : null;
    }

    /**
     * Searches for the account with the specified <code>hashCode</code>.
     *
     * @param hashCode hash code to search for.
     * @return account or <code>null</code> if no such account is present in the storage.
     */
    public static UserAccount find(int hashCode) {
        // Returns the first match. Since updates move an account to the front, the most recently
        // added or updated account wins when hash codes collide.
        for (UserAccount acc : accounts) {
            if (acc.hashCode() == hashCode) {
                return acc;
            }
        }

        return null;
    }

    /**
     * Removes account from the storage. If the account is current account clears the current account settings
     * from the application preferences.
     *
     * @param accountToBeRemoved account to remove
     */
    public static void remove(UserAccount accountToBeRemoved) {
        remove(accountToBeRemoved, true);
    }

    /**
     * Removes account from the storage.
     *
     * @param accountToBeRemoved account to remove
     */
    public static void removeWithoutClearingPrefs(UserAccount accountToBeRemoved) {
        remove(accountToBeRemoved, false);
    }

    /**
     * The file is rewritten even when the account was not in the list.
     */
    private static void remove(UserAccount accountToBeRemoved, boolean clearPrefs) {
        synchronized (ACCOUNT_LIST_LOCK) {
            accounts.remove(accountToBeRemoved);
            writeAccounts();
        }
        final UserAccount currentAccount = fromPreferences();
        if (currentAccount != null) {
            // The flag is set by equality with the current account, whether or not the list held
            // it. It stays set until resetCurrentAccountDeletionStatus.
            if (accountToBeRemoved.equals(currentAccount)) {
                currentAccountWasDeleted = true;
                if (clearPrefs) {
                    Authorization.clearData();
                }
            }
        }

        notifyAboutChanges();
    }

    /**
     * Checks whether the current account was removed from the storage.
     *
     * @return <code>true</code> if current account was deleted, <code>false</code> otherwise
     */
    public static boolean currentAccountWasDeleted() {
        return currentAccountWasDeleted;
    }

    /**
     * Reset deleting status.
     */
    public static void resetCurrentAccountDeletionStatus() {
        currentAccountWasDeleted = false;
    }

    /**
     * Reads current account information from application preferences and constructs an {@link UserAccount} object.
     *
     * @return current account or <code>null</code> if unable to create an {@link UserAccount} instance
     */
    public static UserAccount fromPreferences() {
        final Pref prefs = AppActivity.instance.mPref;
        UserAccount account = prefs.getAccount();
        // A stored account object wins. Otherwise an account is built from the separate fields,
        // and all four must be non-null.
        if (account == null) {
            final String serverName = prefs.getServerString();
            final String serverProtocol = prefs.getServerProtocol();
            final String userName = prefs.getUserName();
            final String password = prefs.getPassword();
            try {
                if (serverName != null && serverProtocol != null && userName != null && password != null) {
                    final String serverPort = prefs.getServerPort();
                    URL serverUrl = null;
                    try {
                        // serverName may already be a full URL. In that case protocol and port are
                        // ignored.
                        serverUrl = new URL(serverName);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    if (serverUrl == null) {
                        // create server URL
                        serverUrl = new URL(String.format("%s://%s%s", serverProtocol, serverName,
                                serverPort.isEmpty() ? "" : String.format(":%s", serverPort)));
                    }
                    // create an account object
                    account = new UserAccount(serverUrl, userName, password);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        return account;
    }

    /**
     * Serializes an account the way the storage file holds it.
     */
    public static String toJson(UserAccount account) {
        return jsonSerializer.deepSerialize(account);
    }

    public static UserAccount fromJson(String json) {
        return accountJsonDeserializer.deserialize(json, UserAccount.class);
    }

    /**
     * Reads accounts from an appropriate file.
     */
    private static void readAccounts() {
        // firstly we try to use AccountV2_Reader and if it failed then we use OldFormatAccountReader
        List<UserAccount> readAccounts = readAccounts(new AccountV2_Reader());
        // The V2 reader is tried first, then the old format. When both return null the list starts
        // empty, so accounts is never null after init.
        if (readAccounts == null) {
            readAccounts = readAccounts(new OldFormatAccountReader());
        }
        if (readAccounts == null) {
            // all attempts to read accounts from the files failed, so create an empty list
            readAccounts = new LinkedList<UserAccount>();
        }
        synchronized (ACCOUNT_LIST_LOCK) {
            accounts = readAccounts;
        }
    }

    private static List<UserAccount> readAccounts(AccountReader accountReader) {
        // A missing file yields null here, so neither reader runs. The V2 reader ignores this
        // stream and opens the file itself.
        final InputStream inputStream = createInputStream();
        if (inputStream == null) {
            // we failed to create a corresponding stream, so nothing further will be done
            return null;
        }

        final List<UserAccount> accounts = accountReader.read(inputStream);

        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return accounts;
    }

    /**
     * Flushes current storage content to an appropriate file.
     */
    public static void writeAccounts() {
        // Always writes V2, so an old-format file is converted on the first write.
        writeAccountsV2();
    }

    private static InputStream createInputStream() {
        InputStream inputStream = null;
        try {
            Cipher cipher = CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.DECRYPT, storageSecretKeySpec);
            inputStream = new CipherInputStream(new FileInputStream(accountStoragePath), cipher);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    private static void notifyAboutChanges() {
        if (dataSetObserver != null) {
            dataSetObserver.onChanged();
        }
    }

    /**
     * Reads account list from V2 format file. This reader supports commonly used {@link URL}.
     *
     * @return list of accounts or <code>null</code> if unable to read the file
     */
    private static List<UserAccount> readAccountsV2() {
        FileChannel inputChannel = null;
        List<UserAccount> readAccounts = null;
        try {
            inputChannel = (new FileInputStream(accountStoragePath)).getChannel();

            // first you must check version identifier of the data format.
            // if the version does not match then an exception must be thrown
            final byte[] versionIdBuffer = new byte[VERSION_ID_V2.length];
            // A file shorter than the identifier throws. The catch below then returns null, and
            // the old-format reader is tried.
            final int versionIdBufferSize = inputChannel.read(ByteBuffer.wrap(versionIdBuffer));
            if (versionIdBufferSize != versionIdBuffer.length) {
                throw new IOException(String.format("Expected %s bytes for version ID, got %s",
                        versionIdBuffer.length, versionIdBufferSize));
            }

            // Files in any other format fail here and fall back to the old-format reader.
            if (!Arrays.equals(versionIdBuffer, VERSION_ID_V2)) {
                throw new AccountFormatException(String.format("Version ID doesn't match: expected '%s' (%s), got '%s' (%s)",
                        new String(Hex.encodeHex(VERSION_ID_V2)), new String(VERSION_ID_V2),
                        new String(Hex.encodeHex(versionIdBuffer)), new String(versionIdBuffer)));
            }

            // read the remaining part of the file

            // first deserialize encrypted account list from the file
            final byte[] encryptedAccountList = IoUtils.deserializeByteArray(inputChannel);
            // second we need to decrypt the account list with type information (json)
            final Cipher cipher = CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.DECRYPT, storageSecretKeySpec);
            final byte[] accountListInJsonWithTypes = CryptoUtils.crypt(cipher, encryptedAccountList);
            // third deserialize Java objects from json
            final List<Map<String, Object>> listWithTypes =
                    new JSONDeserializer<List<Map<String, Object>>>()
                    .deserialize(new String(accountListInJsonWithTypes));
            readAccounts = new LinkedList<UserAccount>();
            for (Map<String, Object> accountMapWithTypes : listWithTypes) {
                final String userAccountInJsonWithoutTypes = jsonSerializer.deepSerialize(accountMapWithTypes);
                final UserAccount account = accountJsonDeserializer.deserialize(userAccountInJsonWithoutTypes,
                        UserAccount.class);
                readAccounts.add(account);
            }
        } catch (Exception e) {
            // A failure while checking the header, decrypting or parsing the outer list leaves the
            // result null.
            e.printStackTrace();
        }

        if (inputChannel != null) {
            try {
                inputChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return readAccounts;
    }

    /**
     * Writes current account list to the storage file in V2 format.
     */
    private static void writeAccountsV2() {
        FileChannel outputChannel = null;
        // The list is written to a temporary file that replaces the storage file only when
        // complete, so a failed write keeps the accounts stored before it.
        final File newAccountStoragePath = new File(accountStoragePath.getPath() + ".new");
        try {
            outputChannel = (new FileOutputStream(newAccountStoragePath)).getChannel();

            // The header starts as zero bytes and the real identifier is written last, with a
            // force after each step. An interrupted write therefore leaves a file that fails the
            // version check, not a valid header over incomplete data.
            final long versionIdPosition = outputChannel.position();
            // create empty version ID
            outputChannel.write(ByteBuffer.wrap(new byte[VERSION_ID_V2.length]));
            outputChannel.force(false);

            // first serialize account list to json
            final String jsonWithTypeInfo = jsonSerializer.deepSerialize(accounts);
            // now encrypt account list
            final Cipher cipher = CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.ENCRYPT, storageSecretKeySpec);
            final byte[] encryptedData = CryptoUtils.crypt(cipher, jsonWithTypeInfo.getBytes());
            // serialize just encrypted byte array
            IoUtils.serializeByteArray(outputChannel, encryptedData);
            outputChannel.force(false);

            // at last write version ID
            outputChannel.position(versionIdPosition);
            outputChannel.write(ByteBuffer.wrap(VERSION_ID_V2));
            outputChannel.force(false);

            outputChannel.close();
            if (!newAccountStoragePath.renameTo(accountStoragePath)) {
                throw new IOException("Cannot replace " + accountStoragePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // the accounts are not saved: the user is told so
            MessageBoxFragment.show(Utils.getResourceString(R.string.accountDataMessageBoxTitle),
                    Utils.getResourceString(R.string.errorAccountsNotSaved));
        }

        if (outputChannel != null) {
            try {
                outputChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private interface AccountReader {
        List<UserAccount> read(InputStream inputStream);
    }

    /**
     * Ignores the stream it is given and reads the file directly.
     */
    private static class AccountV2_Reader implements AccountReader {
        @Override
        public List<UserAccount> read(InputStream inputStream) {
            return readAccountsV2();
        }
    }

    /**
     * The old format is a Java-serialised AccountList, read through the decrypting stream. Any IO,
     * class or cast error returns null.
     */
    private static class OldFormatAccountReader implements AccountReader {
        @Override
        public List<UserAccount> read(InputStream inputStream) {
            List<UserAccount> readAccounts = null;

            try {
                final ObjectInputStream objStream = new ObjectInputStream(inputStream);
                // read all accounts in dataset
                final AccountList accounts = (AccountList) objStream.readObject();

                readAccounts = new LinkedList<UserAccount>();

                for (Account account : accounts) {
                    // convert account to new format
                    readAccounts.add(new UserAccount(account));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

            return readAccounts;
        }
    }

    /**
     * Signals a version identifier mismatch. It is caught by readAccountsV2 like any other
     * failure.
     */
    private static class AccountFormatException extends Exception {
        public AccountFormatException(String detailMessage) {
            super(detailMessage);
        }
    }
}
