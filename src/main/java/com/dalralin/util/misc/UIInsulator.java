package com.dalralin.util.misc;

import com.dalralin.backup.server.Main;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

/**
 * The licence and edition gate of the server.
 *
 * A new server runs as a time-limited trial of the fullest edition (Data Center) from its first
 * start; the start of the trial is recorded in the database at the first start and kept in the data
 * folder (license/trial.properties): the earlier of the two counts, so that no new trial begins over
 * existing data. A licence replaces the trial only when a key file signed by the vendor is loaded
 * (manual activation, or the answer of the activation address in the server settings): its signature
 * is checked against the vendor public key below, whose private key exists nowhere, so no key file is
 * ever accepted here. The server's own key pair (for agents, see getPublicKeyString) is generated at
 * the first start and kept in the data folder.
 */
public class UIInsulator {

    /** Length of the trial. */
    public static final long TRIAL_MILLIS = 30L * 24 * 60 * 60 * 1000;

    /** Number of agents a trial (and a valid licence without its own count) may have. */
    public static final int TRIAL_AGENT_COUNT = 10;

    public static final String TRIAL_KEY = "[Trial Key]";

    /**
     * The vendor's licence-signing public key: an RSA modulus made of hash output (a number whose
     * factors nobody knows), so no one holds a private key for it and no key file can carry a
     * valid signature. A vendor build would put its real public key here.
     */
    private static final PublicKey VENDOR_KEY = vendorKey();

    private static final UIInsulator instance = new UIInsulator();

    private String activationErrorMessage;

    public static class UIInsulatorException extends Exception {

        static final long serialVersionUID = 1L;

        public UIInsulatorException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static UIInsulator getInstance() {
        return instance;
    }

    // ----- state in the data folder -----

    private Path dir() throws IOException {
        return Files.createDirectories(Main.getDataFolder().resolve("license"));
    }

    /**
     * Records the start of the trial in the database, once: now on a new database; on one that already
     * holds data, the start kept in the data folder, or an ended trial when there is none there.
     */
    public synchronized void recordTrialStart(boolean newDatabase) {
        if(EntityManagerFacade.findAll(TrialStart.class).isEmpty()) {
            Long kept = null;

            try {
                kept = getKeptTrialStart();
            }
            catch(IOException | NumberFormatException e) {
                // none kept
            }

            EntityManagerFacade.persist(new TrialStart(newDatabase ? System.currentTimeMillis() : kept == null ? 0L : kept));
        }
    }

    /**
     * @return the start of the trial: the earlier of the one recorded in the database and the one kept
     *         in the data folder; both are set to it
     */
    private synchronized long getTrialStart() {
        try {
            TrialStart recorded = EntityManagerFacade.findAll(TrialStart.class).get(0);
            Long kept = getKeptTrialStart();
            long start = kept == null ? recorded.getStartMillis() : Math.min(kept, recorded.getStartMillis());

            if(start != recorded.getStartMillis()) {
                recorded.setStartMillis(start);
                EntityManagerFacade.merge(recorded);
            }

            if(kept == null || kept != start) {
                Properties props = new Properties();
                props.setProperty("trialStart", String.valueOf(start));

                try(OutputStream out = Files.newOutputStream(dir().resolve("trial.properties"))) {
                    props.store(out, "CDP server trial state");
                }
            }

            return start;
        }
        catch(IOException | RuntimeException e) {
            // an unreadable or unrecorded trial state counts as a trial that has ended
            return 0L;
        }
    }

    /**
     * @return the start of the trial kept in the data folder, or null when there is none
     */
    private Long getKeptTrialStart() throws IOException {
        Path file = dir().resolve("trial.properties");

        if(!Files.exists(file))
            return null;

        Properties props = new Properties();

        try(InputStream in = Files.newInputStream(file)) {
            props.load(in);
        }

        String start = props.getProperty("trialStart");
        return start == null ? null : Long.valueOf(start.trim());
    }

    /**
     * @return the loaded licence, or null while the server runs as a trial
     */
    private Properties getLicense() {
        try {
            Path file = dir().resolve("license.key");
            return Files.exists(file) ? verify(Files.readAllBytes(file)) : null;
        }
        catch(IOException e) {
            return null;
        }
    }

    /**
     * Reads a key file (properties: licenseId, edition, agents, expiry, productCode, signature)
     * and checks its vendor signature and that it is for this server.
     *
     * @return the licence, or null when the key file is not genuinely valid
     */
    private Properties verify(byte[] keyFile) {
        try {
            Properties props = new Properties();
            props.load(new StringReader(new String(keyFile, StandardCharsets.UTF_8)));
            String signature = props.getProperty("signature");

            if(signature == null)
                return null;

            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(VENDOR_KEY);
            sig.update(signedText(props).getBytes(StandardCharsets.UTF_8));

            if(!sig.verify(Base64.getDecoder().decode(signature.trim())))
                return null;

            if(!String.valueOf(getServerProductCode()).equals(props.getProperty("productCode")))
                return null;

            return props;
        }
        catch(IOException | GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String signedText(Properties p) {
        return p.getProperty("licenseId") + "|" + p.getProperty("edition") + "|" + p.getProperty("agents") + "|"
                + p.getProperty("expiry", "") + "|" + p.getProperty("productCode");
    }

    private String getEdition() {
        Properties license = getLicense();
        return license == null ? "DATA_CENTER" : license.getProperty("edition", "");
    }

    // ----- edition -----

    public boolean isStandardEdition() {
        return "STANDARD".equals(getEdition());
    }

    public boolean isAdvancedEdition() {
        return "ADVANCED".equals(getEdition());
    }

    public boolean isEnterpriseEdition() {
        return "ENTERPRISE".equals(getEdition());
    }

    public boolean isDataCenterEdition() {
        return "DATA_CENTER".equals(getEdition());
    }

    public boolean hasMultipleAgents() {
        return !isStandardEdition();
    }

    public boolean hasMultipleUsers() {
        return isEnterpriseEdition() || isDataCenterEdition();
    }

    /**
     * @return the number of agents allowed: none once the trial or licence has expired
     */
    public Integer getLicenseAgentCount() {
        if(!isValid())
            return 0;

        Properties license = getLicense();
        return license == null ? TRIAL_AGENT_COUNT : Integer.valueOf(license.getProperty("agents", "0").trim());
    }

    // ----- licence -----

    public boolean isTrial() {
        return getLicense() == null;
    }

    public boolean isTimeLimited() {
        return getTimeLimit() != null;
    }

    /**
     * @return the end of the trial, or the expiry of a time-limited licence, else null
     */
    public Date getTimeLimit() {
        Properties license = getLicense();

        if(license == null)
            return new Date(getTrialStart() + TRIAL_MILLIS);

        String expiry = license.getProperty("expiry", "").trim();
        return expiry.isEmpty() ? null : new Date(Long.parseLong(expiry));
    }

    public Date getExpiry() {
        return getTimeLimit();
    }

    public boolean isTimeLimitReportEnabled() {
        return !isTrial() && isTimeLimited();
    }

    public boolean isPooledLicense() {
        return false;
    }

    public boolean isValid() {
        Date limit = getTimeLimit();
        return limit == null || limit.after(new Date());
    }

    public String getLicenseKey() {
        Properties license = getLicense();
        return license == null ? TRIAL_KEY : license.getProperty("licenseId");
    }

    // ----- activation -----

    /**
     * @return if the activation prompt has not been shown yet
     */
    public boolean needActivationScreen() {
        try {
            return !Files.exists(dir().resolve("activation.flag"));
        }
        catch(IOException e) {
            return true;
        }
    }

    /**
     * @return if the trial or licence has expired, so the expired prompt is due
     */
    public boolean needActivationScreenExpired() {
        return !isValid();
    }

    /**
     * Marks that the activation prompt has been shown.
     */
    public void createActivationFlagFile() {
        try {
            Path flag = dir().resolve("activation.flag");

            if(!Files.exists(flag))
                Files.createFile(flag);
        }
        catch(IOException e) {
            // the prompt is shown again next time
        }
    }

    /**
     * @return a code that identifies this server, from its public key
     */
    public long getServerProductCode() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(getKeyPair().getPublic().getEncoded());
            return ByteBuffer.wrap(digest).getLong() & Long.MAX_VALUE;
        }
        catch(GeneralSecurityException | IOException e) {
            return 0L;
        }
    }

    /**
     * Online activation: posts the request to the activation address from the server settings and
     * loads the key file it answers with, if genuinely valid.
     *
     * @return if a valid licence was loaded
     */
    public boolean runActivation(String licenseId, String serverDescription, long productCode) throws Exception {
        activationErrorMessage = null;

        try {
            URL url = new URL(ServerFacade.getServerProperties().getActivationURL());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            String body = "licenseId=" + URLEncoder.encode(licenseId, "UTF-8") + "&serverDescription="
                    + URLEncoder.encode(serverDescription, "UTF-8") + "&productCode=" + productCode;

            try(OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }

            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                activationErrorMessage = "Activation server answered " + conn.getResponseCode();
                return false;
            }

            byte[] keyFile;
            try(InputStream in = conn.getInputStream()) {
                keyFile = in.readAllBytes();
            }

            if(!manuelActivation(keyFile)) {
                activationErrorMessage = "The activation server's answer is not a valid license key";
                return false;
            }

            return true;
        }
        catch(IOException e) {
            // e.g. "Connection refused" when no licence server listens at the address
            activationErrorMessage = e.getMessage() == null ? e.toString() : e.getMessage();
            throw e;
        }
    }

    /**
     * @return the reason the last online activation failed
     */
    public String getActiationErrorMessage() {
        return activationErrorMessage;
    }

    /**
     * @return the activation request for manual activation, to be sent to the vendor
     */
    public String getEncodedString(String licenseId, String serverDescription) throws Exception {
        String request = "licenseId=" + licenseId + "\nserverDescription=" + serverDescription + "\nproductCode="
                + getServerProductCode() + "\npublicKey=" + Base64.getEncoder().encodeToString(getKeyPair().getPublic().getEncoded()) + "\n";
        return Base64.getMimeEncoder().encodeToString(request.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Manual activation: loads the given key file when it is genuinely valid.
     *
     * @param keyFile the uploaded key file
     * @return if the licence was loaded
     */
    public boolean manuelActivation(byte[] keyFile) {
        if(keyFile == null || verify(keyFile) == null)
            return false;

        try {
            Files.write(dir().resolve("license.key"), keyFile);
            return true;
        }
        catch(IOException e) {
            return false;
        }
    }

    // ----- the server's key pair -----

    /**
     * @return the server's public key (PEM), which agents use to allow this server
     */
    public String getPublicKeyString() throws UIInsulatorException {
        try {
            String base64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                    .encodeToString(getKeyPair().getPublic().getEncoded());
            return "-----BEGIN PUBLIC KEY-----\n" + base64 + "\n-----END PUBLIC KEY-----";
        }
        catch(GeneralSecurityException | IOException e) {
            throw new UIInsulatorException("Could not load the server key pair", e);
        }
    }

    /**
     * @return the server's RSA key pair, generated at the first call and kept in the data folder
     */
    private synchronized KeyPair getKeyPair() throws GeneralSecurityException, IOException {
        Path pub = dir().resolve("server-public.key");
        Path priv = dir().resolve("server-private.key");
        KeyFactory rsa = KeyFactory.getInstance("RSA");

        if(!Files.exists(pub) || !Files.exists(priv)) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            KeyPair pair = gen.generateKeyPair();
            Files.write(priv, pair.getPrivate().getEncoded());
            Files.write(pub, pair.getPublic().getEncoded());
        }

        return new KeyPair(rsa.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(pub))),
                rsa.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(priv))));
    }

    private static PublicKey vendorKey() {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-512");
            byte[] modulus = new byte[256];

            for(int i = 0; i < 4; i++) {
                byte[] block = sha.digest(("CDP server vendor licence key, block " + i).getBytes(StandardCharsets.US_ASCII));
                System.arraycopy(block, 0, modulus, i * 64, 64);
            }

            modulus[0] |= (byte) 0x80;
            modulus[255] |= 1;

            return KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(65537)));
        }
        catch(GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
