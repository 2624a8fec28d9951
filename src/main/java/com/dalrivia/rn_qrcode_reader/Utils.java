/*
 * Static helpers for a QR-code scanner. They recognise scanned text by its prefix, copy its parts
 * into a ScanPayload, store that payload as a history row through the app's content provider and
 * read it back, and launch the Android intent that fits its type. QRONE payloads follow a longer
 * path. saveHistoryItem inserts the row, then names the attachment file after the new row id and
 * updates the row. launchScanPayloadAction builds an HTML mail body from an asset template and
 * writes the attachment, and both steps take their rows from the JSON that
 * getContentFromQrOneScanPayload parses. Two static date formatters are shared by every caller,
 * and setLocalsFromSharedPreferences swaps the readable one.
 */
package com.dalrivia.rn_qrcode_reader;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.util.Xml;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalrivia.rn_qrcode_reader.contentprovider.MainContentProvider;
import com.dalrivia.rn_qrcode_reader.data.HistoryItemsTable;
import com.dalrivia.rn_qrcode_reader.data.QueryArgs;
import com.dalrivia.rn_qrcode_reader.services.SharedPreferencesHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

/**
 * Every member shown is static, so callers use the class directly and no instance state is
 * involved.
 */
public class Utils {
	private static final String TAG = "Utils";

    /**
     * Used by isWebUrl as a bare prefix, so any text beginning with these four letters counts as a
     * web address.
     */
    public static final String HTTP_PREFIX = "http";
    public static final String SMTP_PREFIX = "SMTP:";
    public static final String PHONE_PREFIX_UPPER = "TEL:";
    public static final String PHONE_PREFIX_LOWER = "tel:";
    public static final String CALENDAR_INSTRING = "BEGIN:VEVENT";
    public static final String VCARD_PREFIX = "BEGIN:VCARD";
    public static final String MECARD_PREFIX = "MECARD:";
    public static final String QRONE_PREFIX = "qrone:";
    public static final String MAILTO_PREFIX = "mailto:";
    public static final String MAILTO_PREFIX_UPPER = "MAILTO:";
    public static final String SMS_PREFIX_UPPER = "SMSTO:";
    public static final String SMS_PREFIX_LOWER = "smsto:";
    public static final String EPL_PREFIX = "EPL0:";
    
    /**
     * Subtype values stored in qroSeqType; they pick the template section, the attachment format
     * and the file name, and are written into the history type column for QRONE rows.
     */
    public static final String QRONE_TYPE_COUNTER = "counter-A";
    public static final String QRONE_TYPE_BINARY = "binary";
    public static final String QRONE_TYPE_ERROR_LIST = "error-list";
    
    /**
     * Type names stored in the history type column; getScanTypeByNomeTipo maps them back to
     * ScanPayload.ScanType when a row is read.
     */
    public static final String SCAN_TYPE_UNASSIGNED = "UNASSIGNED";
    public static final String SCAN_TYPE_TEXT = "TEXT";
    public static final String SCAN_TYPE_CALENDAR = "CALENDAR";
    public static final String SCAN_TYPE_VCARD = "VCARD";
    public static final String SCAN_TYPE_MECARD = "MECARD";
    public static final String SCAN_TYPE_QRONE = "QRCustom";
    public static final String SCAN_TYPE_WEB = "URL";
    public static final String SCAN_TYPE_PHONE = "PHONE";
    public static final String SCAN_TYPE_SMS = "SMS";
    public static final String SCAN_TYPE_EMAIL = "E-Mail";
	
	/**
	 * Asset read by getQrOneMailHtml; its marker lines (#BODY_START_...#, #ROW_START#, ...) steer
	 * which parts reach the mail.
	 */
	public static final String MAIL_TEMPLATE_FILE = "simple_mail_template.html";
	// The FileProvider that lends the private files handed to other apps; the manifest declares it.
	public static final String FILE_PROVIDER_AUTHORITY = "com.dalrivia.rn_qrcode_reader.fileprovider";
	
	/**
	 * Separator for e-mail lists: join writes it and split(String) reads it, so stored To/Cc/Bcc
	 * lists come back as the same arrays.
	 */
	public static final String DEFAULT_DELIMITER = ", ";
	/**
	 * Separator for QRONE recipient lists and for addresses parsed from mailto URLs; it carries no
	 * space, so entries keep any blank that follows a comma.
	 */
	public static final String DEFAULT_ADDRESS_DELIMITER = ",";
	
	/**
	 * Year-first, zero-padded fields, so for four-digit years, text order matches chronological
	 * order in the database column.
	 */
	private static final String DATABASE_DATE_FORMAT = "yyyy/MM/dd HH.mm.ss.SSS";
	/**
	 * Fixed locale, so stored timestamps format and parse the same whatever language the UI uses.
	 * SimpleDateFormat is not synchronized, so calls through this shared instance need one thread
	 * at a time.
	 */
	private static final SimpleDateFormat dbSdf = new SimpleDateFormat(DATABASE_DATE_FORMAT, Locale.ITALY);
    private static String READABLE_DATE_FORMAT = "EEE d MMM HH:mm:ss";
    /**
     * Replaced by setLocalsFromSharedPreferences; only display strings depend on it.
     */
    private static SimpleDateFormat readableSdf = new SimpleDateFormat(READABLE_DATE_FORMAT, Locale.ENGLISH);
    
    /**
     * language_ext must be non-null, because equals is called on it. "it" gives Italian day and
     * month names, "de" gives German, and any other code gives English; only readableSdf changes.
     */
    public static void setLocalsFromSharedPreferences(String language_ext){
    	if(language_ext.equals("it")){
            Log.d(TAG,"Lingua = IT > readableSdf Locale.ITALIAN");
            readableSdf = new SimpleDateFormat(READABLE_DATE_FORMAT, Locale.ITALIAN);
        }else{
        	if(language_ext.equals("en")){
        		Log.d(TAG,"Lingua = EN > readableSdf Locale.ENGLISH");
	            readableSdf = new SimpleDateFormat(READABLE_DATE_FORMAT, Locale.ENGLISH);
	        }else{
	        	if(language_ext.equals("de")){
	        		Log.d(TAG,"Lingua = DE > readableSdf Locale.GERMAN");
		            readableSdf = new SimpleDateFormat(READABLE_DATE_FORMAT, Locale.GERMAN);
		        }else{
		        	Log.d(TAG,"Lingua = else > readableSdf Locale.ENGLISH");
		            readableSdf = new SimpleDateFormat(READABLE_DATE_FORMAT, Locale.ENGLISH);
		        }
	        }
        }
	        
    }
    
    public static int getStringId(Context context, String stringName) {
    	// getIdentifier returns 0 when no string resource has that name, which getStringFromId
    	// would then reject.
    	int stringId = context.getResources().getIdentifier(stringName,"string", context.getPackageName()); 
    	return stringId;
    }

    public static String getStringFromId(Context context, int stringId) {
    	// Throws Resources.NotFoundException for an unknown id, including the 0 that getStringId
    	// returns for a missing name.
    	String string = context.getResources().getString(stringId);
    	return string;
    }
    
    public static boolean isWebUrl(String url) {
        // Either test is enough: text starting with "http", or text that matches the pattern
        // below.
        boolean isUrl = url.startsWith(HTTP_PREFIX);
        // Optional ftp/http/https scheme, then an alphanumeric run followed by at least one
        // dot-separated alphanumeric run, then anything; "example.com/x" matches, "hello world"
        // does not.
        Pattern p = Pattern.compile("^((ftp|http|https):\\/\\/)?([a-zA-Z0-9]+(\\.[a-zA-Z0-9]+)+.*)$");
		Matcher m = p.matcher(url);
		if(m.find()){
			isUrl=true;		
		}
		return isUrl;
    }
    
    public static boolean isMailToUrl(String url) {
        return url.startsWith(MAILTO_PREFIX) || url.startsWith(MAILTO_PREFIX_UPPER);  
    }
    public static boolean isSmtpUrl(String url) {
        return url.startsWith(SMTP_PREFIX);
        
    }
    public static String smtpToMail(String url) {
    	String newUrl;
    	String to;
    	String subject="";
    	String body="";
    	int len = url.split("\\:", -1).length - 1;
    	
    	// Only the form SMTP:to:subject:body (exactly three colons) is rewritten; other input only
    	// has its spaces encoded below.
    	if(len==3){
	    	newUrl = url.replace("SMTP:", "mailto:");
	    	to = newUrl.replace("mailto:", "");
	    	
	    	int startSubjectIndex = to.indexOf(":")+1;
	    	int startBodyIndex = to.lastIndexOf(":")+1;
	    	
	    	if(startSubjectIndex!=-1){
		    	if(startBodyIndex!=-1){
			    	subject = to.substring(startSubjectIndex,startBodyIndex-1);
			    	body = to.substring(startBodyIndex);
		    	}else{
		    		subject = to.substring(startSubjectIndex);
		    	}
		    	
		    	newUrl = "mailto:?to="+to.substring(0,startSubjectIndex-1).trim()+"&subject="+subject.trim()+"&body="+body.trim(); 
	    	}else{
	    		newUrl = newUrl + "?subject="+ subject + "&body=" + body;
	    	}
    	}else{
	    	newUrl = url;
    	}
    	newUrl = newUrl.replace(" ", "%20");
    	
    	return newUrl; 
    }
    public static boolean isQrOneUrl(String url) {
        return url.startsWith(QRONE_PREFIX);
    }
    
    public static boolean isSmsUrl(String url) {
        return url.startsWith(SMS_PREFIX_UPPER) || url.startsWith(SMS_PREFIX_LOWER);
    }
    
    public static boolean isVCardUrl(String url) {
        // Also true for MECARD text, so a caller that checks this before isMeCardUrl treats a
        // MECARD as a vCard.
        return url.startsWith(VCARD_PREFIX)||url.startsWith(MECARD_PREFIX);  
    }
    public static boolean isMeCardUrl(String url) {
        return url.startsWith(MECARD_PREFIX);  
    }
    public static boolean isCalendarUrl(String url) {
        // Searches anywhere rather than at the start, so an event nested inside a BEGIN:VCALENDAR
        // block is still found.
        return url.indexOf(CALENDAR_INSTRING)!=-1;  
    }
    public static boolean isPhoneUrl(String url) {
        // Only the all-lower and all-upper prefixes match; "Tel:" does not.
        return url.startsWith(PHONE_PREFIX_LOWER)||url.startsWith(PHONE_PREFIX_UPPER);  
    }
    
	public static boolean isFatString(String s) {
		// False for null, "" and whitespace-only strings such as "  ".
		return s != null && s.trim().length()>0;
	}
	
	public static boolean isFatArray(String[] s) {
		return s != null && s.length>0;
	}
	
	/**
	 * Reverse of ScanPayload.typeNames. Null or unknown names give UNASSIGNED, and only the E-Mail
	 * name is compared case-sensitively.
	 */
	public static ScanPayload.ScanType getScanTypeByNomeTipo(String tipo){
		ScanPayload.ScanType result = ScanPayload.ScanType.UNASSIGNED;
		if(SCAN_TYPE_EMAIL.equals(tipo)){ // E-Mail
			result = ScanPayload.ScanType.EMAIL;
		}else if(SCAN_TYPE_QRONE.equalsIgnoreCase(tipo)){ // QRCustom
            result = ScanPayload.ScanType.QRONE;
        }else
		if(Utils.QRONE_TYPE_COUNTER.equalsIgnoreCase(tipo)){ // COUNTER
            result = ScanPayload.ScanType.QRONE;
        }else
		if(Utils.QRONE_TYPE_BINARY.equalsIgnoreCase(tipo)){ // BINARY
            result = ScanPayload.ScanType.QRONE;
        }else
		if(Utils.QRONE_TYPE_ERROR_LIST.equalsIgnoreCase(tipo)){ // ERRORLIST
            result = ScanPayload.ScanType.QRONE;
        }else
		if(Utils.SCAN_TYPE_SMS.equalsIgnoreCase(tipo)){ // SMS
            result = ScanPayload.ScanType.SMS;
        }else
		if(Utils.SCAN_TYPE_TEXT.equalsIgnoreCase(tipo)){ // TEXT
            result = ScanPayload.ScanType.TEXT;
        }else
		if(Utils.SCAN_TYPE_WEB.equalsIgnoreCase(tipo)){ // URL
            result = ScanPayload.ScanType.WEB;
        }else
		if(Utils.SCAN_TYPE_CALENDAR.equalsIgnoreCase(tipo)){ // CALENDAR
            result = ScanPayload.ScanType.CALENDAR;
        }else
		if(Utils.SCAN_TYPE_MECARD.equalsIgnoreCase(tipo)){ // MECARD
            result = ScanPayload.ScanType.MECARD;
        }else
		if(Utils.SCAN_TYPE_PHONE.equalsIgnoreCase(tipo)){ // PHONE
            result = ScanPayload.ScanType.PHONE;
        }else
		if(Utils.SCAN_TYPE_VCARD.equalsIgnoreCase(tipo)){ // VCARD
            result = ScanPayload.ScanType.VCARD;
        }
		
		return result;

	}
	
    public static Uri saveHistoryItem(Context context, ScanPayload scanPayload) {
    	
		ContentValues values = new ContentValues();
		// The insertion timestamp uses the fixed database format, so it can be parsed back with
		// getDateFromDatabaseDateTimeString.
		values.put(HistoryItemsTable.COLUMN_DATA,
				Utils.getDatabaseDateTimeString());
		values.put(HistoryItemsTable.COLUMN_TIPO,
				ScanPayload.typeNames.get(scanPayload.scanType));

		// Types without a case here, such as MECARD and UNASSIGNED, store only the date and type
		// name.
		switch (scanPayload.scanType) {
		case QRONE:
			values.put(HistoryItemsTable.COLUMN_INDIRIZZO_MAIL_TO,
					scanPayload.qroSeqEmails);
            values.put(HistoryItemsTable.COLUMN_INDIRIZZO_MAIL_CC,
                    scanPayload.qroSeqEmailsCC);

			values.put(HistoryItemsTable.COLUMN_MODELLO, scanPayload.qroSeqModel);
			values.put(HistoryItemsTable.COLUMN_N_SERIALE, scanPayload.qroSeqSn);
			// Overwrites the generic type name written above with the subtype;
			// getScanTypeByNomeTipo accepts these subtypes.
			values.put(HistoryItemsTable.COLUMN_TIPO, scanPayload.qroSeqType);
			values.put(HistoryItemsTable.COLUMN_RAW_TEXT,
					scanPayload.decodedMessage);
			values.put(HistoryItemsTable.COLUMN_LATITUDINE, scanPayload.qroLatitude);
			values.put(HistoryItemsTable.COLUMN_LONGITUDINE, scanPayload.qroLongitude);
			values.put(HistoryItemsTable.COLUMN_INDIRIZZO, scanPayload.qroAddress);



			break;
		case EMAIL:
			values.put(HistoryItemsTable.COLUMN_INDIRIZZO_MAIL_TO,
					Utils.join(scanPayload.emlTo));
			values.put(HistoryItemsTable.COLUMN_INDIRIZZO_MAIL_CC,
					Utils.join(scanPayload.emlCc));
			values.put(HistoryItemsTable.COLUMN_INDIRIZZO_MAIL_BCC,
					Utils.join(scanPayload.emlBcc));
			values.put(HistoryItemsTable.COLUMN_OGGETTO_MAIL, scanPayload.emlSubject);
			values.put(HistoryItemsTable.COLUMN_TESTO_MAIL, scanPayload.emlBody);

			break;
		case WEB:
			values.put(HistoryItemsTable.COLUMN_INDIRIZZO_URL,
					scanPayload.webUrl);
			
			break;
		case SMS:
			values.put(HistoryItemsTable.COLUMN_SMS_NUMERO, scanPayload.smsNumber);
			values.put(HistoryItemsTable.COLUMN_SMS_TESTO, scanPayload.smsText);

			break;
		case TEXT:
			values.put(HistoryItemsTable.COLUMN_TESTO, scanPayload.text);
			
			break;
		case VCARD:
			values.put(HistoryItemsTable.COLUMN_TESTO, scanPayload.vCardText);

			break;
		case CALENDAR:
			values.put(HistoryItemsTable.COLUMN_VCALENDAR_DESCRIPTION, scanPayload.calDescription);
			values.put(HistoryItemsTable.COLUMN_VCALENDAR_SUMMARY, scanPayload.calSummary);
			values.put(HistoryItemsTable.COLUMN_VCALENDAR_LOCATION, scanPayload.calLocation);
			values.put(HistoryItemsTable.COLUMN_VCALENDAR_DTSTART, scanPayload.calDTStart);
			values.put(HistoryItemsTable.COLUMN_VCALENDAR_DTEND, scanPayload.calDTEnd);

			break;
		case PHONE:
			values.put(HistoryItemsTable.COLUMN_PHONE_NUMBER, scanPayload.phoneText);

			break;
		}

		Uri uri = MainContentProvider.HISTORY_ITEMS_URI;
		// The insert must return a URI whose last path segment is the numeric row id, because
		// parseLong below depends on it.
		Uri result = context.getContentResolver().insert(uri, values);
		String id = result.getLastPathSegment();
		// The payload now carries its row id, which getQrOneFileName needs.
		scanPayload.historyItemId = Long.parseLong(id);

		// se sono qrone devo aggiornare il record col nome file (lo so solo ora)
		if (scanPayload.scanType == ScanPayload.ScanType.QRONE) {

			// For row id 42 and subtype "binary" this yields "application_42.dat"; the name is
			// saved with a second update on the same row.
			scanPayload.qroFileName = getQrOneFileName(scanPayload);
			values.clear();
			values.put(HistoryItemsTable.COLUMN_NOME_FILE_ALLEGATO,
					scanPayload.qroFileName);

			// Which row to update, based on the ID
			String selection = "_id = ?";
			String[] selectionArgs = { id };

			// Targets the row just inserted through the "_id = ?" selection; the count of updated
			// rows is only logged.
			int ret = context.getContentResolver().update(uri, values,
					selection, selectionArgs);
			Log.d(TAG, "scanPayload.qroFileName " + scanPayload.qroFileName
					+ " saved in record " + id + ": " + ret);

		}
	
    	return result;
    }

    public static String getQrOneFileName(ScanPayload scanPayload) {

		String result;
		// Id 7 gives "application_7.dat" for binary and "counter-A_7.xml" for counter-A. Any other
		// subtype, null included, gets "error-list_7.xml".
		if (Utils.QRONE_TYPE_BINARY.equals(scanPayload.qroSeqType)) {
			result = "application_" + scanPayload.historyItemId + ".dat";
		} else if (Utils.QRONE_TYPE_COUNTER.equals(scanPayload.qroSeqType)) {
			result = "counter-A_" + scanPayload.historyItemId + ".xml";
		} else {
			result = "error-list_" + scanPayload.historyItemId + ".xml";
		}

		return result;
	}
    
    public static ScanPayload getScanPayloadByHistoryItemId(Context context, Long id) {
    	ScanPayload result = new ScanPayload();
    	
		Uri uri = MainContentProvider.getHistoryItemUri(id);
		String[] projection = HistoryItemsTable.COLUMNS;
		// Queries the single-row URI for this id. If no row comes back, the result keeps what the
		// ScanPayload constructor set, with no type or id copied in.
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		while (cursor.moveToNext()) {
			String tipo = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_TIPO));
			// The type name read here drives which columns the switch copies into the payload.
			ScanPayload.ScanType scanType = Utils.getScanTypeByNomeTipo(tipo);
			
			result.scanType = scanType;
			result.historyItemId = id;
			
			switch (scanType) {
			case QRONE:
				result.qroSeqEmails = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_INDIRIZZO_MAIL_TO));
				result.qroSeqEmailsArray = Utils.split(result.qroSeqEmails, DEFAULT_ADDRESS_DELIMITER);
                result.qroSeqEmailsCC = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_INDIRIZZO_MAIL_CC));
                result.qroSeqEmailsCCArray = Utils.split(result.qroSeqEmailsCC, DEFAULT_ADDRESS_DELIMITER);

                // the CC addresses come from the preferences, overriding the stored ones
                SharedPreferencesHandler sp = new SharedPreferencesHandler();
                result.qroSeqEmailsCC = sp.getStringPreference("SP_MAILCC", "", context);
                result.qroSeqEmailsCC = result.qroSeqEmailsCC.replaceAll("\"","");

                // Plain String.split is used here rather than Utils.split, so an empty preference
                // gives a one-element array holding "".
                result.qroSeqEmailsCCArray = result.qroSeqEmailsCC.split(",");

				result.qroSeqModel = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_MODELLO));
				result.qroSeqSn = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_N_SERIALE));
				// Holds the subtype (counter-A, binary or error-list), because saveHistoryItem
				// wrote it into the type column.
				result.qroSeqType = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_TIPO));
				result.decodedMessage = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_RAW_TEXT));
				// The attachment name stored by the second update in saveHistoryItem;
				// getFileUriFromScanPayload and DeleteFileFromInternalStorage use it.
				result.qroFileName = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_NOME_FILE_ALLEGATO));
				result.qroAddress = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_INDIRIZZO));
				result.qroLatitude = cursor.getDouble(cursor.getColumnIndex(HistoryItemsTable.COLUMN_LATITUDINE));
				result.qroLongitude = cursor.getDouble(cursor.getColumnIndex(HistoryItemsTable.COLUMN_LONGITUDINE));
				
				break;

			case EMAIL:
				// The default ", " delimiter undoes the join done by saveHistoryItem; a null or
				// blank column gives an empty array.
				result.emlTo = Utils.split(cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_INDIRIZZO_MAIL_TO)));
				result.emlCc = Utils.split(cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_INDIRIZZO_MAIL_CC)));
				result.emlBcc = Utils.split(cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_INDIRIZZO_MAIL_BCC)));
				result.emlSubject = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_OGGETTO_MAIL));
				result.emlBody = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_TESTO_MAIL));
				

				break;
			case WEB:
				result.webUrl = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_INDIRIZZO_URL));
				

				break;
			case SMS:
				result.smsNumber = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_SMS_NUMERO));
				result.smsText = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_SMS_TESTO));

				break;
			case TEXT:
				result.text = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_TESTO));

				break;
			case VCARD:
				result.vCardText = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_TESTO));

				break;
			case CALENDAR:
				result.calDescription = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_VCALENDAR_DESCRIPTION));
				result.calSummary = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_VCALENDAR_SUMMARY));
				result.calLocation = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_VCALENDAR_LOCATION));
				result.calDTStart = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_VCALENDAR_DTSTART));
				result.calDTEnd = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_VCALENDAR_DTEND));

				break;
			case PHONE:
				result.phoneText = cursor.getString(cursor.getColumnIndex(HistoryItemsTable.COLUMN_PHONE_NUMBER));

				break;
			}
			
			
		}
		// Every row returned overwrites the same result, so with one row per id, that row's values
		// are returned.
		cursor.close();
		
    	
		return result;
    }
    
    /**
     * A null payload does nothing. Types without a case, such as MECARD and UNASSIGNED, launch
     * nothing either.
     */
    public static void launchScanPayloadAction(Context context, ScanPayload scanPayload) {
		
		if (scanPayload != null) {
			Uri uri;
			switch (scanPayload.scanType) {
			case QRONE:
				Intent qroneIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				// The address arrays come from getScanPayloadByHistoryItemId, where the CC list is
				// taken from preferences.
				qroneIntent.putExtra(Intent.EXTRA_EMAIL, scanPayload.qroSeqEmailsArray);
				qroneIntent.putExtra(Intent.EXTRA_CC, scanPayload.qroSeqEmailsCCArray);
				
				// The subject is the localized resource text followed by the subtype in brackets,
				// e.g. "... (counter-A)".
				qroneIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.subject_qrone_mail) + " (" + scanPayload.qroSeqType + ")");



                String html = getQrOneMailHtml(context, scanPayload);
				// Html.fromHtml turns the markup into styled text, so the mail app receives
				// formatted text in EXTRA_TEXT rather than raw tags.
				Spanned spanned = Html.fromHtml(html);
				qroneIntent.putExtra(Intent.EXTRA_TEXT, spanned);

				// attach the file
				uri = getFileUriFromScanPayload(context, scanPayload);
				if (uri != null) {
					qroneIntent.putExtra(Intent.EXTRA_STREAM, uri);
					// Lets the receiving mail app read the FileProvider URI; without it, opening
					// the attachment is refused.
					qroneIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					Log.e(TAG, "file not found for id "
							+ scanPayload.historyItemId);
				}

				// The RFC 822 mail type narrows the chooser to apps that handle e-mail.
				qroneIntent.setType("message/rfc822");
				
				context.startActivity(qroneIntent);
					

				break;
			case EMAIL:
				Intent emailIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_EMAIL, scanPayload.emlTo);
				emailIntent.putExtra(Intent.EXTRA_CC, scanPayload.emlCc);
				emailIntent.putExtra(Intent.EXTRA_BCC, scanPayload.emlBcc);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, scanPayload.emlSubject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, scanPayload.emlBody);
				emailIntent.setType("message/rfc822");

				context.startActivity(emailIntent);

				break;

			case WEB:
				String url = scanPayload.webUrl;

				if (!url.startsWith("http://") && !url.startsWith("https://")
						&& !url.startsWith("ftp://"))
					url = "http://" + url;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(url));

				// Any failure to start an activity, e.g. no app handling the URI, ends in a short
				// toast.
				try {
					context.startActivity(browserIntent);
				} catch (Exception e) {
					Toast toast = Toast.makeText(context, "Not a valid url", Toast.LENGTH_SHORT);
					toast.show();
				}
				
				break;
			case SMS:
				// Builds e.g. "smsto:12345"; the message text goes through the "sms_body" extra,
				// which messaging apps read.
				uri = Uri.parse(SMS_PREFIX_LOWER + scanPayload.smsNumber);
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
						uri);
				smsIntent.putExtra("sms_body", scanPayload.smsText);
				context.startActivity(smsIntent);

				break;
			case VCARD:
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				String fileName = "temp.vcf";

			      try {

				  	// Removes the previous temporary card before writing the new one to the same
				  	// private file name.
				  	DeleteFileFromInternalStorageByName(context, fileName);
				  	
			        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			        // getBytes uses the platform default charset.
			        byte[] contentInBytes = scanPayload.vCardText.getBytes();
		 
			            fos.write(contentInBytes);
			            fos.flush();
			            fos.close();
			            
						// The private file is lent through the FileProvider declared above, with a
						// read grant, so the contacts app can import it; any exception is only
						// printed.
						i.setDataAndType(FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, context.getFileStreamPath(fileName)),
										 "text/x-vcard");
						i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			            context.startActivity(i);
			        }
			        catch (Exception e) {
			            e.printStackTrace();
			        }
			 

				break;
			case CALENDAR:

				// Skipped only when the summary is exactly ""; a null summary still opens the
				// editor.
				if(!"".equals(scanPayload.calSummary)){
					
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("title", scanPayload.calSummary );
				intent.putExtra("location", scanPayload.calLocation);
				intent.putExtra("description", scanPayload.calDescription);
				
					if (!scanPayload.calDTStart.equals("") && !scanPayload.calDTStart.equals("")) {
						
						// Both strings are in the "yyyyMMddTHHmmss" form that
						// fillScanPayloadFromCalendarUrl produces, which setCalendar converts to
						// epoch milliseconds.
						intent.putExtra("beginTime", setCalendar(scanPayload.calDTStart));
						intent.putExtra("endTime", setCalendar(scanPayload.calDTEnd));

						// substring(9) is the HHmmss part; when start and end are both at
						// midnight, the event is flagged all-day.
						if (scanPayload.calDTStart.substring(9).equals("000000")
								&& scanPayload.calDTEnd.substring(9).equals("000000")) {
							intent.putExtra("allDay", true);

						}
					} 
					
					context.startActivity(intent);
				}
				
				break;
			case PHONE:
				uri = Uri.parse(PHONE_PREFIX_LOWER + scanPayload.phoneText);
				// ACTION_DIAL only fills in the dialer, so no call permission is needed.
				Intent phoneIntent = new Intent(Intent.ACTION_DIAL,
						uri);
				context.startActivity(phoneIntent);

				break;
			}
		}
	}
    
    /**
     * Builds the QRONE mail body from the asset template, line by line. Blank lines are dropped,
     * kept lines are trimmed and end with "\n", and marker lines are never copied out. Only
     * UnsupportedEncodingException is caught here.
     */
    public static String getQrOneMailHtml(Context context, ScanPayload scanPayload) {
    	String html = null;
    	final String BODY_START_COUNTER = "#BODY_START_COUNTER#";
    	final String BODY_END_COUNTER = "#BODY_END_COUNTER#";
    	final String BODY_START_ERROR_LIST = "#BODY_START_ERROR_LIST#";
    	final String BODY_END_ERROR_LIST = "#BODY_END_ERROR_LIST#";
    	final String BODY_START_BINARY = "#BODY_START_BINARY#";
    	final String BODY_END_BINARY = "#BODY_END_BINARY#";
    	final String ROW_START = "#ROW_START#";
    	final String ROW_END = "#ROW_END#";
    	
    	try {
			byte[] bytes = readAssetAsByteArray(context, MAIL_TEMPLATE_FILE);
			html = new String(bytes, "UTF-8");
			String[] lines = html.split("\n");
			Log.d(TAG, "lines: " + lines.length);
			
			StringBuilder sbBody = new StringBuilder();
			StringBuilder sbRowTemplate = new StringBuilder();
			StringBuilder sbRows = new StringBuilder();

			// Body lines are recorded by default. A BODY_START marker turns recording off unless
			// its subtype matches qroSeqType, and the matching BODY_END marker turns it back on,
			// so sections for the other subtypes are dropped.
			boolean showBody = true;
			boolean isRecordingBody = true;
			boolean isRecordingRow = false;
			
			for(String line: lines) {
				if (Utils.isFatString(line)) {
					line = line.trim();
					
					if (line.startsWith(BODY_START_COUNTER)) {
						isRecordingBody = false; // inizio a registrare solo se it's a counter
						if (showBody && Utils.QRONE_TYPE_COUNTER.equals(scanPayload.qroSeqType)) {
							isRecordingBody = true;
						}
					} else if (line.startsWith(BODY_END_COUNTER)) {
						isRecordingBody = true;
					} else if (line.startsWith(BODY_START_ERROR_LIST)) {
						isRecordingBody = false; // inizio a registrare solo se it's a error_list
						if (showBody && Utils.QRONE_TYPE_ERROR_LIST.equals(scanPayload.qroSeqType)) {
							isRecordingBody = true;
						}
					} else if (line.startsWith(BODY_END_ERROR_LIST)) {
						isRecordingBody = true;
					} else if (line.startsWith(BODY_START_BINARY)) {
						isRecordingBody = false; // inizio a registrare solo se it's binary
						if (showBody && Utils.QRONE_TYPE_BINARY.equals(scanPayload.qroSeqType)) {
							isRecordingBody = true;
						}
					} else if (line.startsWith(BODY_END_BINARY)) {
						isRecordingBody = true;
					} else if (line.startsWith(ROW_START)) {
						isRecordingRow = true;
						sbRowTemplate = new StringBuilder();
					} else if (line.startsWith(ROW_END)) {
						isRecordingRow = false;
						
						String rowTemplate = sbRowTemplate.toString();
						// At ROW_END the template is filled once per data row, but only while the
						// surrounding section is recorded.
						if (isRecordingBody) { // scrive dati solo nel body
							sbRows = new StringBuilder();
							List<String[]> content = Utils.getContentFromQrOneScanPayload(scanPayload);

							for(String[] row: content) {
								String rowString = rowTemplate;
								
								for(int i = 0; i < row.length; ++i) {
									// Fills $0$, $1$, ... from the row's cells; with template
									// "<td>$0$</td><td>$1$</td>" and row ["Hours","120"], this
									// gives "<td>Hours</td><td>120</td>".
									rowString = replaceHtmlToken("$" + i + "$", row[i], rowString);
								}
								if (rowString != null) {
									sbRows.append(rowString).append("\n");
								}
							}
							sbBody.append(sbRows);
						}
						
					} else if (isRecordingRow) {
						sbRowTemplate.append(line).append("\n");
					} else if (isRecordingBody) {
						// replace others
						line = replaceHtmlToken("$TYPE$", scanPayload.qroSeqType, line);
						line = replaceHtmlToken("$MODEL$", scanPayload.qroSeqModel, line);
						line = replaceHtmlToken("$SN$", scanPayload.qroSeqSn, line);
						
						// Removing the token together with its <br> keeps an empty line break out
						// of the mail.
						if (scanPayload.qroAddress == null) {
							line = replaceHtmlToken("$ADDRESS$<br>", "", line);
						} else {
							line = replaceHtmlToken("$ADDRESS$", scanPayload.qroAddress, line);
						}
						
						// Both coordinates formatting as "0.0" is taken as no location; the
						// labels, the word "coordinates" and the tokens with their <br> are
						// removed from the line.
						if (safeFormatCoordinate(scanPayload.qroLatitude).equals("0.0") && safeFormatCoordinate(scanPayload.qroLongitude).equals("0.0")){
                            line = replaceHtmlToken("coordinates", "", line);
                            line = replaceHtmlToken("Latitude:", "", line);
                            line = replaceHtmlToken("Longitude:", "", line);
                            line = replaceHtmlToken("$LAT$<br>", "", line);
                            line = replaceHtmlToken("$LONG$<br>", "", line);
                        }else{
                            line = replaceHtmlToken("$LAT$", safeFormatCoordinate(scanPayload.qroLatitude), line);
                            line = replaceHtmlToken("$LONG$", safeFormatCoordinate(scanPayload.qroLongitude), line);
                        }
						
						
						
						sbBody.append(line).append("\n");
					} 
				}
						
			}
			
			html = sbBody.toString();
			Log.d(TAG, "html finale:\n" + html);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage(), e);
		}
    	
		return html;
	}
    
    /**
     * The value is HTML-escaped before it replaces every occurrence of the token. A null value
     * makes htmlEncode throw a NullPointerException, which is ignored, so the text comes back
     * unchanged with the token still in it.
     */
    private static String replaceHtmlToken(String token, String value, String text) {
    	String ret = text;
    	
    	try {
			ret = text.replace(token, TextUtils.htmlEncode(value));
		} catch (NullPointerException e) {
			// ignore
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
    	
    	return ret;
    }
    
    /**
     * Null gives "" and any other value gives Double.toString, e.g. 45.5 gives "45.5" and 0.0
     * gives "0.0".
     */
    public static String safeFormatCoordinate(Double coord) {
    	String ret = "";
    	
    	if (coord == null) {
    		ret = "";
    	} else {
    		ret = coord.toString();
    	}
    	
		return ret;
	}
    
    /**
     * Parses decodedMessage as JSON and reads its "body" object into rows of strings. Any JSON or
     * structure failure gives null rather than an empty list, and a subtype not handled below
     * gives an empty list.
     */
    public static List<String[]> getContentFromQrOneScanPayload(ScanPayload scanPayload) {
    	List<String[]> result = new ArrayList<String[]>();
    	
    	try {
            JsonElement rootElem = new JsonParser().parse(scanPayload.decodedMessage);
            JsonObject jsonBody = rootElem.getAsJsonObject().getAsJsonObject("body");
        	
        	if(Utils.QRONE_TYPE_COUNTER.equals(scanPayload.qroSeqType)) {
        		JsonArray jsonArr = jsonBody.getAsJsonArray("data");

        		// Counter data takes one of two shapes: {"data":[["Hours","120"],...]}, or plain
        		// members such as {"Hours":120}, where each member becomes a [key, value] row and
        		// getAsString turns 120 into "120".
        		if (jsonArr == null) {
                    Set<Map.Entry<String, JsonElement>> entrySet = jsonBody.entrySet();
                    for (Map.Entry<String, JsonElement> entry : entrySet) {

                        String key = entry.getKey();
                        String val = entry.getValue().getAsString();
                        Log.d(TAG, String.format("key: %s, val: %s", key, val));



                        String[] row = {key, val};

                        result.add(row);
                    }
	    		} else {
	    		
		    		for(Iterator<JsonElement> it = jsonArr.iterator(); it.hasNext();) {
		        		JsonElement element = it.next();
		        		JsonArray jsonArr2 = element.getAsJsonArray();
		        		// Each element must be an array whose first two items are key and value;
		        		// extra items are ignored.
		        		String key = jsonArr2.get(0).getAsString();
		        		String val = jsonArr2.get(1).getAsString();
	
		        		String[] row = { key, val };
		        		result.add(row);
		    		}
	    		}
        	} else if(Utils.QRONE_TYPE_ERROR_LIST.equals(scanPayload.qroSeqType)) {
        		
        		try {
        		
	        		// Each string in the "error-list" array becomes a one-column row.
	        		JsonArray jsonArr = jsonBody.getAsJsonArray("error-list");
	
	        		for(Iterator<JsonElement> it = jsonArr.iterator(); it.hasNext();) {
	        			
	            		JsonElement element = it.next();
	            		Log.d(TAG, element.getAsString());
	            		
	            		String[] row = { element.getAsString() };
	            		
	            		result.add(row);
	        		}
        		} catch (Exception e) {
        			// errore json
        			Log.e(TAG, "Errore error list: " + e.toString());
        			return null;
        		}

        	} else if(Utils.QRONE_TYPE_BINARY.equals(scanPayload.qroSeqType)) {
        		// The "data" string, Base64 text per the decode in getFileUriFromScanPayload,
        		// becomes a single one-cell row.
        		String binaryData = jsonBody.get("data").getAsString();
        		Log.d(TAG, "binaryData: " + binaryData);
        		String[] row = { binaryData };
        		result.add(row);
        	}

    	} catch (Exception e) {
    		// errore json
    		Log.e(TAG, e.getMessage(), e);
    		
    		return null;
    	}
    	Log.d(TAG, "risultato mail:" + result.toString());
    	return result;
    }
    
	/**
	 * Writes the QRONE attachment into the app's private files under qroFileName, which must
	 * already be set, and returns a FileProvider URI for it. A failure is logged and gives null
	 * unless the URI was already obtained.
	 */
	public static Uri getFileUriFromScanPayload(Context context, ScanPayload scanPayload) {
    	Uri result = null;
    	FileOutputStream fos = null;
    	
    	try {
    		List<String[]> contents = getContentFromQrOneScanPayload(scanPayload);
    		
    		byte[] bytes;
    		// Counter and error-list data become an XML spreadsheet workbook; binary data is
    		// decoded to raw bytes.
    		if(!Utils.QRONE_TYPE_BINARY.equals(scanPayload.qroSeqType)) {
    			boolean isCounter = Utils.QRONE_TYPE_COUNTER.equals(scanPayload.qroSeqType);
    			
    			XmlSerializer xmlSerializer = Xml.newSerializer();
    			StringWriter sw = new StringWriter();
    			
    			final String NAMESPACE_OFFICE = "urn:schemas-microsoft-com:office:office";
    			final String NAMESPACE_EXCEL = "urn:schemas-microsoft-com:office:excel";
    			final String NAMESPACE_SPREADSHEET = "urn:schemas-microsoft-com:office:spreadsheet";
    			
    			xmlSerializer.setOutput(sw);
    			xmlSerializer.startDocument("UTF-8", false);
    			xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    			// Binds both "ss" and the default prefix to the spreadsheet namespace; the
    			// attributes below spell "ss:" into their names rather than passing a namespace.
    			xmlSerializer.setPrefix("ss", NAMESPACE_SPREADSHEET);
    			xmlSerializer.setPrefix("", NAMESPACE_SPREADSHEET);
    			xmlSerializer.setPrefix("x", NAMESPACE_EXCEL);
    			xmlSerializer.setPrefix("o", NAMESPACE_OFFICE);
    			
    			xmlSerializer.startTag(NAMESPACE_SPREADSHEET, "Workbook");
    			
    			xmlSerializer.startTag(null, "Styles");
    			xmlSerializer.startTag(null, "Style");
    			xmlSerializer.attribute(null, "ss:ID", "sDate");
    			xmlSerializer.startTag(null, "NumberFormat").attribute(null, "Format", "Short Date").endTag(null, "NumberFormat");
    			xmlSerializer.endTag(null, "Style");

    			xmlSerializer.startTag(null, "Style");
    			xmlSerializer.attribute(null, "ss:ID", "sTime");
    			xmlSerializer.startTag(null, "NumberFormat").attribute(null, "Format", "h:mm;@").endTag(null, "NumberFormat");
    			xmlSerializer.endTag(null, "Style");

    			xmlSerializer.startTag(null, "Style");
    			xmlSerializer.attribute(null, "ss:ID", "sWrapLines");
    			xmlSerializer.startTag(null, "Alignment");
    			xmlSerializer.attribute(null, "ss:Horizontal", "Center");
    			xmlSerializer.attribute(null, "WrapText", "1");
    			xmlSerializer.attribute(null, "ss:Vertical", "Center");
    			xmlSerializer.endTag(null, "Alignment");
    			xmlSerializer.endTag(null, "Style");
    			
    			xmlSerializer.endTag(null, "Styles");
    			
    			xmlSerializer.startTag(null, "Worksheet");
    			// The worksheet takes the counter-A name for error lists as well.
    			xmlSerializer.attribute(null, "ss:Name", Utils.QRONE_TYPE_COUNTER);
    			
    			xmlSerializer.startTag(null, "Table");
    			
	    		for(String[] strings: contents) {
	        		xmlSerializer.startTag(null, "Row");
	        		
		    		xmlSerializer.startTag(null, "Cell");
		    		xmlSerializer.startTag(null, "Data");
		    		xmlSerializer.attribute(null, "ss:Type", "String");
		        	xmlSerializer.text(strings[0]);
		    		xmlSerializer.endTag(null, "Data");
		    		xmlSerializer.endTag(null, "Cell");
		        
		    		// Counter rows add a second, numeric cell with the value; error-list rows keep
		    		// the single text cell.
		    		if (isCounter) {
		        	
			    		xmlSerializer.startTag(null, "Cell");
			    		xmlSerializer.startTag(null, "Data");
			    		xmlSerializer.attribute(null, "ss:Type", "Number");
			        	xmlSerializer.text(strings[1]);
			    		xmlSerializer.endTag(null, "Data");
			    		xmlSerializer.endTag(null, "Cell");
		    		}
			        
		    		xmlSerializer.endTag(null, "Row");
	    		}
	    		// chiudo tutti i tag
	    		xmlSerializer.endTag(null, "Table");
	    		xmlSerializer.endTag(null, "Worksheet");
	    		xmlSerializer.endTag(NAMESPACE_SPREADSHEET, "Workbook");
	    		xmlSerializer.endDocument();
	    		
	    		Log.d(TAG, "xml:\n" + sw.toString());
	    		
	    		bytes = sw.toString().getBytes("UTF-8");
    		} else {
    			// The only cell of the first row is Base64-decoded into the file's bytes.
    			bytes = Base64.decode(contents.get(0)[0], Base64.DEFAULT);
    		}
    		
    		// salvo il file
    		fos = context.openFileOutput(scanPayload.qroFileName, Context.MODE_PRIVATE);
	    	fos.write(bytes);

			result = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, context.getFileStreamPath(scanPayload.qroFileName));

	    	Log.d(TAG,"uri: "+result.toString());
    	} catch (Exception e) {
    		Log.e(TAG, e.getMessage(), e);
    	} finally {
    		// Whatever happens, close the file.
    		try {
    			// Runs even when opening the file failed; the exception close then throws is
    			// logged.
    			fos.close();
    		} catch (Exception e) {
    			Log.e(TAG, e.getMessage(), e);
    		}
    	}

    	
    	return result;
    }
   
	
	
	public enum MailToFields { TO, CC, BCC, SUBJECT, BODY };
	public static Map<MailToFields,String> getMailFieldsFromMailToUrl(String url) {
		Map<MailToFields,String> map = new HashMap<MailToFields,String>();
		
		try {
			// Cuts the "mailto:" length, which works for the upper-case "MAILTO:" too since both
			// have 7 characters.
			String to = url.substring(Utils.MAILTO_PREFIX.length());
			int qmIndex = to.indexOf("?");
			if (qmIndex > -1) {
				String query = to.substring(qmIndex + 1);
				to = to.substring(0, qmIndex);
			
				String[] pairs = query.split("&");
	
				for(String pair: pairs) {
					// Splitting on the first "=" only, so a value may itself contain "="; a pair
					// without "=" ends parsing through the catch below, keeping the fields found
					// so far.
					String[] keyVal = pair.split("=", 2);
					String key = keyVal[0].toLowerCase(Locale.getDefault());
					String val = URLDecoder.decode(keyVal[1], "UTF-8"); // il valore puo' essere codificato in UTF-8
					
					if ("to".equals(key)) {
						map.put(MailToFields.TO, val);
					} else if ("cc".equals(key)) {
						map.put(MailToFields.CC, val);
					} else if ("bcc".equals(key)) {
						map.put(MailToFields.BCC, val);
					} else if ("subject".equals(key)) {
						map.put(MailToFields.SUBJECT, val);
					} else if ("body".equals(key)) {
						map.put(MailToFields.BODY, val);
					}
				}
			}
			
			// An address before "?" wins over a "to=" parameter, because it is stored last.
			if (Utils.isFatString(to)) {
				map.put(MailToFields.TO, to);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		return map;
	}
	
	public static void fillScanPayloadFromMailUrl(ScanPayload scanPayload, String url) {
		
        // Drops empty to/cc/bcc pairs before parsing, e.g. "mailto:?to=&subject=Hi" becomes
        // "mailto:?subject=Hi".
        String s = url.replace("to=&", "");
        s = s.replace("cc=&", "");
        s = s.replace("bcc=&", "");

		Map<MailToFields, String> map = Utils.getMailFieldsFromMailToUrl(s);
		Log.d(TAG, "URL fillScanPayLoadFromMailUrl " + s);
		// Clears earlier e-mail fields; fields that are absent or blank below keep the reset
		// values.
		scanPayload.resetEmail();
		scanPayload.scanType = ScanPayload.ScanType.EMAIL;
		
		String to = map.get(MailToFields.TO);
		if (Utils.isFatString(to)) {
			scanPayload.emlTo = to.split(Utils.DEFAULT_ADDRESS_DELIMITER);
		}
		
		String cc = map.get(MailToFields.CC);
		if (Utils.isFatString(cc)) {
			scanPayload.emlCc = cc.split(Utils.DEFAULT_ADDRESS_DELIMITER);
		}

		String bcc = map.get(MailToFields.BCC);
		if (Utils.isFatString(bcc)) {
			scanPayload.emlBcc = bcc.split(Utils.DEFAULT_ADDRESS_DELIMITER);
		}
		
		String subject = map.get(MailToFields.SUBJECT);
		if (Utils.isFatString(subject)) {
			scanPayload.emlSubject = subject.trim();
		}
		
		String body = map.get(MailToFields.BODY);
		if (Utils.isFatString(body)) {
			scanPayload.emlBody = body.trim();
		}
		
	}	

	public static void fillScanPayloadFromWebUrl(ScanPayload scanPayload, String url) {
		scanPayload.resetWeb();
		scanPayload.scanType = ScanPayload.ScanType.WEB;
		scanPayload.webUrl = url;
	}
		
	public static void fillScanPayloadFromSmsUrl(ScanPayload scanPayload, String url) {
    	scanPayload.resetSms();
    	scanPayload.scanType = ScanPayload.ScanType.SMS;
		
		// "SMSTO:12345:Hello" gives number "12345" and text "Hello"; a colon inside the text cuts
		// it, so "SMSTO:1:a:b" gives text "a".
		String[] parts = Utils.split(url, ":");
		
		if (parts.length >= 2)
			scanPayload.smsNumber = parts[1];
		
		if (parts.length >= 3)
			scanPayload.smsText = parts[2];
		
	}

	public static void fillScanPayloadFromVCardUrl(ScanPayload scanPayload, String url) {
		scanPayload.resetVCard();
		scanPayload.scanType = ScanPayload.ScanType.VCARD;
		scanPayload.vCardText = url;
	}
		
	public static void fillScanPayloadFromMeCardUrl(ScanPayload scanPayload, String url) {
		scanPayload.resetMeCard();
		scanPayload.scanType = ScanPayload.ScanType.MECARD;
		scanPayload.meCardText = url;
	}

	public static void fillScanPayloadFromCalendarUrl(ScanPayload scanPayload, String url) {
		scanPayload.resetCalendar();
		scanPayload.scanType = ScanPayload.ScanType.CALENDAR;
    	// Each field is the rest of the line after its key; a missing key gives null.
    	scanPayload.calSummary = getValueFromKey(url, "SUMMARY:");

    	String unescaped = getValueFromKey(url, "DESCRIPTION:");
    	
		if (unescaped != null) {
			// Removes every backslash, so iCalendar escapes such as "a\, b" read as "a, b".
			unescaped = unescaped.replaceAll("[\\\\]","");
		}
    	scanPayload.calDescription = unescaped;

    	scanPayload.calLocation = getValueFromKey(url, "LOCATION:");
    	
    	// Lower-case "t" is upper-cased; a date-only value of 8 digits gets "T000000" added as
    	// midnight.
    	String start = safeSetText(getValueFromKey(url, "DTSTART:")).replace("t", "T");
    	
    	if (start.length() == 8) { // se mi arriva solo la data metto un orario di 00:00 di default
    		start += "T000000";
    	}
    	
    	// Any value that is not 15 characters with "T" at index 8, a missing key or a 16-character
    	// UTC value ending in "Z" among them, becomes "00000000T000000".
    	if (start.length() != 15 || !start.substring(8, 9).equals("T")) { // se la data non e' valida metto un default
    		start = "00000000T000000";
    	}
    	
    	scanPayload.calDTStart = start;

    	String end = safeSetText(getValueFromKey(url, "DTEND:")).replace("t", "T");
    	
    	if (end.length() == 8) { // se mi arriva solo la data metto un orario di 00:00 di default
    		end += "T000000";
    	}
    	
    	if (end.length() != 15 || !end.substring(8, 9).equals("T")) { // se la data non e' valida metto un default
    		end = "00000000T000000";
    	}
    	
    	scanPayload.calDTEnd = end;
    	
	}

	public static String getValueFromKey(String s, String key) {
		String ret = null;
		// Prefixing a newline matches the key only at the start of a line, so a key on the very
		// first line of the input is not found.
		String prefix = '\n' + key;
		s = s.replace("\r\n", "\n"); // elimino i "\r"
		
		int found = s.indexOf(prefix);

		if (found == -1) {
			ret = null;
		} else {
			// Only the first physical line of the value is returned, without the trailing newline.
			ret = s.substring(found + prefix.length());
			if (ret.indexOf("\n") != -1) {
				ret = ret.substring(0, ret.indexOf("\n"));
			}
		}
		
		return ret;
	}

	public static void fillScanPayloadFromPhoneUrl(ScanPayload scanPayload, String url) {
		scanPayload.resetPhone();
		scanPayload.scanType = ScanPayload.ScanType.PHONE;
		// Both prefixes are 4 characters, so "tel:123" and "TEL:123" both give "123".
		scanPayload.phoneText = url.substring(PHONE_PREFIX_UPPER.length());
	}

	
	public static byte[] readAssetAsByteArray(Context context, String assetName) {
		byte[] buffer = null;
		InputStream is = null;
		
		try {
			is = context.getAssets().open(assetName);
			// The buffer is sized from available() and filled with a single read().
			int size = is.available();
			buffer = new byte[size];
			is.read(buffer);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		
		return buffer;
	}
	
	// utility function to get parameters from an uri
	public static QueryArgs getQueryArgsFromUri(Uri uri) {
		// "?tipo=TEXT&_id=5" gives selection "tipo = ? and _id = ?" with args ["TEXT", "5"]; a URI
		// without a query gives an empty selection and no args.
		QueryArgs qa = new QueryArgs();
		
		Set<String> paramKeys = getQueryParameterNames(uri);
		
		final StringBuffer sb = new StringBuffer();
		final List<Object> values = new ArrayList<Object>();
		int count = 0;
		String subSeln;
		
		for (String paramKey: paramKeys) {
			// getQueryParameter returns the first decoded value for a name, so for repeated names
			// only the first value is used.
			values.add(uri.getQueryParameter(paramKey));
			if (count > 0) {
				sb.append(" and ");
			}
			subSeln = String.format("%s = ?", paramKey);
			sb.append(subSeln);
			++count;
		}
		
		qa.setSelection(sb.toString());
		qa.setSelectionArgs(values.toArray(new String[0]));
		
		return qa;
	}
	
	// utility function to get parameter names from an uri
	private static Set<String> getQueryParameterNames(Uri uri) {
		// Names are read from the encoded query: each runs up to its "=" or, when none comes
		// before the next "&", up to the "&" itself. Duplicates collapse and first-appearance
		// order is kept.
		if (uri.isOpaque()) throw new UnsupportedOperationException("This isn't a hierarchical URI.");

		String query = uri.getEncodedQuery();
		if (query == null) return Collections.emptySet();

		Set<String> names = new LinkedHashSet<String>();
		int start = 0;
		do {
			int next = query.indexOf('&', start);
			if (next == -1) next = query.length();

			int separator = query.indexOf('=', start);
			// Trace for "a=1&b&a=2": the names found are "a", then "b" (no "=" before the next
			// "&"), then "a" again, giving {a, b}. A present but empty query adds one empty name.
			if (separator > next || separator == -1) separator = next;

			String name = query.substring(start, separator);
			names.add(Uri.decode(name));

			// Move start past the next '&'.
			start = next + 1;
		} while (start < query.length());

		return Collections.unmodifiableSet(names);
	}
	
	public static String getHexStringFromByteArray(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		
		for(byte b: bytes) {
			// Each byte gives two upper-case hex digits and a space, negatives as unsigned; {0x0A,
			// -1} gives "0A FF ".
			sb.append(String.format("%02X ", b));
		}
    	
		return sb.toString();
	}
	
	public static  byte[] getByteArrayFromByteList(List<Byte> list) {
		byte[] result = new byte[list.size()];
		
		for(int i = 0; i < list.size(); ++i) {
			result[i] = list.get(i).byteValue();
		}
		
		return result;
	}
    	   
	public static String getSafeString(Cursor cursor, String fieldName) {
		try {
			// getColumnIndexOrThrow raises IllegalArgumentException for an unknown column; it is
			// logged and rethrown, so callers still receive it.
			return cursor.getString( cursor.getColumnIndexOrThrow( fieldName ) );
		} catch (IllegalArgumentException iae) {
			 Log.e(TAG, "getSafeString, iae: " + iae.getMessage(), iae);
			 throw iae; // non riesco a trovarlo, il fail fast mi aiuto
		}
	}

	public static long getSafeLong(Cursor cursor, String fieldName) {
		try {
			// Same rule as getSafeString: an unknown column is logged and the exception rethrown.
			return cursor.getLong( cursor.getColumnIndexOrThrow( fieldName ) );
		} catch (IllegalArgumentException iae) {
			 Log.e(TAG, "getSafeLong, iae: " + iae.getMessage(), iae);
			 throw iae; // non riesco a trovarlo, il fail fast mi aiuto
		}
	}

	public static String getDatabaseDateTimeString() {
		return Utils.getDatabaseDateTimeStringFromDate(new Date());
	}
	
	public static String getDatabaseDateTimeStringFromDate(Date date) {
		return dbSdf.format(date);
	}

	public static String getReadableDateTimeStringFromDate(Date date) {
		return readableSdf.format(date);
	}

	/**
	 * Expects the fixed database format, e.g. the output of getDatabaseDateTimeString; other text
	 * throws ParseException.
	 */
	public static Date getDateFromDatabaseDateTimeString(String sdt) throws Exception {
		return dbSdf.parse(sdt);
	}

	public final static boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			// Matches the whole sequence against Android's e-mail address pattern, so surrounding
			// spaces fail.
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	public static String join(List<String> strings) {
		// A null list gives "", but a list whose entries are all blank gives null from the
		// two-argument join.
		return strings == null ? "" : join(strings, DEFAULT_DELIMITER); // empty
	}
	
	public static String join(String[] strings, String delimiter) {
		// Unlike the other overloads, a null array gives null here.
		return strings==null?null:join(Arrays.asList(strings), delimiter);
	}
	
	public static String join(String[] strings) {
		return strings == null ? "" : join(strings, DEFAULT_DELIMITER); // empty
	}

	/**
	 * Blank entries are skipped and the rest trimmed; [" a ", "", "b"] gives "a, b", while ["", "
	 * "] gives null.
	 */
	public static String join(List<String> strings, String delimiter) {
		String result = null; // null

		if (strings != null) {
			final StringBuffer sb = new StringBuffer();
			int count = 0;

			for (String s : strings) {
				if (Utils.isFatString(s)) {
					if (count > 0) {
						sb.append(delimiter);
					}
					sb.append(s.trim());
					++count;
				}
			}


			if (count > 0) {// != empty && != null
				result = sb.toString();
			}
			
		}

		return result;
	}
	
	public static String[] split(String string) {
		String[] result = new String[0]; // empty
		
		if (string != null) {
			result = split(string, DEFAULT_DELIMITER);
		}

		return result;
	}
	
	/**
	 * The delimiter is a regular expression, and only the whole string is trimmed. Null or blank
	 * input gives an empty array, and String.split drops trailing empty parts.
	 */
	public static String[] split(String string, String delimiter) {
		String[] result = new String[0]; // empty
		
		if (Utils.isFatString(string)) {
			result = string.trim().split(delimiter);	
		}
		
		return result;
	}

	public static void setVibration(Context context, int duration) {
    	
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// duration is in milliseconds; the call needs the VIBRATE permission.
		v.vibrate(duration);
	        
	}
	
	/**
	 * Plays the default notification sound on the alarm stream, but only when the alarm volume is
	 * not zero; otherwise the player is released at once.
	 */
	public static void setBeep(Context context) {
    	
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		MediaPlayer mMediaPlayer = new MediaPlayer();

		try {
			mMediaPlayer.setDataSource(context, soundUri);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
		    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		    try {
				mMediaPlayer.prepare();
			} catch (IllegalStateException e) {
			    e.printStackTrace();
			} catch (IOException e) {
			    e.printStackTrace();
			}
		    // The player is released once the sound has played.
		    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		        public void onCompletion(MediaPlayer mp) {
		            mp.release();
		        }
		    });
		    mMediaPlayer.start();
		} else {
		    mMediaPlayer.release();
		}
            
	}
	
	public static int DeleteAllFileFromInternalStorage(Context context) {
		// Gets the directory for the files.
		File dir = context.getFilesDir();
		
	    // Deletes each entry in the private files directory and counts only the deletions that
	    // succeed; a directory that is not empty fails and is not counted.
	    File[] fileList = dir.listFiles();
	    int count = 0;
	    for (int i=0;i<fileList.length;i++) {
	        File f = fileList[i];
	        boolean res = f.delete();
	        if(res) count++;
	    }
	    return count;
	}

	
	public static boolean DeleteFileFromInternalStorage(Context context, Long id) {
		// Loads the history row only to find its attachment name; rows without one, or a file that
		// cannot be deleted, give false.
		ScanPayload scanPayload = Utils.getScanPayloadByHistoryItemId(context, id);

    	String fileName = scanPayload.qroFileName;
    	
    	// Gets the directory for the files.
		File dir = context.getFilesDir();
		boolean deleted = false;
		if(fileName!=null){
	    	File file = new File(dir, fileName);
	    	deleted = file.delete();
		}
    	
		return deleted; 
	}

	public static boolean DeleteFileFromInternalStorageByName(Context context, String fileName) {
    	// Gets the directory for the files.
    	
		File dir = context.getFilesDir();
		boolean deleted = false;
		if(fileName!=null){
	    	File file = new File(dir, fileName);
	    	deleted = file.delete();
		}
    	
		return deleted; 
	}

	
	
	/**
	 * Returns the first line and, when a third line follows, the second line too. "A\nB\nC" gives
	 * ["A","B"], "A\nB" gives ["A",""], and null gives ["",""].
	 */
	public static String[] splitAddress(String qroAddress) {
		String firstLine = "";
		String secondLine = "";
		String[] result = { "", "" };
		
		if (qroAddress != null) {
			final int index = qroAddress.indexOf("\n");
			if (index != -1) {
				firstLine = qroAddress.substring(0, index);
				
				// The search starts at index + 2, and index + 2 is added back as the end offset;
				// in "A\nBC\nD", index2 = 1 and the second line spans indices 2 to 4, giving "BC".
				final int index2 = qroAddress.substring(index + 2).indexOf("\n");
				if(index2 != -1) {
					secondLine = qroAddress.substring(index + 1, (index + 2) + index2);
				}
			} else {
				firstLine = qroAddress;
			}
		}
		
		result[0] = firstLine;
		result[1] = secondLine;
		
		return result;
	}
	
	public static String getVersionName(Context context) {
		String strVersion = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Gives the manifest's versionName, or "Unknown" when the package lookup fails.
			strVersion += packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			strVersion += "Unknown";
		}
		
		return strVersion;
	}


	/**
	 * Reads digits by position from the "yyyyMMddTHHmmss" form; e.g. (9,11) is the hour. Input
	 * shorter than 8 characters gets the zero pattern appended, 8 characters gets "T000000", and
	 * non-numeric digits give 0.
	 */
	private static int getElement(String strDate, int start, int end) {
		if(strDate.length()<8){
			strDate += "00000000T000000";
		}
		if(strDate.length()==8){
			strDate = strDate + "T000000";
		}
    	int i=0;
    	try {
    		String str=strDate.substring(start, end);
    		Log.d(TAG, str);
			i=Integer.parseInt(str);
		} catch (NumberFormatException e) {
			// lascio 0
		}
    	return i;
    }
    
    /**
     * Same padding as getElement, but returns the raw characters without parsing them.
     */
    private static String getElementString(String strDate, int start, int end) {
    	if(strDate.length()<8){
			strDate += "00000000T000000";
		}
    	
    	if(strDate.length()==8){
    	
        	strDate = strDate + "T000000";
        	
    	}
    	String str ="";
    	try {
    		str=strDate.substring(start, end);
		} catch (NumberFormatException e) {
			// non succede
		}
    	return str;
    }
    
    @SuppressLint("NewApi")
	private static long setCalendar(String strDate) {
    	Calendar start = Calendar.getInstance();
        if (strDate.substring(9).equals("000000")) {
    		start.set(getElement(strDate,0,4),
    				getElement(strDate,4,6)-1,
    				getElement(strDate,6,8)
    				);
    	} else {
    		start.set(getElement(strDate,0,4),
    				getElement(strDate,4,6)-1,
    				getElement(strDate,6,8),
    				getElement(strDate,9,11),
    				getElement(strDate,11,13),
    				getElement(strDate,13,15)
    				);
    	}
    	long startTime = start.getTimeInMillis();
    	return startTime;
    }

    /**
     * Turns "yyyyMMddTHHmmss" into "dd/MM/yyyy HH:mm:ss", leaving the time out when it is
     * "000000"; null or "" gives "".
     */
    public static String formatData(String strDate){
    	
    	if(strDate==null){
    		strDate="";
    	}
    	String outDate=strDate;
    	
    	if(!outDate.equals("")){
    		outDate =  getElementString(strDate,6,8) + "/"
    				+  getElementString(strDate,4,6) + "/"
    				+  getElementString(strDate,0,4);	    		
    		if (!strDate.substring(9).equals("000000")) {
    			outDate = outDate + " " + 
    					getElementString(strDate,9,11) + ":" +
    					getElementString(strDate,11,13) + ":" +
    					getElementString(strDate,13,15)
    					;
    		}
    	}
    	
    	return outDate;
    }
    public static String safeSetText(String str){
    	String result = "";
    	if(str != null){
    		result = str;
    	}
    	return result;
    }


    
}
