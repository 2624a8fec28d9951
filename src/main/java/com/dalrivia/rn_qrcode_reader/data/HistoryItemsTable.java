/*
 * Names the history_items table and its columns as static strings that the content provider uses
 * to build paths and queries. COLUMNS gathers 30 data columns in declaration order and leaves out
 * the inherited COLUMN_ID. getTableName and getColumns return these same static values through the
 * BaseTable contract, so instances differ only in the Context they keep.
 */
package com.dalrivia.rn_qrcode_reader.data;

import android.content.Context;

/**
 * History items table. Used to store all the history items related data.
 *
 */
public final class HistoryItemsTable extends BaseTable {
    /**
     * Also the provider's URI path segment, which the provider reads once when its own class
     * loads.
     */
    public static String TABLE_NAME = "history_items";

    //essential fields
    public static String COLUMN_CAP = "CAP";
    /**
     * These fields are static but not final, so their values are read at run time; COLUMNS below
     * copies them once, when the class loads.
     */
    public static String COLUMN_CITTA = "CITTA";
    public static String COLUMN_DATA = "DATA";
    public static String COLUMN_INDIRIZZO = "INDIRIZZO";
    public static String COLUMN_INDIRIZZO_MAIL_TO = "INDIRIZZO_MAIL_TO";
    public static String COLUMN_INDIRIZZO_MAIL_CC = "INDIRIZZO_MAIL_CC";
    public static String COLUMN_INDIRIZZO_MAIL_BCC = "INDIRIZZO_MAIL_BCC";
    public static String COLUMN_INDIRIZZO_URL = "INDIRIZZO_URL";
    public static String COLUMN_LATITUDINE = "LATITUDINE";
    public static String COLUMN_LONGITUDINE = "LONGITUDINE";
    public static String COLUMN_MODELLO = "MODELLO";
    public static String COLUMN_N_SERIALE = "N_SERIALE";
    public static String COLUMN_NOME_FILE_ALLEGATO = "NOME_FILE_ALLEGATO";
    public static String COLUMN_OGGETTO_MAIL = "OGGETTO_MAIL";
    public static String COLUMN_PAESE = "PAESE";
    public static String COLUMN_PROVINCIA = "PROVINCIA";
    public static String COLUMN_TESTO = "TESTO";
    public static String COLUMN_TESTO_MAIL = "TESTO_MAIL";
    public static String COLUMN_TIPO = "TIPO";
    public static String COLUMN_TIPO_LETTURA = "TIPO_LETTURA";
    public static String COLUMN_TIPO_MACCHINA = "TIPO_MACCHINA";
    public static String COLUMN_SMS_NUMERO = "SMS_NUMERO";
    public static String COLUMN_SMS_TESTO = "SMS_TESTO";
    public static String COLUMN_PHONE_NUMBER = "PHONE_NUMBER";
    public static String COLUMN_RAW_TEXT = "RAW_TEXT";
    public static String COLUMN_VCALENDAR_SUMMARY = "VCALENDAR_SUMMARY";
    public static String COLUMN_VCALENDAR_DESCRIPTION = "VCALENDAR_DESCRIPTION";
    public static String COLUMN_VCALENDAR_LOCATION = "VCALENDAR_LOCATION";
    public static String COLUMN_VCALENDAR_DTSTART = "VCALENDAR_DTSTART";
    public static String COLUMN_VCALENDAR_DTEND = "VCALENDAR_DTEND";

    /**
     * Holds 30 names, from COLUMN_CAP to COLUMN_VCALENDAR_DTEND, without COLUMN_ID, so a
     * projection built from it has no _id column.
     */
    public static String[] COLUMNS = new String[]{
            COLUMN_CAP
            , COLUMN_CITTA
            , COLUMN_DATA
            , COLUMN_INDIRIZZO
            , COLUMN_INDIRIZZO_MAIL_TO
            , COLUMN_INDIRIZZO_MAIL_CC
            , COLUMN_INDIRIZZO_MAIL_BCC
            , COLUMN_INDIRIZZO_URL
            , COLUMN_LATITUDINE
            , COLUMN_LONGITUDINE
            , COLUMN_MODELLO
            , COLUMN_N_SERIALE
            , COLUMN_NOME_FILE_ALLEGATO
            , COLUMN_OGGETTO_MAIL
            , COLUMN_PAESE
            , COLUMN_PROVINCIA
            , COLUMN_TESTO
            , COLUMN_TESTO_MAIL
            , COLUMN_TIPO
            , COLUMN_TIPO_LETTURA
            , COLUMN_TIPO_MACCHINA
            , COLUMN_SMS_NUMERO
            , COLUMN_SMS_TESTO
            , COLUMN_PHONE_NUMBER
            , COLUMN_RAW_TEXT
            , COLUMN_VCALENDAR_SUMMARY
            , COLUMN_VCALENDAR_DESCRIPTION
            , COLUMN_VCALENDAR_LOCATION
            , COLUMN_VCALENDAR_DTSTART
            , COLUMN_VCALENDAR_DTEND
    };

    /**
     * BaseTable only stores the Context; nothing in this class reads it.
     */
    public HistoryItemsTable(Context context) {
        super(context);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getColumns() {
        // Returns the shared static array itself, so a caller that writes into it changes the list
        // that every later caller sees.
        return COLUMNS;
    }
}
