/*
 * Immutable record of one service-route job, built by ServiceRouteTask from the server's JSON and
 * returned by the database's getServiceRoute. Every field is set once through the constructor and
 * exposed by a getter, and four has* checks report whether optional text is present. The
 * constructor's parameters follow the field order, so swapping two parameters of the same type
 * still compiles.
 */
package com.weldevia.autovumobile;

public final class ServiceRouteItem {
    /**
     * Shown in the list row unless addresses are hidden.
     */
    private final String Address;
    /**
     * Rendered as plain text through String.valueOf in the list row.
     */
    private final int Age;
    private final String ContractColour;
    private final String ContractName;
    private final String ContractorContact;
    /**
     * An empty string, not null, when the JSON lacks ContactTel.
     */
    private final String ContactTel;
    private final String Customer;
    /**
     * Null when the JSON has no DateFormat key; hasDateFormat is false for both null and empty.
     */
    private final String DateFormat;
    /**
     * DueDate is the text shown in the list; IsoDueDate is kept beside it as a separate string and
     * is never derived from DueDate here.
     */
    private final String DueDate;
    private final String ExpGtee;
    private final String IsoDueDate;
    private final String JobName;
    private final int JobRepId;
    private final String JobText;
    private final int JobType;
    /**
     * Null when the JSON omits JobCat, unlike most string fields, which the parser requires.
     */
    private final String JobCat;
    private final String LandLine;
    private final String LandLine2;
    /**
     * Lat and Lng are exposed as getLatitude and getLongitude.
     */
    private final double Lat;
    private final double Lng;
    private final int LolerFrequency;
    private final String LolerNotes;
    private final String MainContractor;
    private final String Make;
    private final int MakeID;
    private final String Mobile;
    private final String Mobile2;
    private final String Model;
    private final int ModelID;
    private final String Pcode;
    private final int ProductRef;
    private final int Ref;
    /**
     * Shown in the list as the row reference, prefixed with J.
     */
    private final int Jnum;
    /**
     * ServiceRouteTask always passes null here, so getRejectString returns null for the items it
     * builds.
     */
    private final String Rejections;
    private final String Serial;
    /**
     * Passed as the "ServAID" extra when a row is tapped, opening the customer record.
     */
    private final String ServAID;
    private final String ServBID;
    private final String SiteRisks;
    private final String Surname;
    private final String SWL;
    private final String Tag;
    private final String TimelineDate;
    /**
     * Its presence alone decides hasTimeline and whether the row's timeline line is shown.
     */
    private final String TimelineText;
    private final int WarrantyStatus;
    private final String YourRef;
    /**
     * A negative value makes the list row show no distance.
     */
    private final double Distance;

    /**
     * Takes 46 values in the same order as the fields; nothing is checked or converted, so nulls
     * and negative numbers are stored as given.
     */
    public ServiceRouteItem(String address, int age, String contractColour, String contractName, String contractorContact,
                            String contactTel, String customer, String dateFormat, String dueDate, String expGtee,
                            String isoDueDate, String jobName, int jobRepId, String jobText, int jobType, String jobCat,
                            String landLine, String landLine2, double lat, double lng, int lolerFrequency, String lolerNotes,
                            String mainContractor, String make, int makeId, String mobile, String mobile2, String model,
                            int modelId, String pcode, int productRef, int ref, int jnum, String rejections,
                            String serial, String servAId, String servBId, String siteRisks, String surname, String swl,
                            String tag, String timelineDate, String timelineText, int warrantyStatus, String yourRef,
                            double distance) {
        Address = address;
        Age = age;
        ContractColour = contractColour;
        ContractName = contractName;
        ContractorContact = contractorContact;
        ContactTel = contactTel;
        Customer = customer;
        DateFormat = dateFormat;
        DueDate = dueDate;
        ExpGtee = expGtee;
        IsoDueDate = isoDueDate;
        JobName = jobName;
        JobRepId = jobRepId;
        JobText = jobText;
        JobType = jobType;
        JobCat = jobCat;
        LandLine = landLine;
        LandLine2 = landLine2;
        Lat = lat;
        Lng = lng;
        LolerFrequency = lolerFrequency;
        LolerNotes = lolerNotes;
        MainContractor = mainContractor;
        Make = make;
        MakeID = makeId;
        Mobile = mobile;
        Mobile2 = mobile2;
        Model = model;
        ModelID = modelId;
        Pcode = pcode;
        ProductRef = productRef;
        Ref = ref;
        Jnum = jnum;
        Rejections = rejections;
        Serial = serial;
        ServAID = servAId;
        ServBID = servBId;
        SiteRisks = siteRisks;
        Surname = surname;
        SWL = swl;
        Tag = tag;
        TimelineDate = timelineDate;
        TimelineText = timelineText;
        WarrantyStatus = warrantyStatus;
        YourRef = yourRef;
        Distance = distance;
    }

    public String getAddress() {
        return Address;
    }

    public int getAge() {
        return Age;
    }

    public String getContractColour() {
        return ContractColour;
    }

    public String getContractName() {
        return ContractName;
    }

    public String getContractorContact() {
        return ContractorContact;
    }

    public String getContactTel() {
        return ContactTel;
    }

    public String getCustomer() {
        return Customer;
    }

    public String getDateFormat() {
        return DateFormat;
    }

    public String getDueDate() {
        return DueDate;
    }

    public String getExpGtee() {
        return ExpGtee;
    }

    public String getIsoDueDate() {
        return IsoDueDate;
    }

    public String getJobName() {
        return JobName;
    }

    public int getJobRepId() {
        return JobRepId;
    }

    public String getJobText() {
        return JobText;
    }

    public int getJobType() {
        return JobType;
    }

    public String getJobCat() {
        return JobCat;
    }

    /**
     * Getter names do not always match field names: LandLine is read by getLandline, Pcode by
     * getPCode, SWL by getSwl and Rejections by getRejectString.
     */
    public String getLandline() {
        return LandLine;
    }

    public String getLandline2() {
        return LandLine2;
    }

    public double getLatitude() {
        return Lat;
    }

    public double getLongitude() {
        return Lng;
    }

    public int getLolerFrequency() {
        return LolerFrequency;
    }

    public String getLolerNotes() {
        return LolerNotes;
    }

    public String getMainContractor() {
        return MainContractor;
    }

    public String getMake() {
        return Make;
    }

    public int getMakeID() {
        return MakeID;
    }

    public String getMobile() {
        return Mobile;
    }

    public String getMobile2() {
        return Mobile2;
    }

    public String getModel() {
        return Model;
    }

    public int getModelID() {
        return ModelID;
    }

    public String getPCode() {
        return Pcode;
    }

    public int getProductRef() {
        return ProductRef;
    }

    public int getRef() {
        return Ref;
    }

    public int getJNum() {
        return Jnum;
    }

    public String getRejectString() {
        return Rejections;
    }

    public String getSerial() {
        return Serial;
    }

    public String getServAID() {
        return ServAID;
    }

    public String getServBID() {
        return ServBID;
    }

    public String getSiteRisks() {
        return SiteRisks;
    }

    public String getSurname() {
        return Surname;
    }

    public String getSwl() {
        return SWL;
    }

    public String getTag() {
        return Tag;
    }

    public String getTimelineDate() {
        return TimelineDate;
    }

    public String getTimelineText() {
        return TimelineText;
    }

    public int getWarrantyStatus() {
        return WarrantyStatus;
    }

    public String getYourRef() {
        return YourRef;
    }

    /**
     * Each has* check treats null and the empty string alike as absent, so "" and null both give
     * false, while a single space gives true.
     */
    public boolean hasTimeline() {
        return TimelineText != null && !TimelineText.isEmpty();
    }

    public boolean hasExpGtee() {
        return ExpGtee != null && !ExpGtee.isEmpty();
    }

    public boolean hasSiteRisks() {
        return SiteRisks != null && !SiteRisks.isEmpty();
    }

    public boolean hasDateFormat() {
        return DateFormat != null && !DateFormat.isEmpty();
    }

    public double getDistance() {
        return Distance;
    }
}
