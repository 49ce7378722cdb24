/*
 * Immutable holder for the rep's and the customer's signatures, stored as byte arrays with their
 * sign dates. It also keeps the customer's name and a VAT exemption value, and is identified by
 * the servAId and servBId pair. Only the customer name is changed on the way out.
 */
package com.weldevia.autovumobile;

public final class Signatures {

    private final String servAId;
    private final String servBId;
    /**
     * The signature arrays are kept and returned as the same references, so changes a caller makes
     * to them show through this object.
     */
    private final byte[] repSignature;
    private final String repSignDate;
    private final byte[] customerSignature;
    private final String customerSignDate;
    private final String customerName;
    private final String vatExemption;

    public Signatures(String servAId, String servBId, byte[] repSignature, String repSignDate, byte[] customerSignature, 
            String customerSignDate, String customerName, String vatExemption) {
        this.servAId = servAId;
        this.servBId = servBId;
        this.repSignature = repSignature;
        this.repSignDate = repSignDate;
        this.customerSignature = customerSignature;
        this.customerSignDate = customerSignDate;
        this.customerName = customerName;
        this.vatExemption = vatExemption;
    }

    public String getServAId() {
        return servAId;
    }

    public String getServBId() {
        return servBId;
    }

    public byte[] getRepSignature() {
        return repSignature;
    }

    public String getRepSignDate() {
        return repSignDate;
    }

    public byte[] getCustomerSignature() {
        return customerSignature;
    }

    public String getCustomerSignDate() {
        return customerSignDate;
    }

    /**
     * Apostrophes are escaped on every read, e.g. "O'Neil" becomes "O&apos;Neil"; the stored name
     * itself stays unescaped.
     */
    public String getCustomerName() {
        // replaceAll reads its pattern as a regex, but a lone apostrophe has no special meaning
        // there, so it matches literally; the name must not be null.
        return customerName.replaceAll("'", "&apos;");
    }

    public String getVATExemption() {
        return vatExemption;
    }
}
