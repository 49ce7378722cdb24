/*
 * An immutable record of one diary job as the mobile app holds it: job, customer, site and contact
 * details, engineer progress and report text, equipment make and model, and a block of
 * configurable sales fields. The two shorter constructors each chain into the full one, filling
 * the fields they leave out with fixed values such as "0", "1", "" or false. Most getters return
 * the stored value as is; five text getters turn "&apos;" back into an apostrophe.
 * getCustomSalesFields flattens the fifteen named sales slots into an ordered map through the two
 * addCustomField overloads, leaving out slots that have no name.
 */
package com.weldevia.autovumobile;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DiaryItem
{
    private final String address;
    private final String servBID;
    private final String servAID;
    private final String jobType;
    private final String jobCat;
    private final String name;
    private final String startTime;
    private final String endTime;
    private final String bookedDate;
    private final String jobName;
    /**
     * Held as text, not a number; the shorter constructors set it to "0" (progress-defaulting
     * form) or "1" (basic-details form).
     */
    private final String thumbsUpCount;
    private final String jobText;
    private final String jobOrder;
    private final String postCode;
    private final String isoBookedDate;
    private final String syncDate;
    /**
     * travelling, onSite and leftSite are text flags, and both shorter constructors start each of
     * them at "0".
     */
    private final String travelling;
    private final String onSite;
    private final String leftSite;
    private final String contractName;
    private final String contractColour;
    /**
     * Text, set to "0" by both shorter constructors.
     */
    private final String complete;
    private final String notesToEng;
    private final String repReport;
    private final String repInits;
    /**
     * Together with partsUsed, furtherWork, vatExemption and Serial, this is one of the five
     * fields whose getter unescapes "&apos;", so a null here makes that getter throw.
     */
    private final String partsUsed;
    private final String furtherWork;
    /**
     * Exposed as isRevisitRequired, not isRevisit.
     */
    private final boolean revisit;
    private final boolean working;
    private final String repName;
    private final String landLine;
    private final String mobile;
    private final String jobRepID;
    private final String jobRepName;
    private final String expGuarantee;
    /**
     * latitude and longitude are kept as text and never parsed in this class, so any numeric check
     * is up to the caller.
     */
    private final String latitude;
    private final String longitude;
    private final String tag;
    private final String make;
    /**
     * The int ids are stored next to the make and model text; nothing here checks that an id
     * matches its name.
     */
    private final int makeID;
    private final String model;
    private final int modelID;
    private final String shortName;
    private final String confirmed;
    private final String customerNumber;
    private final int jobNumber;
    /**
     * Capitalised field name; it is set from the lower-case serial constructor parameter and read
     * by getSerial.
     */
    private final String Serial;
    private final String vatExemption;
    private final String vatExempt;
    private final String collectParts;
    private final String mobile2;
    private final String landLine2;
    private final boolean outOfHours;
    private final String payments;
    private final String siteRisks;
    private final String mainContractor;
    private final String contractorContact;
    private final String contactTel;
    private final String productRef;
    private final String yourRef;
    private final boolean noShow;
    private final String priorityLevel;
    private final String createdBy;
    private final boolean checkListBlock;
    /**
     * Exposed as isPictureRequired.
     */
    private final boolean requiresPicture;
    private final String salesType;
    private final String salesProbability;
    private final String salesContractStage;
    private final String salesLeadSource;
    private final String salesOther;
    private final String prospectRemarks;
    /**
     * Five drop-down slots, each a name and a value; a slot whose name is null or empty is left
     * out of getCustomSalesFields.
     */
    private final String salesCustomDrop1Name;
    private final String salesCustomDrop1Value;
    private final String salesCustomDrop2Name;
    private final String salesCustomDrop2Value;
    private final String salesCustomDrop3Name;
    private final String salesCustomDrop3Value;
    private final String salesCustomDrop4Name;
    private final String salesCustomDrop4Value;
    private final String salesCustomDrop5Name;
    private final String salesCustomDrop5Value;
    /**
     * Five free-text slots, mapped like the drop-down slots; a null value is reported as "".
     */
    private final String salesFreeText1Name;
    private final String salesFreeText1Value;
    private final String salesFreeText2Name;
    private final String salesFreeText2Value;
    private final String salesFreeText3Name;
    private final String salesFreeText3Value;
    private final String salesFreeText4Name;
    private final String salesFreeText4Value;
    private final String salesFreeText5Name;
    private final String salesFreeText5Value;
    /**
     * Five yes/no slots whose values appear in getCustomSalesFields as "Yes" or "No".
     */
    private final String salesCustomBit1Name;
    private final boolean salesCustomBit1Value;
    private final String salesCustomBit2Name;
    private final boolean salesCustomBit2Value;
    private final String salesCustomBit3Name;
    private final boolean salesCustomBit3Value;
    private final String salesCustomBit4Name;
    private final boolean salesCustomBit4Value;
    private final String salesCustomBit5Name;
    private final boolean salesCustomBit5Value;
    private final boolean resendImages;
    private final boolean resendReport;
    private final boolean otherRepJob;

    /**
     * Copies every argument into its field with no checks or copies, so nulls are accepted here.
     * The parameters are positional and many share the String type, so swapping two of them
     * compiles silently and only shows up as wrong data. The parameter order also differs from the
     * field declaration order: address is declared first but is the sixth parameter.
     */
    public DiaryItem(String servBID, String servAID, String jobType, String jobCat, String name, String address, String startTime, String endTime,
                     String bookedDate, String jobName, String thumbsUpCount, String jobText, String jobOrder, String postCode, String isoBookedDate,
                     String syncDate, String travelling, String onSite, String leftSite, String contractName, String contractColour, String complete,
                     String notesToEng, String repReport, String repInits, String partsUsed, String furtherWork, boolean revisit, boolean working,
                     String repName, String landLine, String mobile, String jobRepID, String jobRepName, String expGuarantee, String latitude, String longitude,
                     String tag, String make, int makeID, String model, int modelID, String shortName, String confirmed, String customerNumber, int jobNumber,
                     String serial, String vatExemption, String vatExempt, String collectParts, String mobile2, String landLine2, boolean outOfHours,
                     String payments, String siteRisks, String mainContractor, String contractorContact, String contactTel, String productRef, String yourRef,
                     boolean noShow, String priorityLevel, String createdBy, boolean checkListBlock, boolean requiresPicture, String salesType, String salesProbability,
                     String salesContractStage, String salesLeadSource, String salesOther, String prospectRemarks, String salesCustomDrop1Name,
                     String salesCustomDrop1Value, String salesCustomDrop2Name, String salesCustomDrop2Value, String salesCustomDrop3Name, String salesCustomDrop3Value,
                     String salesCustomDrop4Name, String salesCustomDrop4Value, String salesCustomDrop5Name, String salesCustomDrop5Value, String salesFreeText1Name,
                     String salesFreeText1Value, String salesFreeText2Name, String salesFreeText2Value, String salesFreeText3Name, String salesFreeText3Value,
                     String salesFreeText4Name, String salesFreeText4Value, String salesFreeText5Name, String salesFreeText5Value, String salesCustomBit1Name,
                     boolean salesCustomBit1Value, String salesCustomBit2Name, boolean salesCustomBit2Value, String salesCustomBit3Name, boolean salesCustomBit3Value,
                     String salesCustomBit4Name, boolean salesCustomBit4Value, String salesCustomBit5Name, boolean salesCustomBit5Value, boolean resendImages,
                     boolean resendReport, boolean otherRepJob)
    {
        this.servBID = servBID;
        this.servAID = servAID;
        this.jobType = jobType;
        this.jobCat = jobCat;
        this.name = name;
        this.address = address;
        this.startTime = startTime;
        this.endTime = endTime;
        this.bookedDate = bookedDate;
        this.jobName = jobName;
        this.thumbsUpCount = thumbsUpCount;
        this.jobText = jobText;
        this.jobOrder = jobOrder;
        this.postCode = postCode;
        this.isoBookedDate = isoBookedDate;
        this.syncDate = syncDate;
        this.travelling = travelling;
        this.onSite = onSite;
        this.leftSite = leftSite;
        this.contractName = contractName;
        this.contractColour = contractColour;
        this.complete = complete;
        this.notesToEng = notesToEng;
        this.repReport = repReport;
        this.repInits = repInits;
        this.partsUsed = partsUsed;
        this.furtherWork = furtherWork;
        this.revisit = revisit;
        this.working = working;
        this.repName = repName;
        this.landLine = landLine;
        this.mobile = mobile;
        this.jobRepID = jobRepID;
        this.jobRepName = jobRepName;
        this.expGuarantee = expGuarantee;
        this.latitude = latitude;
        this.longitude = longitude;
        this.tag = tag;
        this.make = make;
        this.makeID = makeID;
        this.model = model;
        this.modelID = modelID;
        this.shortName = shortName;
        this.confirmed = confirmed;
        this.customerNumber = customerNumber;
        this.jobNumber = jobNumber;
        // Only here does the parameter name (serial) differ in case from the field name (Serial).
        this.Serial = serial;
        this.vatExemption = vatExemption;
        this.vatExempt = vatExempt;
        this.collectParts = collectParts;
        this.mobile2 = mobile2;
        this.landLine2 = landLine2;
        this.outOfHours = outOfHours;
        this.payments = payments;
        this.siteRisks = siteRisks;
        this.mainContractor = mainContractor;
        this.contractorContact = contractorContact;
        this.contactTel = contactTel;
        this.productRef = productRef;
        this.yourRef = yourRef;
        this.noShow = noShow;
        this.priorityLevel = priorityLevel;
        this.createdBy = createdBy;
        this.checkListBlock = checkListBlock;
        this.requiresPicture = requiresPicture;
        this.salesType = salesType;
        this.salesProbability = salesProbability;
        this.salesContractStage = salesContractStage;
        this.salesLeadSource = salesLeadSource;
        this.salesOther = salesOther;
        this.prospectRemarks = prospectRemarks;
        this.salesCustomDrop1Name = salesCustomDrop1Name;
        this.salesCustomDrop1Value = salesCustomDrop1Value;
        this.salesCustomDrop2Name = salesCustomDrop2Name;
        this.salesCustomDrop2Value = salesCustomDrop2Value;
        this.salesCustomDrop3Name = salesCustomDrop3Name;
        this.salesCustomDrop3Value = salesCustomDrop3Value;
        this.salesCustomDrop4Name = salesCustomDrop4Name;
        this.salesCustomDrop4Value = salesCustomDrop4Value;
        this.salesCustomDrop5Name = salesCustomDrop5Name;
        this.salesCustomDrop5Value = salesCustomDrop5Value;
        this.salesFreeText1Name = salesFreeText1Name;
        this.salesFreeText1Value = salesFreeText1Value;
        this.salesFreeText2Name = salesFreeText2Name;
        this.salesFreeText2Value = salesFreeText2Value;
        this.salesFreeText3Name = salesFreeText3Name;
        this.salesFreeText3Value = salesFreeText3Value;
        this.salesFreeText4Name = salesFreeText4Name;
        this.salesFreeText4Value = salesFreeText4Value;
        this.salesFreeText5Name = salesFreeText5Name;
        this.salesFreeText5Value = salesFreeText5Value;
        this.salesCustomBit1Name = salesCustomBit1Name;
        this.salesCustomBit1Value = salesCustomBit1Value;
        this.salesCustomBit2Name = salesCustomBit2Name;
        this.salesCustomBit2Value = salesCustomBit2Value;
        this.salesCustomBit3Name = salesCustomBit3Name;
        this.salesCustomBit3Value = salesCustomBit3Value;
        this.salesCustomBit4Name = salesCustomBit4Name;
        this.salesCustomBit4Value = salesCustomBit4Value;
        this.salesCustomBit5Name = salesCustomBit5Name;
        this.salesCustomBit5Value = salesCustomBit5Value;
        // The three resend and other-rep flags are the last three parameters, after all the sales
        // slots.
        this.resendImages = resendImages;
        this.resendReport = resendReport;
        this.otherRepJob = otherRepJob;
    }

    // Defaults the progress, report and payment fields
    public DiaryItem(String servBID, String servAID, String jobType, String jobCat, String name, String address, String startTime, String endTime,
                     String bookedDate, String jobName, String jobText, String jobOrder, String postCode, String isoBookedDate,
                     String syncDate, String contractName, String contractColour, String notesToEng, String repInits, String repName,
                     String landLine, String mobile, String jobRepID, String jobRepName, String expGuarantee, String latitude, String longitude,
                     String tag, String make, int makeID, String model, int modelID, String shortName, String confirmed, String customerNumber,
                     int jobNumber, String serial, String vatExemption, String vatExempt, String collectParts, String mobile2, String landLine2, String siteRisks,
                     String mainContractor, String contractorContact, String contactTel, String productRef, String yourRef, String priorityLevel, String createdBy, boolean checkListBlock, boolean requiresPicture,
                     String salesType, String salesProbability, String salesContractStage, String salesLeadSource, String salesOther, String prospectRemarks,
                     String salesCustomDrop1Name, String salesCustomDrop1Value, String salesCustomDrop2Name, String salesCustomDrop2Value, String salesCustomDrop3Name, String salesCustomDrop3Value,
                     String salesCustomDrop4Name, String salesCustomDrop4Value, String salesCustomDrop5Name, String salesCustomDrop5Value, String salesFreeText1Name,
                     String salesFreeText1Value, String salesFreeText2Name, String salesFreeText2Value, String salesFreeText3Name, String salesFreeText3Value,
                     String salesFreeText4Name, String salesFreeText4Value, String salesFreeText5Name, String salesFreeText5Value, String salesCustomBit1Name,
                     boolean salesCustomBit1Value, String salesCustomBit2Name, boolean salesCustomBit2Value, String salesCustomBit3Name, boolean salesCustomBit3Value,
                     String salesCustomBit4Name, boolean salesCustomBit4Value, String salesCustomBit5Name, boolean salesCustomBit5Value, boolean resendImages,
                     boolean resendReport, boolean otherRepJob)
    {

        // Defaulted values: thumbsUpCount, travelling, onSite, leftSite and complete are "0";
        // repReport, partsUsed, furtherWork and payments are ""; revisit, working, outOfHours and
        // noShow are false. Every other argument goes through unchanged. Because repReport,
        // partsUsed and furtherWork are "" and not null, their unescaping getters cannot throw for
        // objects built this way. vatExemption and serial are still passed in, though.
        this(servBID, servAID, jobType, jobCat, name, address, startTime, endTime, bookedDate, jobName, "0", jobText, jobOrder,
                postCode, isoBookedDate, syncDate, "0", "0", "0", contractName, contractColour, "0", notesToEng, "", repInits,
                "", "", false, false, repName, landLine, mobile, jobRepID, jobRepName, expGuarantee, latitude, longitude,
                tag, make, makeID, model, modelID, shortName, confirmed, customerNumber, jobNumber, serial, vatExemption, vatExempt,
                collectParts, mobile2, landLine2, false, "", siteRisks, mainContractor, contractorContact,
                contactTel, productRef, yourRef, false, priorityLevel, createdBy, checkListBlock, requiresPicture, salesType, salesProbability, salesContractStage,
                salesLeadSource, salesOther, prospectRemarks, salesCustomDrop1Name, salesCustomDrop1Value, salesCustomDrop2Name, salesCustomDrop2Value,
                salesCustomDrop3Name, salesCustomDrop3Value, salesCustomDrop4Name, salesCustomDrop4Value, salesCustomDrop5Name, salesCustomDrop5Value,
                salesFreeText1Name, salesFreeText1Value, salesFreeText2Name, salesFreeText2Value, salesFreeText3Name, salesFreeText3Value, salesFreeText4Name,
                salesFreeText4Value, salesFreeText5Name, salesFreeText5Value, salesCustomBit1Name, salesCustomBit1Value, salesCustomBit2Name, salesCustomBit2Value,
                salesCustomBit3Name, salesCustomBit3Value, salesCustomBit4Name, salesCustomBit4Value, salesCustomBit5Name, salesCustomBit5Value,
                resendImages, resendReport, otherRepJob);
    }

    // Defaults everything beyond the basic job, contact and site details
    public DiaryItem(String servBID, String servAID, String jobType, String jobCat, String name, String address, String startTime, String endTime,
                     String bookedDate, String jobName, String jobText, String postCode, String syncDate, String isoBookedDate,
                     String contractName, String contractColour, String landLine, String mobile, String jobRepID, String expGuarantee,
                     String latitude, String longitude, String tag, String make, int makeID, String model, int modelID, String shortName,
                     String customerNumber, int jobNumber, String serial, String mobile2, String landLine2, String siteRisks, String mainContractor,
                     String contractorContact, String contactTel, String productRef, String yourRef)
    {
        // This form takes syncDate before isoBookedDate, while the full constructor takes
        // isoBookedDate first, so the arguments are swapped by name here. Defaults: thumbsUpCount
        // "1"; confirmed and the progress flags "0"; jobOrder, notesToEng, report text, repInits,
        // repName, jobRepName, vatExemption, vatExempt, collectParts, payments, priorityLevel and
        // createdBy ""; every boolean false. All 26 sales text arguments and the five bit names
        // are "". As a result getCustomSalesFields returns an empty map for objects built this
        // way.
        this(servBID, servAID, jobType, jobCat, name, address, startTime, endTime, bookedDate, jobName, "1", jobText, "", postCode,
                isoBookedDate, syncDate, "0", "0", "0", contractName, contractColour, "0", "", "", "", "", "",
                false, false, "", landLine, mobile, jobRepID, "", expGuarantee, latitude, longitude, tag, make, makeID, model, modelID,
                shortName, "0", customerNumber, jobNumber, serial, "", "", "", mobile2, landLine2, false, "", siteRisks, mainContractor,
                contractorContact, contactTel, productRef, yourRef, false, "", "", false, false,
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "","", "", "", "", "", "", "", "", "", "", "", "",
                false, "", false, "", false, "", false, "", false, false, false, false);
    }

    public String getAddress()
    {
        return address;
    }

    public String getServBID()
    {
        return this.servBID;
    }

    public String getServAID()
    {
        return this.servAID;
    }

    public String getJobType()
    {
        return this.jobType;
    }

    public String getJobCat()
    {
        return this.jobCat;
    }

    public String getName()
    {
        return this.name;
    }

    public String getStartTime()
    {
        return this.startTime;
    }

    public String getEndTime()
    {
        return this.endTime;
    }

    public String getBookedDate()
    {
        return this.bookedDate;
    }

    public String getJobName()
    {
        return this.jobName;
    }

    /**
     * Returns text, not a count; callers must parse it themselves.
     */
    public String getThumbsUpCount()
    {
        return this.thumbsUpCount;
    }

    public String getJobText()
    {
        return this.jobText;
    }

    public String getJobOrder()
    {
        return this.jobOrder;
    }

    public String getPostCode()
    {
        return this.postCode;
    }

    public String getIsoBookedDate()
    {
        return this.isoBookedDate;
    }

    public String getSyncDate()
    {
        return this.syncDate;
    }

    /**
     * Returns the raw text flag, "0" when a shorter constructor built the object.
     */
    public String getTravelling()
    {
        return this.travelling;
    }

    public String getOnSite()
    {
        return this.onSite;
    }

    public String getLeftSite()
    {
        return this.leftSite;
    }

    public String getContractName()
    {
        return this.contractName;
    }

    public String getContractColour()
    {
        return this.contractColour;
    }

    /**
     * Returns the raw text, with no conversion to boolean.
     */
    public String getComplete()
    {
        return this.complete;
    }

    public String getNotesToEng()
    {
        return this.notesToEng;
    }

    /**
     * Only the "&apos;" entity is turned back into an apostrophe; other entities are returned as
     * stored. replaceAll takes a regular expression, but "&apos;" has no metacharacters, so it
     * matches literally. A null repReport throws NullPointerException.
     */
    public String getRepReport()
    {
        return this.repReport.replaceAll("&apos;", "'");
    }

    public String getRepInits()
    {
        return this.repInits;
    }

    public String getPartsUsed()
    {
        // Same apostrophe unescaping as getRepReport; the shorter constructors store "" here, so
        // only the full constructor can leave it null.
        return this.partsUsed.replaceAll("&apos;", "'");
    }

    public String getFurtherWork()
    {
        // Same unescaping as getPartsUsed, and the shorter constructors default it to "" as well.
        return this.furtherWork.replaceAll("&apos;", "'");
    }

    /**
     * Reads the revisit field.
     */
    public boolean isRevisitRequired()
    {
        return this.revisit;
    }

    public boolean isWorking()
    {
        return this.working;
    }

    public String getRepName()
    {
        return this.repName;
    }

    public String getLandLine()
    {
        return this.landLine;
    }

    public String getMobile()
    {
        return this.mobile;
    }

    public String getJobRepID()
    {
        return this.jobRepID;
    }

    public String getJobRepName()
    {
        return this.jobRepName;
    }

    public String getExpGuarantee()
    {
        return this.expGuarantee;
    }

    public String getLatitude()
    {
        return this.latitude;
    }

    public String getLongitude()
    {
        return this.longitude;
    }

    public String getTag()
    {
        return this.tag;
    }

    public String getMake()
    {
        return this.make;
    }

    public int getMakeID()
    {
        return this.makeID;
    }

    public String getModel()
    {
        return this.model;
    }

    public int getModelID()
    {
        return this.modelID;
    }

    public String getShortName()
    {
        return this.shortName;
    }

    /**
     * The basic-details constructor fixes this at "0"; the other forms pass the caller's value
     * through.
     */
    public String getConfirmed()
    {
        return this.confirmed;
    }

    public String getVatExemption()
    {
        // Unescapes "&apos;" like the report getters. The basic-details constructor stores ""
        // here, but the other two pass the caller's value, so a null from them throws.
        return this.vatExemption.replaceAll("&apos;", "'");
    }

    public String getCustomerNumber()
    {
        return this.customerNumber;
    }

    public int getJobNumber()
    {
        return this.jobNumber;
    }

    public String getSerial()
    {
        // Reads the Serial field and unescapes "&apos;"; the serial argument is passed through by
        // all three constructors, so a null throws here.
        return this.Serial.replaceAll("&apos;", "'");
    }

    public String getVatExempt()
    {
        return this.vatExempt;
    }

    public String getCollectParts()
    {
        return this.collectParts;
    }

    public String getMobile2()
    {
        return this.mobile2;
    }

    public String getLandLine2()
    {
        return this.landLine2;
    }

    public boolean isOutOfHours()
    {
        return this.outOfHours;
    }

    /**
     * Defaulted to "" by both shorter constructors.
     */
    public String getPayments()
    {
        return payments;
    }

    public String getSiteRisks()
    {
        return siteRisks;
    }

    public String getMainContractor()
    {
        return mainContractor;
    }

    public String getContractorContact()
    {
        return contractorContact;
    }

    public String getContactTel()
    {
        return contactTel;
    }

    public String getProductRef()
    {
        return productRef;
    }

    public String getYourRef()
    {
        return yourRef;
    }

    /**
     * Both shorter constructors set this to false.
     */
    public boolean isNoShow()
    {
        return noShow;
    }

    public String getPriorityLevel()
    {
        return priorityLevel;
    }

    public String getCreatedBy()
    {
        return createdBy;
    }

    public boolean isCheckListBlock()
    {
        return checkListBlock;
    }

    /**
     * Reads the requiresPicture field.
     */
    public boolean isPictureRequired()
    {
        return requiresPicture;
    }

    public String getSalesType()
    {
        return salesType;
    }

    public String getSalesProbability()
    {
        return salesProbability;
    }

    public String getSalesContractStage()
    {
        return salesContractStage;
    }

    public String getSalesLeadSource()
    {
        return salesLeadSource;
    }

    public String getSalesOther()
    {
        return salesOther;
    }

    public String getProspectRemarks()
    {
        return prospectRemarks;
    }

    public String getSalesCustomDrop1Name()
    {
        return salesCustomDrop1Name;
    }

    public String getSalesCustomDrop1Value()
    {
        return salesCustomDrop1Value;
    }

    public String getSalesCustomDrop2Name()
    {
        return salesCustomDrop2Name;
    }

    public String getSalesCustomDrop2Value()
    {
        return salesCustomDrop2Value;
    }

    public String getSalesCustomDrop3Name()
    {
        return salesCustomDrop3Name;
    }

    public String getSalesCustomDrop3Value()
    {
        return salesCustomDrop3Value;
    }

    public String getSalesCustomDrop4Name()
    {
        return salesCustomDrop4Name;
    }

    public String getSalesCustomDrop4Value()
    {
        return salesCustomDrop4Value;
    }

    public String getSalesCustomDrop5Name()
    {
        return salesCustomDrop5Name;
    }

    public String getSalesCustomDrop5Value()
    {
        return salesCustomDrop5Value;
    }

    public String getSalesFreeText1Name()
    {
        return salesFreeText1Name;
    }

    public String getSalesFreeText1Value()
    {
        return salesFreeText1Value;
    }

    public String getSalesFreeText2Name()
    {
        return salesFreeText2Name;
    }

    public String getSalesFreeText2Value()
    {
        return salesFreeText2Value;
    }

    public String getSalesFreeText3Name()
    {
        return salesFreeText3Name;
    }

    public String getSalesFreeText3Value()
    {
        return salesFreeText3Value;
    }

    public String getSalesFreeText4Name()
    {
        return salesFreeText4Name;
    }

    public String getSalesFreeText4Value()
    {
        return salesFreeText4Value;
    }

    public String getSalesFreeText5Name()
    {
        return salesFreeText5Name;
    }

    public String getSalesFreeText5Value()
    {
        return salesFreeText5Value;
    }

    public String getSalesCustomBit1Name()
    {
        return salesCustomBit1Name;
    }

    /**
     * The bit value getters use a get prefix even though they return boolean.
     */
    public boolean getSalesCustomBit1Value()
    {
        return salesCustomBit1Value;
    }

    public String getSalesCustomBit2Name()
    {
        return salesCustomBit2Name;
    }

    public boolean getSalesCustomBit2Value()
    {
        return salesCustomBit2Value;
    }

    public String getSalesCustomBit3Name()
    {
        return salesCustomBit3Name;
    }

    public boolean getSalesCustomBit3Value()
    {
        return salesCustomBit3Value;
    }

    public String getSalesCustomBit4Name()
    {
        return salesCustomBit4Name;
    }

    public boolean getSalesCustomBit4Value()
    {
        return salesCustomBit4Value;
    }

    public String getSalesCustomBit5Name()
    {
        return salesCustomBit5Name;
    }

    public boolean getSalesCustomBit5Value()
    {
        return salesCustomBit5Value;
    }

    /**
     * Like getResendReport, this uses the get prefix for a boolean; both come straight from the
     * constructor arguments, or false in the basic-details form.
     */
    public boolean getResendImages()
    {
        return this.resendImages;
    }

    public boolean getResendReport()
    {
        return this.resendReport;
    }

    public boolean isOtherRepJob()
    {
        return otherRepJob;
    }

    /**
     * A null or empty string counts as no risks; a string of only spaces counts as present,
     * because isEmpty does not trim.
     */
    public boolean hasSiteRisks()
    {
        return this.siteRisks != null && !this.siteRisks.isEmpty();
    }

    /**
     * Same test as hasSiteRisks: non-null and at least one character, with whitespace counting.
     */
    public boolean hasExpGuarantee()
    {
        return this.expGuarantee != null && !this.expGuarantee.isEmpty();
    }

    /**
     * Builds a new LinkedHashMap on every call, so callers get their own map, and iteration
     * follows insertion order: drop-downs 1 to 5, then free text 1 to 5, then bits 1 to 5. Names
     * are the keys, so if two slots share a name the later value overwrites the earlier one but
     * keeps its first position. For example, drop1 ("Region", "North") followed by bit2 ("Region",
     * true) gives {Region=Yes}.
     */
    public Map<String, String> getCustomSalesFields()
    {
        Map<String, String> customFields = new LinkedHashMap<>();
        addCustomField(getSalesCustomDrop1Name(), getSalesCustomDrop1Value(), customFields);
        addCustomField(getSalesCustomDrop2Name(), getSalesCustomDrop2Value(), customFields);
        addCustomField(getSalesCustomDrop3Name(), getSalesCustomDrop3Value(), customFields);
        addCustomField(getSalesCustomDrop4Name(), getSalesCustomDrop4Value(), customFields);
        addCustomField(getSalesCustomDrop5Name(), getSalesCustomDrop5Value(), customFields);
        addCustomField(getSalesFreeText1Name(), getSalesFreeText1Value(), customFields);
        addCustomField(getSalesFreeText2Name(), getSalesFreeText2Value(), customFields);
        addCustomField(getSalesFreeText3Name(), getSalesFreeText3Value(), customFields);
        addCustomField(getSalesFreeText4Name(), getSalesFreeText4Value(), customFields);
        addCustomField(getSalesFreeText5Name(), getSalesFreeText5Value(), customFields);
        addCustomField(getSalesCustomBit1Name(), getSalesCustomBit1Value(), customFields);
        addCustomField(getSalesCustomBit2Name(), getSalesCustomBit2Value(), customFields);
        addCustomField(getSalesCustomBit3Name(), getSalesCustomBit3Value(), customFields);
        addCustomField(getSalesCustomBit4Name(), getSalesCustomBit4Value(), customFields);
        addCustomField(getSalesCustomBit5Name(), getSalesCustomBit5Value(), customFields);
        return customFields;
    }

    /**
     * Overload for the drop-down and free-text slots; it writes into the caller's map and returns
     * nothing.
     */
    private void addCustomField(String name, String value, Map<String, String> customFields)
    {
        // A null or empty name marks the slot as unused, so nothing is added and the value is
        // ignored.
        if (name != null && !name.isEmpty())
        {
            // A null value is stored as "" so that map readers never see null; for example
            // ("Budget", null) becomes Budget="".
            customFields.put(name, value == null ? "" : value);
        }
    }

    /**
     * Overload for the five bit slots; Java chooses it over the String overload because the value
     * argument is a primitive boolean.
     */
    private void addCustomField(String name, boolean value, Map<String, String> customFields)
    {
        // Same unused-slot test as the String overload.
        if (name != null && !name.isEmpty())
        {
            // The boolean is rendered as the fixed words "Yes" or "No", so ("Signed", false)
            // becomes Signed="No".
            customFields.put(name, value ? "Yes" : "No");
        }
    }
}
