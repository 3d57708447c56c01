package com.cylenex.autosync.app;

import tt.RemoteAccount;

/**
 * EventBus events about the cloud accounts.
 */
public class AccountEvents {
    /** Posted when the user was logged out of the cloud account (e.g. access revoked). */
    public static class AccountLogoutEvent {
    }

    /** Posted after an account's info (name, quota) was fetched again. */
    public static class RemoteAccountUpdatedEvent {
        private final RemoteAccount account;

        public RemoteAccountUpdatedEvent(RemoteAccount account) {
            this.account = account;
        }

        public RemoteAccount getAccount() {
            return account;
        }
    }
}
