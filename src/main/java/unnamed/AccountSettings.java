/*
 * Mutable holder of account setup fields, every one a public String, with no logic; callers read
 * and write them directly.
 */
package unnamed;

/**
 * Settings for account setup editing.
 */
public final class AccountSettings {
    public String displayName;
    public String email;
    public String domain;
    public String mailbox;
    public String folder;
    public String protocol;
    public String path;
    public String host;
    public String port;
    public String server;
}
