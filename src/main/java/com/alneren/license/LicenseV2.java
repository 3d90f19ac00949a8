/*
 * Holds a licence's serialized fields (expiry and grace dates, licensee, distributions, hardware
 * addresses and signature) and builds the byte sequence its signature is checked against.
 * SiteLicense reads this state through the protected accessors.
 */
package com.alneren.license;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The data content of a licence.
 */
public class LicenseV2 implements Serializable {
    private static final long serialVersionUID = 1L;
    private Date expiryDate;
    private Date graceExpiryDate;
    private String distributions;
    private String licensee;
    private String licenseCopy;
    private byte[][] hardwareAddresses;
    private byte[] signature;

    protected String getLicensee() {
        return licensee;
    }

    protected Date getExpiryAsDate() {
        return expiryDate;
    }

    protected byte[] getSignature() {
        return signature;
    }

    /**
     * Concatenates the fields in a fixed order, writing dates as 8-byte big-endian millisecond
     * values and strings as UTF-8; optional fields that are null add nothing. Any change to this
     * order or encoding changes the bytes verified against the stored signature. Returns an empty
     * array on IOException.
     */
    protected byte[] generateSignatureData(Integer numMachines) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(ByteBuffer.allocate(8).putLong(expiryDate.getTime()).array());
            bytes.write(ByteBuffer.allocate(8).putLong(expiryDate.getTime()).array());

            if (graceExpiryDate != null) {
                bytes.write(ByteBuffer.allocate(8).putLong(graceExpiryDate.getTime()).array());
            }

            bytes.write(licensee.getBytes(StandardCharsets.UTF_8));
            bytes.write(licenseCopy.getBytes(StandardCharsets.UTF_8));

            if (hardwareAddresses != null) {
                for (byte[] hardwareAddress : hardwareAddresses) {
                    bytes.write(hardwareAddress);
                }
            }

            if (this.distributions != null) {
                bytes.write(distributions.getBytes(StandardCharsets.UTF_8));
            }

            if (numMachines != null) {
                bytes.write(numMachines.intValue());
            }

            return bytes.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Requires an exact match against the comma-separated list, with no trimming: "a,b" supports
     * "b" but "a, b" does not. Null or empty distributions support nothing.
     */
    protected boolean supportsDistribution(String distributionName) {
        if (this.distributions == null || this.distributions.isEmpty()) {
            return false;
        }

        List<String> distributionList = Arrays.asList(this.distributions.split(","));

        return distributionList.contains(distributionName);
    }
}
