/*
 * Loads a serialized licence from a file and turns every failure into a licence object that
 * reports itself expired, with a message. create reads the file and, only for a licence not yet
 * expired, checks its DSA signature over LicenseV2's signature bytes and checks that its
 * distribution list contains this product's entry. The exported getters feed the remote API, and
 * getMaximumUsers gives LicenseTracker its user cap.
 */
package com.alneren.license;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * Contains information about who a server is licensed to
 */
@ExportedBean
public class SiteLicense extends LicenseV2 implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String ALNEREN_DISTRIBUTION = "alneren-server";

    private Integer numMachines;

    /**
     * An expired licence is returned as read, without signature or distribution checks. The error
     * licences from readLicense always report expired, so they skip verification too.
     */
    public static SiteLicense create(String licensePath) {
        SiteLicense license = readLicense(Paths.get(licensePath));

        if (!license.isExpired()) {
            license = verifyLicense(license);
        }

        return license;
    }

    /**
     * The number of concurrent users permitted by the License.
     */
    public int getMaximumUsers() {
        // A null machine count means there is no user limit.
        return numMachines == null ? Integer.MAX_VALUE : numMachines.intValue();
    }

    /**
     * @see com.alneren.license.LicenseV2#getLicensee()
     */
    @Override
    @Exported
    public String getLicensee() {
        return super.getLicensee();
    }

    /**
     * The expiry date of the licence, formatted for display.
     */
    @Exported
    public String getExpiryDate() {
        // Formats the date in GMT with the full month name, an unpadded day and a four-digit year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(getExpiryAsDate());
    }

    /**
     * An error message (if any)
     */
    @Exported
    public String getErrorMessage() {
        return isExpired() ? "The licence for this server has expired." : "";
    }

    /**
     * @return True if has expired, false otherwise.
     */
    @Exported
    public boolean isExpired() {
        // Compared with the current time on every call, so a licence can expire while the server
        // is running.
        return getExpiryAsDate().before(new Date());
    }

    private static SiteLicense readLicense(Path licensePath) {
        try {
            // Two fixed stored class names are mapped onto SiteLicense and LicenseV2, so streams
            // that name them deserialize into these classes; all other names resolve normally.
            try (ObjectInputStream stream = new ObjectInputStream(Files.newInputStream(licensePath)) {
                @Override
                public Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if ("org.ibboost.orqa.license.SiteLicense".equals(desc.getName())) {
                        return SiteLicense.class;
                    }

                    if ("org.ibboost.orqa.license.LicenseV2".equals(desc.getName())) {
                        return LicenseV2.class;
                    }

                    return super.resolveClass(desc);
                }
            }) {
                // A stream holding any other type fails the cast and is reported as corrupted.
                return SiteLicense.class.cast(stream.readObject());
            }
        } catch (NoSuchFileException e) {
            // A missing file gets its own message; any other failure, including read and class
            // errors, is reported as corruption.
            return errorLicense("Unlicensed", "The licence for this server could not be found.");
        } catch (Exception e) {
            return errorLicense("Unlicensed", "The licence for this server is corrupted.");
        }
    }

    private static SiteLicense verifyLicense(SiteLicense license) {
        try {
            // A missing algorithm or provider, an unusable key and a failed signature all surface
            // as GeneralSecurityException and yield the could-not-be-verified licence.
            Signature spi = Signature.getInstance("SHA1withDSA", "SUN");
            spi.initVerify(getPublicKey());
            spi.update(license.generateSignatureData(license.numMachines));

            if (!spi.verify(license.getSignature())) {
                throw new GeneralSecurityException();
            }

            // Checked only after the signature passes, so a licence with a bad signature always
            // gets the verification message instead.
            if (!license.supportsDistribution(ALNEREN_DISTRIBUTION)) {
                return errorLicense("Unlicensed", "The licence is not applicable for this product.");
            }

            return license;
        } catch (GeneralSecurityException e) {
            return errorLicense("Unlicensed", "The licence for this server could not be verified.");
        }
    }

    /**
     * Anonymous subclass that overrides the exported getters. isExpired is always true, and
     * getExpiryDate returns an empty string instead of formatting the unset expiry date.
     */
    private static SiteLicense errorLicense(String errorState, String errorMessage) {
        return new SiteLicense() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getLicensee() {
                return errorState;
            }

            @Override
            public String getExpiryDate() {
                return "";
            }

            @Override
            public String getErrorMessage() {
                return errorMessage;
            }

            @Override
            public boolean isExpired() {
                return true;
            }
        };
    }

    /**
     * Parses the hex text two digits at a time into bytes, then decodes them as an X.509-encoded
     * DSA public key with the SUN provider. The byte cast keeps the low 8 bits, so pairs above 7F
     * become negative bytes.
     */
    private static PublicKey getPublicKey() throws GeneralSecurityException {
        String s =
            "308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF" +
            "4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5" +
            "F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1022C24FBBA9" +
            "D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F675F3AE2B" +
            "61D72AEFF22203199DD14801C70215009760508F15230BCCB292B982A2EB840BF0581C" +
            "F502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D07" +
            "82675159578EBAD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E13C" +
            "167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BCCA4F1BE" +
            "A8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A03818500028181" +
            "00A3A329A6DE10E5E28A9F5676F44D0B88BF4E7B80AF06BE29C0972B20735BD02B642A" +
            "501BD94FFE22694283A02927BEA5FEB8D60494795F829AD54F77CF7EB7D0B3D84AD4BE" +
            "32B3CF7673976FE6C9AC3576E150E06E0652411937735C167A3DF2BD572F34D56FC1F1" +
            "A92E089C50DE9C131EA91A34D6FEB3F09351A28C74F432AE";

        int len = s.length();
        byte[] keyBytes = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            keyBytes[i / 2] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
        }

        KeySpec keySpec = new X509EncodedKeySpec(keyBytes);

        KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
        return keyFactory.generatePublic(keySpec);
    }
}
