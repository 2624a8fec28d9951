/*
 * Holds the result of the latest scan: a scan type plus a separate group of fields for each type.
 * For multi-part codes it also keeps the collected raw characters, part counters, location and
 * parsed header. ScanFragment reaches it through one application-wide instance, so state persists
 * between scans. Each reset method clears only its own group, so the fields of other types keep
 * whatever an earlier scan left in them.
 */
package com.dalrivia.rn_qrcode_reader;

import java.util.HashMap;
import java.util.Map;

public class ScanPayload {
    public enum ScanType {
        UNASSIGNED,
        QRONE,
        EMAIL,
        WEB,
        SMS,
        TEXT,
        VCARD,
        MECARD,
        CALENDAR,
        PHONE
    }

    /**
     * Raw base64 characters from every part scanned so far, in scan order. Only addChars, getMsg
     * and resetQrOne touch it.
     */
    private StringBuilder qroAllReadChars = new StringBuilder();
    public int qroTotalScan;
    public Double qroLatitude;
    public Double qroLongitude;
    public String qroAddress;
    public int qroLastScan;
    public int qroSequenceId;
    public String decodedMessage;
    public String qroSeqType;
    public String qroSeqModel;
    public String qroSeqSn;
    public String qroSeqEmails;
    public String qroSeqEmailsCC;
    public String[] qroSeqEmailsArray;
    public String[] qroSeqEmailsCCArray;
    public String qroFileName;

    public String[] emlTo;
    public String[] emlCc;
    public String[] emlBcc;
    public String emlSubject;
    public String emlBody;
    public String webUrl;
    public String smsNumber;
    public String smsText;
    public String calSummary;
    public String calDescription;
    public String calLocation;
    public String calDTStart;
    public String calDTEnd;
    public String phoneText;
    public String vCardText;
    public String meCardText;
    public String text;
    public Long historyItemId;

    public ScanPayload.ScanType scanType = ScanPayload.ScanType.UNASSIGNED;

    /**
     * Display label for each type. The label for QRONE differs from its enum name.
     */
    public static Map<ScanType, String> typeNames = new HashMap<>();
    static {
        typeNames.put(ScanType.UNASSIGNED, "UNASSIGNED");
        typeNames.put(ScanType.QRONE, "QRCustom");
        typeNames.put(ScanType.EMAIL, "E-Mail");
        typeNames.put(ScanType.WEB, "URL");
        typeNames.put(ScanType.SMS, "SMS");
        typeNames.put(ScanType.TEXT, "TEXT");
        typeNames.put(ScanType.VCARD, "VCARD");
        typeNames.put(ScanType.MECARD, "MECARD");
        typeNames.put(ScanType.CALENDAR, "CALENDAR");
        typeNames.put(ScanType.PHONE, "PHONE");
    }

    public boolean isInitialized() {
        return scanType != ScanType.UNASSIGNED;
    }

    /**
     * True once the last scanned part number equals the part count, as with part 3 of 3. After
     * resetQrOne both counters are -1, but the UNASSIGNED type keeps this false.
     */
    public boolean isQrOneComplete() {
        return scanType == ScanType.QRONE && qroLastScan == qroTotalScan;
    }

    /**
     * Sets the counters to -1 and the type to UNASSIGNED, so the next code must again be part 1.
     * The decoded message, header fields, location and address are left as they are.
     */
    public void resetQrOne() {
        if (qroAllReadChars != null) {
            qroAllReadChars.setLength(0);
        } else {
            qroAllReadChars = new StringBuilder();
        }
        scanType = ScanType.UNASSIGNED;
        qroLastScan = -1;
        qroTotalScan = -1;
        qroSequenceId = -1;
    }

    public void resetEmail() {
        emlTo = null;
        emlCc = null;
        emlBcc = null;
        emlSubject = null;
        emlBody = null;
    }

    public void resetWeb() {
        webUrl = null;
    }
    public void resetVCard() { vCardText = null; }
    public void resetMeCard() { meCardText = null; }
    public void resetPhone() { phoneText = null; }
    public void resetCalendar() {
        calSummary = null;
        calDescription = null;
        calLocation = null;
        calDTStart = null;
        calDTEnd = null;
    }
    public void resetSms() {
        smsNumber = null;
        smsText = null;
    }
    public void addChars(String msg) {
        qroAllReadChars.append(msg);
    }

    public String getMsg() {
        return qroAllReadChars.toString();
    }
}
