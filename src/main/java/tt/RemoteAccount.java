package tt;

import com.cylenex.drive.DriveAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * A cloud account, and the registry of the accounts the app knows. The registry holds the Drive
 * account, which is also the default account.
 */
public abstract class RemoteAccount {
    private static List<RemoteAccount> accounts;

    private final String type;
    private final String id;
    private String email;
    private long quota;
    private long used;

    protected RemoteAccount(String type, String id) {
        this.type = type;
        this.id = id;
    }

    private static synchronized List<RemoteAccount> accounts() {
        if (accounts == null) {
            accounts = new ArrayList<>();
            accounts.add(new DriveAccount());
        }
        return accounts;
    }

    public static RemoteAccount getDefaultAccount() {
        return getFirstAccount();
    }

    public static RemoteAccount getFirstAccount() {
        List<RemoteAccount> list = accounts();
        return list.isEmpty() ? null : list.get(0);
    }

    public static RemoteAccount getAccountById(String id) {
        for (RemoteAccount account : accounts()) {
            if (account.getId().equals(id))
                return account;
        }
        return null;
    }

    public static List<RemoteAccount> getAccounts() {
        return new ArrayList<>(accounts());
    }

    public static int getAccountCount() {
        return accounts().size();
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String id() {
        return getId();
    }

    public String getName() {
        return cloudName();
    }

    public String name() {
        return cloudName();
    }

    public String getEmail() {
        return email;
    }

    /**
     * The user's login of the account, which is its e-mail address; null before it is known.
     */
    public String getAccountName() {
        return email;
    }

    /**
     * The drive's size in bytes; 0 while unknown.
     */
    public long getQuota() {
        return quota;
    }

    public long getUsed() {
        return used;
    }

    /**
     * Keeps what the connection's account info fetcher learned.
     */
    public void setAccountInfo(String email, long quota, long used) {
        this.email = email;
        this.quota = quota;
        this.used = used;
    }

    /**
     * The root of the account's drive.
     */
    public String path() {
        return "/";
    }

    public PathMapper getPathMapper() {
        return new PathMapper();
    }

    /**
     * The connection that lists and transfers files of this account.
     */
    public abstract RemoteStorage getConnection();

    public abstract String cloudName();

    public abstract boolean supportsTrash();

    public abstract boolean supportsParallelDownload();

    public abstract boolean supportsParallelUpload();

    /**
     * Turns a remote path into the form shown to the user.
     */
    public static class PathMapper {
        public String toDisplayPath(String path) {
            return path;
        }
    }
}
