/*
 * Models one locker item as a flat set of optional text fields, each mapped to an XML element by
 * Simple, covering logins, banking, cards, mail servers, identity papers, security questions and
 * vehicles alike. Values are stored raw, null included, and every getter passes its field through
 * value on the way out. update overwrites every field from another entry in one step, and toString
 * shows the title, so a list of entries reads as a list of titles.
 */
package com.jaldevan.secure.email.locker.models;

import java.io.Serializable;

import org.simpleframework.xml.Element;

/**
 * One entry of a locker category; an empty value reads back as "".
 */
public class Entry implements Serializable {

    /**
     * Optional like every element here, so saved XML may omit it; the element name comes from
     * MappingTags, not from the field name, so renaming a field leaves the XML unchanged.
     */
    @Element(name = MappingTags.Entry.TAG_TITLE, required = false)
    private String title;
    /**
     * Kept apart from name, accountHolderName and cardHolderName; each is set, copied and read on
     * its own.
     */
    @Element(name = MappingTags.Entry.TAG_USERNAME, required = false)
    private String username;
    /**
     * Held as a plain String both in memory and in the mapped XML, like every field of this class.
     */
    @Element(name = MappingTags.Entry.TAG_PASSWORD, required = false)
    private String password;
    @Element(name = MappingTags.Entry.TAG_NAME, required = false)
    private String name;
    /**
     * Text rather than a number, so leading zeros, spaces or dashes are kept exactly as set.
     */
    @Element(name = MappingTags.Entry.TAG_NUMBER, required = false)
    private String number;
    @Element(name = MappingTags.Entry.TAG_ADDRESS, required = false)
    private String address;
    @Element(name = MappingTags.Entry.TAG_NOTE, required = false)
    private String note;
    @Element(name = MappingTags.Entry.TAG_BANK, required = false)
    private String bank;
    @Element(name = MappingTags.Entry.TAG_ACCOUNT_HOLDER_NAME, required = false)
    private String accountHolderName;
    /**
     * Bank fields are free text; this class checks no account, routing or IBAN format.
     */
    @Element(name = MappingTags.Entry.TAG_ACCOUNT_NUMBER, required = false)
    private String accountNumber;
    @Element(name = MappingTags.Entry.TAG_ROUTING_TRANSFER_NUMBER, required = false)
    private String routingTransferNumber;
    @Element(name = MappingTags.Entry.TAG_IBAN_NUMBER, required = false)
    private String ibanNumber;
    @Element(name = MappingTags.Entry.TAG_SWIFT_BIC_CODE, required = false)
    private String swiftBicCode;
    @Element(name = MappingTags.Entry.TAG_CARD_HOLDER_NAME, required = false)
    private String cardHolderName;
    /**
     * Card fields accept any string, and nothing ties cardType to cardNumber or expiryDate.
     */
    @Element(name = MappingTags.Entry.TAG_CARD_TYPE, required = false)
    private String cardType;
    @Element(name = MappingTags.Entry.TAG_CARD_NUMBER, required = false)
    private String cardNumber;
    @Element(name = MappingTags.Entry.TAG_CCV_CODE, required = false)
    private String ccvCode;
    /**
     * Dates are stored exactly as the caller formats them; this class neither parses nor compares
     * them.
     */
    @Element(name = MappingTags.Entry.TAG_EXPIRY_DATE, required = false)
    private String expiryDate;
    @Element(name = MappingTags.Entry.TAG_IMAP_SERVER, required = false)
    private String imapServer;
    /**
     * A port such as "993" stays text here and is never parsed or range-checked by this class.
     */
    @Element(name = MappingTags.Entry.TAG_IMAP_PORT, required = false)
    private String imapPort;
    @Element(name = MappingTags.Entry.TAG_POP_SERVER, required = false)
    private String popServer;
    @Element(name = MappingTags.Entry.TAG_POP_PORT, required = false)
    private String popPort;
    @Element(name = MappingTags.Entry.TAG_MOTHERS_MAIDEN_NAME, required = false)
    private String mothersMaidenName;
    @Element(name = MappingTags.Entry.TAG_ISSUE_DATE, required = false)
    private String issueDate;
    @Element(name = MappingTags.Entry.TAG_ISSUE_AUTHORITY, required = false)
    private String issueAuthority;
    @Element(name = MappingTags.Entry.TAG_ID_NUMBER, required = false)
    private String idNumber;
    /**
     * secretOne and answerOne are paired by name only; the class keeps no link between them, and
     * clearing one leaves the other as it is.
     */
    @Element(name = MappingTags.Entry.TAG_SECRET_ONE, required = false)
    private String secretOne;
    @Element(name = MappingTags.Entry.TAG_SECRET_TWO, required = false)
    private String secretTwo;
    @Element(name = MappingTags.Entry.TAG_ANSWER_ONE, required = false)
    private String answerOne;
    @Element(name = MappingTags.Entry.TAG_ANSWER_TWO, required = false)
    private String answerTwo;
    @Element(name = MappingTags.Entry.TAG_LICENSE_PLATE, required = false)
    private String licensePlate;
    @Element(name = MappingTags.Entry.TAG_PURCHASE_DATE, required = false)
    private String purchaseDate;
    @Element(name = MappingTags.Entry.TAG_TIRE_SIZE, required = false)
    private String tireSize;
    @Element(name = MappingTags.Entry.TAG_PRODUCTION_DATE, required = false)
    private String productionDate;
    @Element(name = MappingTags.Entry.TAG_CM3, required = false)
    private String cm3;
    @Element(name = MappingTags.Entry.TAG_POWER, required = false)
    private String power;
    @Element(name = MappingTags.Entry.TAG_WEIGHT, required = false)
    private String weight;
    @Element(name = MappingTags.Entry.TAG_REGISTRATION_DOC_NUMBER, required = false)
    private String registrationDocNumber;
    @Element(name = MappingTags.Entry.TAG_CODE, required = false)
    private String code;
    /**
     * A field added after this one must also join update's copy list and get a getter that goes
     * through value, or update leaves it stale and its getter may return null.
     */
    @Element(name = MappingTags.Entry.TAG_ADDITIONAL_INFORMATION, required = false)
    private String additionalInformation;

    /**
     * Copies every field reference from other, nulls included, so an unset field in other clears
     * the matching field here. It reads other's fields directly rather than its getters, keeping
     * null distinct from "" in the copy. Example: this.title "Bank", other.title null gives
     * this.title null, and getTitle then returns "". Strings are immutable, so sharing references
     * ties nothing together. A null other throws NullPointerException on the first read.
     */
    public void update(Entry other) {
        title = other.title;
        username = other.username;
        password = other.password;
        name = other.name;
        number = other.number;
        address = other.address;
        note = other.note;
        bank = other.bank;
        accountHolderName = other.accountHolderName;
        accountNumber = other.accountNumber;
        routingTransferNumber = other.routingTransferNumber;
        ibanNumber = other.ibanNumber;
        swiftBicCode = other.swiftBicCode;
        cardHolderName = other.cardHolderName;
        cardType = other.cardType;
        cardNumber = other.cardNumber;
        ccvCode = other.ccvCode;
        expiryDate = other.expiryDate;
        imapServer = other.imapServer;
        imapPort = other.imapPort;
        popServer = other.popServer;
        popPort = other.popPort;
        mothersMaidenName = other.mothersMaidenName;
        issueDate = other.issueDate;
        issueAuthority = other.issueAuthority;
        idNumber = other.idNumber;
        secretOne = other.secretOne;
        secretTwo = other.secretTwo;
        answerOne = other.answerOne;
        answerTwo = other.answerTwo;
        licensePlate = other.licensePlate;
        purchaseDate = other.purchaseDate;
        tireSize = other.tireSize;
        productionDate = other.productionDate;
        cm3 = other.cm3;
        power = other.power;
        weight = other.weight;
        registrationDocNumber = other.registrationDocNumber;
        code = other.code;
        additionalInformation = other.additionalInformation;
    }

    /**
     * Goes through getTitle rather than the field, so an entry without a title prints as ""
     * instead of "null".
     */
    @Override
    public String toString() {
        return getTitle();
    }

    /**
     * The one place null becomes "": every getter below returns through it. Any other string,
     * including one of blanks such as " ", passes through unchanged.
     */
    private static String value(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns "" for an unset title, so callers cannot tell an unset title from one set to "".
     */
    public String getTitle() {
        return value(title);
    }

    /**
     * Stores the argument as given, null included; the "" substitution happens only on read, so
     * update and the XML mapping see the raw value.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getUsername() {
        return value(username);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Same rule as every getter: never null, "" when unset.
     */
    public String getPassword() {
        return value(password);
    }

    /**
     * Passing null here clears the password; the next getPassword then returns "".
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return value(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return value(number);
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAddress() {
        return value(address);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNote() {
        return value(note);
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getBank() {
        return value(bank);
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getAccountHolderName() {
        return value(accountHolderName);
    }

    public void setAccountHolderName(String accountHolderName) {
        this.accountHolderName = accountHolderName;
    }

    public String getAccountNumber() {
        return value(accountNumber);
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getRoutingTransferNumber() {
        return value(routingTransferNumber);
    }

    public void setRoutingTransferNumber(String routingTransferNumber) {
        this.routingTransferNumber = routingTransferNumber;
    }

    public String getIbanNumber() {
        return value(ibanNumber);
    }

    public void setIbanNumber(String ibanNumber) {
        this.ibanNumber = ibanNumber;
    }

    public String getSwiftBicCode() {
        return value(swiftBicCode);
    }

    public void setSwiftBicCode(String swiftBicCode) {
        this.swiftBicCode = swiftBicCode;
    }

    public String getCardHolderName() {
        return value(cardHolderName);
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardType() {
        return value(cardType);
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardNumber() {
        return value(cardNumber);
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCcvCode() {
        return value(ccvCode);
    }

    public void setCcvCode(String ccvCode) {
        this.ccvCode = ccvCode;
    }

    public String getExpiryDate() {
        return value(expiryDate);
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getImapServer() {
        return value(imapServer);
    }

    public void setImapServer(String imapServer) {
        this.imapServer = imapServer;
    }

    /**
     * The port comes back as the text stored, e.g. "110" or "", never as a number.
     */
    public String getImapPort() {
        return value(imapPort);
    }

    public void setImapPort(String imapPort) {
        this.imapPort = imapPort;
    }

    public String getPopServer() {
        return value(popServer);
    }

    public void setPopServer(String popServer) {
        this.popServer = popServer;
    }

    public String getPopPort() {
        return value(popPort);
    }

    public void setPopPort(String popPort) {
        this.popPort = popPort;
    }

    public String getMothersMaidenName() {
        return value(mothersMaidenName);
    }

    public void setMothersMaidenName(String mothersMaidenName) {
        this.mothersMaidenName = mothersMaidenName;
    }

    public String getIssueDate() {
        return value(issueDate);
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getIssueAuthority() {
        return value(issueAuthority);
    }

    public void setIssueAuthority(String issueAuthority) {
        this.issueAuthority = issueAuthority;
    }

    public String getIdNumber() {
        return value(idNumber);
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getSecretOne() {
        return value(secretOne);
    }

    public void setSecretOne(String secretOne) {
        this.secretOne = secretOne;
    }

    public String getSecretTwo() {
        return value(secretTwo);
    }

    public void setSecretTwo(String secretTwo) {
        this.secretTwo = secretTwo;
    }

    public String getAnswerOne() {
        return value(answerOne);
    }

    public void setAnswerOne(String answerOne) {
        this.answerOne = answerOne;
    }

    public String getAnswerTwo() {
        return value(answerTwo);
    }

    public void setAnswerTwo(String answerTwo) {
        this.answerTwo = answerTwo;
    }

    public String getLicensePlate() {
        return value(licensePlate);
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getPurchaseDate() {
        return value(purchaseDate);
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getTireSize() {
        return value(tireSize);
    }

    public void setTireSize(String tireSize) {
        this.tireSize = tireSize;
    }

    public String getProductionDate() {
        return value(productionDate);
    }

    public void setProductionDate(String productionDate) {
        this.productionDate = productionDate;
    }

    public String getCm3() {
        return value(cm3);
    }

    public void setCm3(String cm3) {
        this.cm3 = cm3;
    }

    public String getPower() {
        return value(power);
    }

    public void setPower(String power) {
        this.power = power;
    }

    public String getWeight() {
        return value(weight);
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getRegistrationDocNumber() {
        return value(registrationDocNumber);
    }

    public void setRegistrationDocNumber(String registrationDocNumber) {
        this.registrationDocNumber = registrationDocNumber;
    }

    public String getCode() {
        return value(code);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAdditionalInformation() {
        return value(additionalInformation);
    }

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }
}
