/*
 * Builds an X.500 distinguished name from up to six optional fields, set by the constructor or by
 * setters, using Bouncy Castle's BCStyle attribute names. getSubject adds one RDN for each
 * non-empty field in the fixed order CN, OU, O, L, ST, C and returns the built name as a string.
 */
package com.lornelix.commons.crypto;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * The subject of a certificate; getSubject() gives its X.500 name, e.g. "CN=POS,O=Bank,C=CN".
 */
public class CertificateSubject {

    private String commonName;
    private String organizationalUnit;
    private String organization;
    private String locality;
    private String state;
    private String country;

    public CertificateSubject() {
    }

    public CertificateSubject(String commonName, String organizationalUnit, String organization,
            String locality, String state, String country) {
        this.commonName = commonName;
        this.organizationalUnit = organizationalUnit;
        this.organization = organization;
        this.locality = locality;
        this.state = state;
        this.country = country;
    }

    /**
     * A fresh builder on each call, so later setter changes show up: with only the common name and
     * country set, the result is CN=POS,C=CN, and with every field null or empty the name has no
     * RDNs.
     */
    public String getSubject() {
        X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
        add(b, BCStyle.CN, commonName);
        add(b, BCStyle.OU, organizationalUnit);
        add(b, BCStyle.O, organization);
        add(b, BCStyle.L, locality);
        add(b, BCStyle.ST, state);
        add(b, BCStyle.C, country);
        return b.build().toString();
    }

    private static void add(X500NameBuilder b, ASN1ObjectIdentifier oid, String value) {
        // Null and empty values are skipped alike, so no empty RDN is ever added; a value of only
        // spaces still counts as non-empty and is added.
        if (value != null && value.length() > 0) {
            b.addRDN(oid, value);
        }
    }

    public void setCommonName(String commonName) { this.commonName = commonName; }
    public void setOrganizationalUnit(String organizationalUnit) { this.organizationalUnit = organizationalUnit; }
    public void setOrganization(String organization) { this.organization = organization; }
    public void setLocality(String locality) { this.locality = locality; }
    public void setState(String state) { this.state = state; }
    public void setCountry(String country) { this.country = country; }
}
