// Part of the patient-portal stand-in server (see PortalServer.java beside it).
package stubs.portal;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The portal stand-in's accounts (with the patients each may open) and signed-in sessions, shared
 * by all features. Accounts come from the sign-in data file; features keep their own data keyed
 * by a patient's account id.
 */
public final class PortalStore {
    private static final Gson GSON = new Gson();

    /** A patient record an account may open. */
    public static class Patient {
        public String name;
        public String displayName;
        public String accountId;
        /** When false, patientAccesses leaves the account id out and the app asks patientInformation. */
        public boolean listAccountId = true;
        public int colorIndex;
        public List<String> securityPoints = new ArrayList<>();
    }

    /** A portal user. Fields come from the data file; the last block changes at run time. */
    public static class Account {
        public String username;
        public String password;
        public String accountId;
        public String name;
        public String displayName;
        public boolean isPatient = true;
        public int colorIndex;
        /** Feature words by year ("2017" -> bits), see AppConfig in the library. */
        public Map<String, Long> features = new HashMap<>();
        public List<String> securityPoints = new ArrayList<>();
        public String twoFactorStatus = "NotRequired";
        /** Where a two-factor code may be sent (masked phone numbers, e-mail addresses). */
        public List<String> twoFactorDestinations = new ArrayList<>();
        public boolean passwordExpired;
        public List<Patient> proxies = new ArrayList<>();
        /**
         * The account's home when it is another site of this server (e.g. BASE_URL + "north/"): a
         * sign-in anywhere else answers RedirectToHome with this URL.
         */
        public String homeUrl;

        public int acceptedTermsVersion;
        public int termsDeclines;
        public int failedSignIns;

        /** The patients the account may open, in the app's order: itself first when a patient. */
        public List<Patient> accesses() {
            List<Patient> list = new ArrayList<>();
            if (isPatient) {
                Patient self = new Patient();
                self.name = name;
                self.displayName = displayName;
                self.accountId = accountId;
                self.colorIndex = colorIndex;
                self.securityPoints = securityPoints;
                list.add(self);
            }
            list.addAll(proxies);
            return list;
        }
    }

    /** A signed-in session, named by its ticket. */
    public static class Session {
        public final String ticket;
        public final Account account;
        public String affiliateWebsiteName;

        Session(String ticket, Account account) {
            this.ticket = ticket;
            this.account = account;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> signInTokens = new HashMap<>();

    /**
     * Reads a JSON data file that lies beside the given class.
     */
    public static <T> T loadJson(Class<?> near, String file, Class<T> type) {
        try (InputStream in = near.getResourceAsStream(file)) {
            if (in == null) {
                throw new IllegalStateException("Missing data file " + file);
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, type);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    synchronized void clear() {
        accounts.clear();
        sessions.clear();
        signInTokens.clear();
    }

    public synchronized void addAccount(Account account) {
        accounts.put(account.username.toLowerCase(), account);
    }

    public synchronized Account account(String username) {
        return username == null ? null : accounts.get(username.trim().toLowerCase());
    }

    public synchronized Session openSession(Account account) {
        Session session = new Session(UUID.randomUUID().toString().replace("-", ""), account);
        sessions.put(session.ticket, session);
        return session;
    }

    public synchronized void endSession(String ticket) {
        sessions.remove(ticket);
    }

    public synchronized int sessionCount(Account account) {
        int count = 0;
        for (Session session : sessions.values()) {
            if (session.account == account) {
                count++;
            }
        }
        return count;
    }

    /**
     * The session named by "MyChart {organization}:{username}:{ticket}", or null when the ticket is
     * unknown or belongs to another user.
     */
    public synchronized Session authorize(String header) {
        if (header == null || !header.startsWith("MyChart ")) {
            return null;
        }
        String value = header.substring("MyChart ".length());
        int first = value.indexOf(':');
        int last = value.lastIndexOf(':');
        if (first < 0 || last <= first) {
            return null;
        }
        Session session = sessions.get(value.substring(last + 1));
        String username = value.substring(first + 1, last);
        return session != null && session.account.username.equalsIgnoreCase(username) ? session : null;
    }

    /**
     * A one-time token for signing in the user (handed out by the web sign-in pages).
     */
    public synchronized String issueSignInToken(String username) {
        String token = UUID.randomUUID().toString();
        signInTokens.put(token, username);
        return token;
    }

    public synchronized String consumeSignInToken(String token) {
        return token == null ? null : signInTokens.remove(token);
    }
}
