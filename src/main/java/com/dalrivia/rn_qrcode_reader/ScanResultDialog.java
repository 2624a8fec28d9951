/*
 * Shows the decoded content of one scan in a modal dialog. It picks a section of a single layout
 * by the payload's scan type and wires buttons that save the item to history, launch its action,
 * resume the camera, or reset a multi-part QrOne sequence. The setters must run before the dialog
 * is shown, because onCreate calls buildView once and that reads scanPayload, fromHistory,
 * saveHistory, scanError and scanFragment at that moment. buildView also writes back into the
 * payload (scan type, vCardText, phoneText), and every listener it installs acts on that same
 * payload object and on the hosting MainActivity. An exception while building is logged, and
 * setContentView is then skipped, so the dialog has no content.
 */
package com.dalrivia.rn_qrcode_reader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ScanResultDialog extends Dialog {

    /**
     * Text built from the parsed QrOne rows, one bare key or "key: value" pair per line, or the
     * invalid-format message when the rows cannot be parsed; set only in the QRONE branch of
     * buildView.
     */
    private String qroMessage;
    private String qroAddress;
    /**
     * Copy of scanPayload.qroSeqType, kept so the type-row click listener can compare it with
     * "binary" after buildView returns.
     */
    private String qroTypeString;
    static private final String TAG = "ScanResultDialog";
    /**
     * True when the dialog reopens a saved history item. It hides the cancel buttons, blanks the
     * QrOne sequence label, and limits the address details dialog to payloads that have an
     * address.
     */
    private boolean fromHistory;
    /**
     * Arrow beside the QrOne address; buildView makes it visible only when the first address line
     * has text.
     */
    private ImageView next;
    /**
     * The same object as the constructor's context, cast once; used to switch to the history tab
     * after saving or launching an action.
     */
    private MainActivity mainActivity;
    /**
     * Payload shown and acted on; buildView and its listeners read it and change it in place, so
     * the caller sees those changes.
     */
    private ScanPayload scanPayload;
    /**
     * Optional; when non-null, the cancel and QrOne buttons call startCamera on it so scanning
     * resumes after the dialog closes.
     */
    private ScanFragment scanFragment;
    /**
     * When non-null, this text replaces the QrOne status message; it is applied after the
     * completion text so it takes precedence.
     */
    private String scanError;
    private Context context;
    /**
     * Checked only by the generic Continue button; the QrOne save buttons save whenever the rows
     * parse, whatever this flag holds.
     */
    private boolean saveHistory;
    /**
     * Stays null until buildView reaches the QrOne cancel wiring; onKeyDown checks for null so the
     * Back key still works if building stopped earlier.
     */
    private Button btnQrOneCancel;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rc;
        // Back is taken over only in a live scan, and only on the first key-down (repeat count 0).
        // It goes through the QrOne cancel button, so the same confirm-and-reset flow runs. From
        // history, or when buildView failed before that button was found, the default dialog
        // behaviour applies.
        if(!fromHistory && btnQrOneCancel != null && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            btnQrOneCancel.performClick();
            rc=true;
        } else {
            // Any other key, a repeated Back, or Back when viewing history goes to Dialog's
            // default handling, which closes the dialog on Back without the QrOne confirmation.
            rc=super.onKeyDown(keyCode, event);
        }
        return rc;
    }

    /**
     * The context must be a MainActivity, because the constructor casts it and a
     * ClassCastException is thrown otherwise; it is also kept in context for building alert
     * dialogs and reading strings.
     */
    public ScanResultDialog(Context context)
    {
        super(context);
        mainActivity = (MainActivity) context;
        this.context=context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        // The setters have to be called before show(), since buildView reads their fields here and
        // nothing rebuilds the view later.
        super.onCreate(savedInstanceState);
        View view;
        try {
            // buildView requests FEATURE_NO_TITLE, and that has to happen before setContentView,
            // so the view is built first and attached second.
            view=buildView();
            setContentView(view);
        } catch(Exception e) {
            // A failure anywhere in buildView, for example a layout id missing for the chosen
            // type, is only logged; the dialog still shows, without content.
            Log.e(TAG,e.getMessage(),e);
        }
    }

    @SuppressLint("CutPasteId")
    private View buildView() {

        // A window feature must be requested before any content is set, and onCreate sets the
        // content only after this method returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated without a parent: every type's section lives in this one layout, hidden by
        // default, and each case below makes only its own bar visible.
        View view = getLayoutInflater().inflate(R.layout.scan_result_dialog, null);

        // These two generic buttons sit in buttonsBar and are used by every type except QRONE,
        // which shows its own qroneButtonsBar.
        final Button btnCancel = view.findViewById(R.id.btnCancel);
        Button btnContinue = view.findViewById(R.id.btnContinue);

        Log.d(TAG,"Tipo scansione: " + scanPayload.scanType);

        // MeCard payloads are shown as vCard
        if (scanPayload.scanType.equals(ScanPayload.ScanType.MECARD)) {
            // The type is changed on the payload object itself, so the caller's payload reports
            // VCARD from here on, and Continue and history treat it as a vCard.
            scanPayload.scanType=ScanPayload.ScanType.VCARD;
        }

        switch (scanPayload.scanType) {
            case VCARD: {
                // With no dedicated vCard text, the raw scan text is used, and an empty string
                // when that is null too, so the string operations below never get null input.
                if(scanPayload.vCardText==null) {
                    if (scanPayload.text!=null) {
                        scanPayload.vCardText=scanPayload.text;
                    } else {
                        scanPayload.vCardText="";
                    }
                }
                String BDayFormat;
                String cardText=scanPayload.vCardText;
                String separator;
                // This check picks how the text is split into fields, the component separator used
                // for display, and the birthday date pattern.
                boolean isMeCard = Utils.isMeCardUrl(cardText);
                if(isMeCard) {
                    // A MeCard keeps all fields on one line separated by ';'. Turning each ';'
                    // into a newline, and breaking after the "MECARD:" prefix, puts every field on
                    // its own line like a vCard. For example "MECARD:N:Doe,John;TEL:123;;" becomes
                    // "MECARD:\nN:Doe,John\nTEL:123\n\n".
                    cardText = cardText.replace(";", "\n");
                    cardText = cardText.replace("MECARD:", "MECARD:\n");
                    // Inside one field, MeCard splits components with ',' and vCard with ';'. The
                    // display code below replaces each separator with a space, so "Doe;John" in a
                    // vCard is shown as "Doe John".
                    separator = ",";
                    // MeCard birthdays are compact digits such as 19800131, while vCard birthdays
                    // use dashes such as 1980-01-31.
                    BDayFormat="yyyyMMdd";
                } else {
                    BDayFormat="yyyy-MM-dd";
                    separator = ";";
                }
                // Every field below tries its key spellings in order and keeps the first non-null
                // result. A field that stays null has its table row hidden further down.
                String vCardName = Utils.getValueFromKey(cardText, "N:");
                if(vCardName==null) {
                    vCardName = Utils.getValueFromKey(cardText, "N;CHARSET=UTF-8:");
                }
                String vCardOrganization = Utils.getValueFromKey(cardText, "ORG:");
                if(vCardOrganization==null) {
                    vCardOrganization = Utils.getValueFromKey(cardText, "ORG;CHARSET=utf-8:");
                }
                if(vCardOrganization==null) {
                    vCardOrganization = Utils.getValueFromKey(cardText, "ORG;CHARSET=UTF-8:");
                }
                if(vCardOrganization==null) {
                    vCardOrganization = Utils.getValueFromKey(cardText, "ORG;CHARSET=utf-8:");
                }
                /* title */
                String vCardTitle = Utils.getValueFromKey(cardText, "TITLE:");
                if(vCardTitle==null) {
                    vCardTitle = Utils.getValueFromKey(cardText, "TITLE;CHARSET=utf-8:");
                }
                /* email */
                String vCardEmail = Utils.getValueFromKey(cardText, "EMAIL;type=INTERNET;type=WORK:");
                if(vCardEmail==null) {
                    vCardEmail = Utils.getValueFromKey(cardText, "EMAIL;TYPE=INTERNET:");
                }
                if(vCardEmail==null) {
                    vCardEmail = Utils.getValueFromKey(cardText, "EMAIL:");
                }
                String vCardMobilePhone = Utils.getValueFromKey(cardText, "TEL;type=CELL:");
                if(vCardMobilePhone==null) {
                    vCardMobilePhone = Utils.getValueFromKey(cardText, "TEL;TYPE=CELL:");
                }
                if(vCardMobilePhone==null) {
                    vCardMobilePhone = Utils.getValueFromKey(cardText, "TEL;CELL:");
                }
                /* Work Phone */
                String vCardWorkPhone = Utils.getValueFromKey(cardText, "TEL;type=WORK:");
                if(vCardWorkPhone==null) {
                    vCardWorkPhone = Utils.getValueFromKey(cardText, "TEL;TYPE=WORK:");
                }
                if(vCardWorkPhone==null) {
                    vCardWorkPhone = Utils.getValueFromKey(cardText, "TEL;WORK;VOICE:");
                }
                /* Home Phone */
                String vCardHomePhone = Utils.getValueFromKey(cardText, "TEL:");
                if(vCardHomePhone==null) {
                    vCardHomePhone = Utils.getValueFromKey(cardText, "TEL;type=HOME:");
                }
                if(vCardHomePhone==null) {
                    vCardHomePhone = Utils.getValueFromKey(cardText, "TEL;TYPE=HOME:");
                }
                if(vCardHomePhone==null) {
                    vCardHomePhone = Utils.getValueFromKey(cardText, "TEL;HOME;VOICE:");
                }
                /* work fax */
                String vCardWorkFax = Utils.getValueFromKey(cardText, "TEL;type=WORK,FAX:");
                /* work address */
                String vCardWorkAddress = Utils.getValueFromKey(cardText, "ADR;type=WORK:");
                if(vCardWorkAddress==null) {
                    vCardWorkAddress = Utils.getValueFromKey(cardText, "ADR;WORK:");
                }
                /* home address */
                String vCardHomeAddress = Utils.getValueFromKey(cardText, "ADR;type=HOME:");
                if(vCardHomeAddress==null) {
                    vCardHomeAddress = Utils.getValueFromKey(cardText, "ADR:");
                }
                if(vCardHomeAddress==null) {
                    vCardHomeAddress = Utils.getValueFromKey(cardText, "ADR;CHARSET=UTF-8:");
                }
                /* web work */
                String vCardWebWorkAddress = Utils.getValueFromKey(cardText,"URL;type=WORK:");
                /* web home */
                String vCardWebHomeAddress = Utils.getValueFromKey(cardText,"URL;type=HOME:");
                if(vCardWebHomeAddress==null) {
                    vCardWebHomeAddress=Utils.getValueFromKey(cardText,"URL:");
                }
                /* b-day */
                String vCardBDay = Utils.getValueFromKey(cardText,"BDAY;value=date:");
                if(vCardBDay==null) {
                    vCardBDay=Utils.getValueFromKey(cardText,"BDAY:");
                }

                // Stays empty when the birthday is missing or does not parse; the MeCard rewrite
                // below then writes an empty BDAY value.
                String vcardBdayReformat="";
                try {
                    // Example: the MeCard value "19800131" parsed with yyyyMMdd is displayed as
                    // "31 Jan 1980" (the month name follows the default locale) and rewritten as
                    // "1980-01-31". When vCardBDay is null, parse throws, the catch logs it, and
                    // the birthday row is hidden later.
                    SimpleDateFormat sdf=new SimpleDateFormat(BDayFormat);
                    SimpleDateFormat sdfdest=new SimpleDateFormat("d MMM yyyy");
                    SimpleDateFormat sdfvCard=new SimpleDateFormat("yyyy-MM-dd");
                    Date date=sdf.parse(vCardBDay);
                    vCardBDay= sdfdest.format(date);
                    vcardBdayReformat=sdfvCard.format(date);
                } catch (Exception e) {
                    // If the date has a value but does not match the pattern, vCardBDay keeps its
                    // raw text and that text is displayed unchanged.
                    Log.d(TAG,"Error date conversion: "+vCardBDay+ " e:" + e.getMessage());
                }

                // A MeCard is rewritten as vCard 3.0 text, with CRLF line ends, and stored back
                // into vCardText. Continue and history therefore always get vCard text. Name
                // example: "Doe,John" becomes "N:Doe;;John;;". Commas in the address become ';',
                // the vCard component separator. A field the MeCard lacks gets no line.
                if(isMeCard) {
                    String vCard="BEGIN:VCARD\r\nVERSION:3.0\r\n";
                    vCard+=vCardName==null?"":"N:"+vCardName.replace(",",";;")+";;\r\n";
                    vCard+=vCardHomePhone==null?"":"TEL;type=HOME:"+vCardHomePhone+"\r\n";
                    vCard+=vCardEmail==null?"":"EMAIL;type=INTERNET;type=WORK:"+vCardEmail+"\r\n";
                    vCard+=vCardWebHomeAddress==null?"":"URL;type=HOME:"+vCardWebHomeAddress+"\r\n";
                    // The BDAY line is written on every rewrite, with an empty value when no date
                    // was parsed, unlike the other fields, which are skipped when null.
                    vCard+="BDAY;value=date:"+vcardBdayReformat+"\r\n";
                    vCard+=vCardHomeAddress==null?"":"ADR;type=HOME:"+vCardHomeAddress.replace(",",";")+"\r\n";
                    vCard+="END:VCARD\r\n";
                    // The fields shown below come from the parsed variables, not from this
                    // rewritten text, so the display matches what was read from the MeCard.
                    scanPayload.vCardText=vCard;
                }
                LinearLayout vCardBarLayout=view.findViewById(R.id.vCardBar);
                vCardBarLayout.setVisibility(View.VISIBLE);

                TextView vCardTitleTextView = view.findViewById(R.id.vCardTitle);
                TableRow tableRowTitle = view.findViewById(R.id.tableRowTitle);
                // Every field row follows the same pattern: null hides the whole TableRow, and
                // otherwise the separator is replaced by a space and the text is passed through
                // Utils.safeSetText.
                if(vCardTitle==null) {
                    tableRowTitle.setVisibility(View.GONE);
                } else {
                    vCardTitleTextView.setText(Utils.safeSetText(vCardTitle.replace(separator," ")));
                }
                TextView vCardNameTextView = view.findViewById(R.id.vCardName);
                TableRow tableRowName = view.findViewById(R.id.tableRowName);
                if(vCardName==null) {
                    tableRowName.setVisibility(View.GONE);
                } else {
                    vCardNameTextView.setText(Utils.safeSetText(vCardName.replace(separator," ")));
                }
                TextView vCardOrganizationTextView = view.findViewById(R.id.vCardOrganization);
                TableRow tableRowOrganization = view.findViewById(R.id.tableRowOrganization);
                if(vCardOrganization==null) {
                    tableRowOrganization.setVisibility(View.GONE);
                } else {
                    vCardOrganizationTextView.setText(Utils.safeSetText(vCardOrganization.replace(separator," ")));
                }
                TextView vCardEmailTextView = view.findViewById(R.id.vCardEmail);
                TableRow tableRowEmail = view.findViewById(R.id.tableRowEmail);
                if(vCardEmail==null) {
                    tableRowEmail.setVisibility(View.GONE);
                } else {
                    vCardEmailTextView.setText(Utils.safeSetText(vCardEmail.replace(separator," ")));
                }
                TextView vCardMobilePhoneTextView = view.findViewById(R.id.vCardMobilePhone);
                TableRow tableRowMobilePhone = view.findViewById(R.id.tableRowMobilePhone);
                if(vCardMobilePhone==null) {
                    tableRowMobilePhone.setVisibility(View.GONE);
                } else {
                    vCardMobilePhoneTextView.setText(Utils.safeSetText(vCardMobilePhone.replace(separator," ")));
                }
                TextView vCardWorkPhoneTextView = view.findViewById(R.id.vCardWorkPhone);
                TableRow tableRowWorkPhone = view.findViewById(R.id.tableRowWorkPhone);
                if(vCardWorkPhone==null) {
                    tableRowWorkPhone.setVisibility(View.GONE);
                } else {
                    vCardWorkPhoneTextView.setText(Utils.safeSetText(vCardWorkPhone.replace(separator," ")));
                }
                TextView vCardHomePhoneTextView = view.findViewById(R.id.vCardHomePhone);
                TableRow tableRowHomePhone = view.findViewById(R.id.tableRowHomePhone);
                if(vCardHomePhone==null) {
                    tableRowHomePhone.setVisibility(View.GONE);
                } else {
                    vCardHomePhoneTextView.setText(Utils.safeSetText(vCardHomePhone.replace(separator," ")));
                }
                TextView vCardWorkFaxTextView = view.findViewById(R.id.vCardWorkFax);
                TableRow tableRowWorkFax = view.findViewById(R.id.tableRowWorkFax);
                if(vCardWorkFax==null) {
                    tableRowWorkFax.setVisibility(View.GONE);
                } else {
                    vCardWorkFaxTextView.setText(Utils.safeSetText(vCardWorkFax.replace(separator," ")));
                }
                TextView vCardWorkAddressTextView = view.findViewById(R.id.vCardWorkAddress);
                TableRow tableRowWorkAddress = view.findViewById(R.id.tableRowWorkAddress);
                if(vCardWorkAddress==null) {
                    tableRowWorkAddress.setVisibility(View.GONE);
                } else {
                    vCardWorkAddressTextView.setText(Utils.safeSetText(vCardWorkAddress.replace(separator," ")));
                }
                TextView vCardHomeAddressTextView = view.findViewById(R.id.vCardHomeAddress);
                TableRow tableRowHomeAddress = view.findViewById(R.id.tableRowHomeAddress);
                if(vCardHomeAddress==null) {
                    tableRowHomeAddress.setVisibility(View.GONE);
                } else {
                    vCardHomeAddressTextView.setText(Utils.safeSetText(vCardHomeAddress.replace(separator," ")));
                }
                TextView vCardWebWorkAddressTextView = view.findViewById(R.id.vCardWebWorkAddress);
                TableRow tableRowWebWorkAddress = view.findViewById(R.id.tableRowWebWorkAddress);
                if(vCardWebWorkAddress==null) {
                    tableRowWebWorkAddress.setVisibility(View.GONE);
                } else {
                    vCardWebWorkAddressTextView.setText(Utils.safeSetText(vCardWebWorkAddress.replace(separator," ")));
                }
                TextView vCardWebHomeAddressTextView = view.findViewById(R.id.vCardWebHomeAddress);
                TableRow tableRowWebHomeAddress = view.findViewById(R.id.tableRowWebHomeAddress);
                if(vCardWebHomeAddress==null) {
                    tableRowWebHomeAddress.setVisibility(View.GONE);
                } else {
                    vCardWebHomeAddressTextView.setText(Utils.safeSetText(vCardWebHomeAddress.replace(separator," ")));
                }
                TextView vCardBDayTextView = view.findViewById(R.id.vCardBDay);
                TableRow tableRowBDay = view.findViewById(R.id.tableRowBDay);
                if(vCardBDay==null) {
                    tableRowBDay.setVisibility(View.GONE);
                } else {
                    vCardBDayTextView.setText(Utils.safeSetText(vCardBDay.replace(separator," ")));
                }

                // From history, Cancel is hidden but Continue stays, so the contact action can be
                // launched again.
                btnContinue.setText(getContext().getString(R.string.vcard_label_continue));
                if(fromHistory) {
                    btnCancel.setVisibility(View.GONE);
                }

                LinearLayout buttonsBarLayout=view.findViewById(R.id.buttonsBar);
                buttonsBarLayout.setVisibility(View.VISIBLE);
                break;
            }

            case MECARD:
            {
                break;
            }
            case WEB:
            {
                // The URL is set directly, without passing through Utils.safeSetText as the other
                // types do.
                LinearLayout urlBarLayout=view.findViewById(R.id.urlBar);
                urlBarLayout.setVisibility(View.VISIBLE);

                TextView urlText=view.findViewById(R.id.urlText);
                urlText.setText(scanPayload.webUrl);

                btnContinue.setText(Utils.safeSetText(getContext().getString(R.string.url_label_continue)));

                if(fromHistory) {
                    btnCancel.setVisibility(View.GONE);
                }
                LinearLayout buttonsBar = view.findViewById(R.id.buttonsBar);
                buttonsBar.setVisibility(View.VISIBLE);
                break;
            }
            case PHONE:
            {
                // The same fallback as for vCard text: a null phoneText is replaced by the raw
                // text, or by "" if that is null too.
                if(scanPayload.phoneText==null) {
                    if (scanPayload.text!=null) {
                        scanPayload.phoneText=scanPayload.text;
                    } else {
                        scanPayload.phoneText="";
                    }
                }
                LinearLayout phoneBarLayout=view.findViewById(R.id.PhoneBar);
                phoneBarLayout.setVisibility(View.VISIBLE);
                TextView phoneTextView = view.findViewById(R.id.phoneText);
                phoneTextView.setText(Utils.safeSetText(scanPayload.phoneText));
                btnContinue.setText(Utils.safeSetText(getContext().getString(R.string.phone_label_continue)));
                if(fromHistory) {
                    btnCancel.setVisibility(View.GONE);
                }
                LinearLayout buttonsBar=view.findViewById(R.id.buttonsBar);
                buttonsBar.setVisibility(View.VISIBLE);
                break;
            }
            // Plain text has no action to relaunch, so from history both generic buttons are
            // hidden and the dialog can only be closed.
            case TEXT:
            {
                LinearLayout textBarLayout=view.findViewById(R.id.textBar);
                textBarLayout.setVisibility(View.VISIBLE);
                TextView textContentTextView=view.findViewById(R.id.textContent);
                textContentTextView.setText(Utils.safeSetText(scanPayload.text));
                btnContinue.setText(Utils.safeSetText(getContext().getString(R.string.text_label_continue)));
                if(fromHistory) {
                    btnCancel.setVisibility(View.GONE);
                    btnContinue.setVisibility(View.GONE);
                }
                LinearLayout buttonsBarLayout=view.findViewById(R.id.buttonsBar);
                buttonsBarLayout.setVisibility(View.VISIBLE);
                // The QrOne buttons are switched on the sequence's completeness, as in the QRONE
                // case: save buttons when complete, the continue-scanning button otherwise.
                if(scanPayload.isQrOneComplete()) {
                    Button btnQrOneSaveHistory=view.findViewById(R.id.btnQrOneSaveHistory);
                    btnQrOneSaveHistory.setVisibility(View.VISIBLE);
                    Button btnQrOneSaveSend=view.findViewById(R.id.btnQrOneSaveSend);
                    btnQrOneSaveSend.setVisibility(View.VISIBLE);
                } else {
                    Button btnQrOneContinue=view.findViewById(R.id.btnQrOneContinue);
                    btnQrOneContinue.setVisibility(View.VISIBLE);
                }
                break;
            }
            case SMS:
            {
                LinearLayout smsBarLayout=view.findViewById(R.id.smsBar);
                smsBarLayout.setVisibility(View.VISIBLE);
                TextView smsNumberTextView=view.findViewById(R.id.smsNumber);
                smsNumberTextView.setText(Utils.safeSetText(scanPayload.smsNumber));
                TextView smsTextTextView=view.findViewById(R.id.smsText);
                smsTextTextView.setText(Utils.safeSetText(scanPayload.smsText));
                btnContinue.setText(Utils.safeSetText(getContext().getString(R.string.sms_label_continue)));
                if(fromHistory) {
                    btnCancel.setVisibility(View.GONE);
                }
                LinearLayout buttonsBarLayout=view.findViewById(R.id.buttonsBar);
                buttonsBarLayout.setVisibility(View.VISIBLE);
                break;
            }
            case EMAIL:
            {
                LinearLayout mailBarLayout=view.findViewById(R.id.mailBar);
                mailBarLayout.setVisibility(View.VISIBLE);
                TextView mailATextView=view.findViewById(R.id.mailA);
                // All To addresses are joined by Utils.join and trimmed before display. The colour
                // is set explicitly from the Nero resource.
                mailATextView.setText(Utils.safeSetText(Utils.join(scanPayload.emlTo).trim().toString()));
                mailATextView.setTextColor(getContext().getResources().getColor(R.color.Nero));
                mailATextView.setVisibility(View.VISIBLE);
                Log.d(TAG,"GetText A = "+ mailATextView.getText().toString());
                TextView mailCcTextView=view.findViewById(R.id.mailCC);
                // Cc and Bcc show only the first address, and only when Utils.isFatArray accepts
                // the array; otherwise the field is cleared.
                if(Utils.isFatArray(scanPayload.emlCc)) {
                    mailCcTextView.setText(Utils.safeSetText(scanPayload.emlCc[0]));
                } else {
                    mailCcTextView.setText("");
                }
                TextView mailBccTextView=view.findViewById(R.id.mailBCC);
                if(Utils.isFatArray(scanPayload.emlBcc)) {
                    mailBccTextView.setText(Utils.safeSetText(scanPayload.emlBcc[0]));
                } else {
                    mailBccTextView.setText("");
                }
                TextView mailSubjectTextView=view.findViewById(R.id.mailSubject);
                // Subject and body are shown only when Utils.isFatString accepts them; otherwise
                // they are cleared, so the layout's default text never shows.
                if(Utils.isFatString(scanPayload.emlSubject)) {
                    mailSubjectTextView.setText(Utils.safeSetText(scanPayload.emlSubject));
                } else {
                    mailSubjectTextView.setText("");
                }
                TextView mailTextTextView=view.findViewById(R.id.mailText);
                if(Utils.isFatString(scanPayload.emlBody)) {
                    mailTextTextView.setText(Utils.safeSetText(scanPayload.emlBody));
                } else {
                    mailTextTextView.setText("");
                }
                LinearLayout buttonsBarLayout=view.findViewById(R.id.buttonsBar);
                buttonsBarLayout.setVisibility(View.VISIBLE);
                // The label's resource id is looked up by name at runtime through Utils, not
                // through a generated R constant as the other types do.
                btnContinue.setText(Utils.safeSetText(Utils.getStringFromId(getContext(),Utils.getStringId(getContext(),"mail_label_continue"))));
                if(fromHistory) {
                    btnCancel.setVisibility(View.GONE);
                }
                break;
            }
            case QRONE:
            {
                LinearLayout qroneBarLayout=view.findViewById(R.id.qroneBar);
                qroneBarLayout.setVisibility(View.VISIBLE);
                TextView qroneSequenceLabelTextView=view.findViewById(R.id.qroneSequenceLabel);
                if(!fromHistory) {
                    // Shows progress through a multi-part sequence, for example qroLastScan 3 and
                    // qroTotalScan 5 give "3/5". From history the label is blank.
                    qroneSequenceLabelTextView.setText(Utils.safeSetText(String.format("%d/%d", scanPayload.qroLastScan, scanPayload.qroTotalScan)));
                } else {
                    qroneSequenceLabelTextView.setText("");
                }
                TextView qroneTypeTextView=view.findViewById(R.id.qroneType);
                qroneTypeTextView.setText(Utils.safeSetText(scanPayload.qroSeqType));

                StringBuilder sbRows=new StringBuilder();
                List<String[]> rows = Utils.getContentFromQrOneScanPayload(scanPayload);
                if(rows!=null) {
                    // A one-element row is written as a bare line and a two-element row as "key:
                    // value"; rows of any other length add nothing.
                    for(String[] a:rows) {
                        if(a.length==1) {
                            sbRows.append(a[0]).append("\n");
                        }
                        if(a.length==2) {
                            sbRows.append(a[0] + ": " + a[1]).append("\n");
                        }
                    }
                    qroMessage=sbRows.toString();
                } else {
                    qroMessage=context.getString(R.string.qrone_format_invalid);
                }

                qroTypeString=scanPayload.qroSeqType;
                ImageView typeNext=view.findViewById(R.id.typeNext);
                // For a "binary" sequence the arrow is hidden, and the type row's click listener
                // below does nothing, so no detail popup opens.
                if((qroTypeString.equals("binary"))) {
                    typeNext.setVisibility(View.INVISIBLE);
                }
                qroAddress=scanPayload.qroAddress;
                RelativeLayout addressLayout=view.findViewById(R.id.addressLayout);
                next=view.findViewById(R.id.historyNext);
                // Indexes 0 and 1 of the split address are read as the two display lines below.
                String[] al=Utils.splitAddress(scanPayload.qroAddress);
                // address details are available only when an address is present
                boolean viewDetail=!(al[0].equals("") && al[0].equals(""));
                addressLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // In a live scan the details dialog opens even with no address; from
                        // history it opens only when an address exists.
                        if(viewDetail || !fromHistory) {
                            QroneAddressDetailsDialog d = new QroneAddressDetailsDialog(getContext(), scanPayload);
                            d.setFromHistory(fromHistory);
                            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Only in a live scan is the address re-read from the payload
                                    // on dismiss, so changes the details dialog made to
                                    // scanPayload.qroAddress appear here. findViewById works on
                                    // this dialog because its content view is set by then.
                                    if (fromHistory == false) {
                                        String[] addressLine = Utils.splitAddress(scanPayload.qroAddress);
                                        TextView addressTextView = findViewById(R.id.qroneAddress);
                                        addressTextView.setText(Utils.safeSetText(addressLine[0]));
                                        TextView addressLineTwoTextView = findViewById(R.id.qroneAddressLineTwo);
                                        addressLineTwoTextView.setText(Utils.safeSetText(addressLine[1]));

                                    }
                                }
                            });
                            d.show();
                        }
                    }
                });
                TableRow qroneRowType=view.findViewById(R.id.qroneRowType);
                qroneRowType.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // A binary sequence has no parsed detail to list, so the click is ignored;
                        // other types open the popup built by showPopUp.
                        if ((qroTypeString.equals("binary"))) {
                            ;
                        } else {
                            Log.d(TAG, "riga 159");
                            showPopUp(scanPayload);
                        }
                    }
                });

                TextView qroneModelTextView=view.findViewById(R.id.qroneModel);
                qroneModelTextView.setText(Utils.safeSetText(scanPayload.qroSeqModel));
                TextView qroneSerialTextView=view.findViewById(R.id.qroneSerial);
                qroneSerialTextView.setText(Utils.safeSetText(scanPayload.qroSeqSn));
                String[] addressLine=Utils.splitAddress(scanPayload.qroAddress);
                TextView addressTextView=view.findViewById(R.id.qroneAddress);
                addressTextView.setText(Utils.safeSetText(addressLine[0]));
                TextView addressLineTwoTextView=view.findViewById(R.id.qroneAddressLineTwo);
                addressLineTwoTextView.setText(Utils.safeSetText(addressLine[1]));
                next=view.findViewById(R.id.historyNext);
                // The arrow hint is shown only when the first address line has text.
                if(addressLine[0].equals("")&&addressLine[0].equals("")) {
                    next.setVisibility(View.GONE);
                } else {
                    next.setVisibility(View.VISIBLE);
                }
                TextView qroneLatitudeTextView=view.findViewById(R.id.qroneLatitude);
                // Each coordinate is prefixed with its localized label and formatted by
                // Utils.safeFormatCoordinate before display.
                qroneLatitudeTextView.setText(Utils.safeSetText(getContext().getString(R.string.latitude_label) + Utils.safeFormatCoordinate(scanPayload.qroLatitude)));
                TextView qroneLongitudeTextView=view.findViewById(R.id.qroneLongitude);
                qroneLongitudeTextView.setText(Utils.safeSetText(getContext().getString(R.string.longitude_label)+Utils.safeFormatCoordinate(scanPayload.qroLongitude)));

                LinearLayout qroneButtonsBarLayout=view.findViewById(R.id.qroneButtonsBar);
                qroneButtonsBarLayout.setVisibility(View.VISIBLE);
                // Three outcomes. A complete sequence from history shows only Send and a blank
                // message. A complete live sequence shows Save and Save+Send with the completion
                // message. An incomplete sequence shows Continue to scan the next part, with the
                // instruction text.
                if(scanPayload.isQrOneComplete()) {
                    if(fromHistory) {
                        Button btnQrOneSend=view.findViewById(R.id.btnQrOneSend);
                        btnQrOneSend.setVisibility(View.VISIBLE);
                        Button btnQrOneSaveHistory=view.findViewById(R.id.btnQrOneSaveHistory);
                        btnQrOneSaveHistory.setVisibility(View.GONE);
                        Button btnQrOneSaveSend=view.findViewById(R.id.btnQrOneSaveSend);
                        btnQrOneSaveSend.setVisibility(View.GONE);
                        // This local variable shadows the field of the same name; the field is
                        // assigned after the switch, for every type.
                        Button btnQrOneCancel=view.findViewById(R.id.btnQrOneCancel);
                        btnQrOneCancel.setVisibility(View.GONE);
                        TextView qroneMessageTextView=view.findViewById(R.id.qroneMessage);
                        qroneMessageTextView.setText("");
                    } else {
                        Button btnQrOneSend=view.findViewById(R.id.btnQrOneSend);
                        btnQrOneSend.setVisibility(View.GONE);
                        Button btnQrOneSaveHistory=view.findViewById(R.id.btnQrOneSaveHistory);
                        btnQrOneSaveHistory.setVisibility(View.VISIBLE);
                        Button btnQrOneSaveSend=view.findViewById(R.id.btnQrOneSaveSend);
                        btnQrOneSaveSend.setVisibility(View.VISIBLE);
                        TextView qroneMessageTextView=view.findViewById(R.id.qroneMessage);
                        qroneMessageTextView.setText(Utils.safeSetText(getContext().getString(R.string.qrone_text_complete)));
                        qroneMessageTextView.setVisibility(View.VISIBLE);
                    }
                    Button btnQrOneContinue=view.findViewById(R.id.btnQrOneContinue);
                    btnQrOneContinue.setVisibility(View.GONE);
                } else {
                    Button btnQrOneContinue=view.findViewById(R.id.btnQrOneContinue);
                    btnQrOneContinue.setVisibility(View.VISIBLE);
                    TextView qroneMessageTextView=view.findViewById(R.id.qroneMessage);
                    qroneMessageTextView.setText(Utils.safeSetText(getContext().getString(R.string.qrone_text)));
                    qroneMessageTextView.setVisibility(View.VISIBLE);
                }
                // Applied last, so a scan error replaces the completion or instruction text and is
                // made visible in every QrOne state.
                if(scanError!=null) {
                    TextView qroneMessageTextView=view.findViewById(R.id.qroneMessage);
                    qroneMessageTextView.setVisibility(View.VISIBLE);
                    qroneMessageTextView.setText(Utils.safeSetText(scanError));
                }
                break;
            }
            case CALENDAR:
            {
                boolean oldversion=false;
                // The payload counts as the old format only when all five calendar fields are
                // null, or all five are empty strings. A mix of null and empty fields does not
                // count.
                if(scanPayload.calSummary==null && scanPayload.calDescription==null && scanPayload.calLocation==null
                        && scanPayload.calDTEnd==null && scanPayload.calDTStart==null) {
                    oldversion=true;
                } else {
                    if("".equals(scanPayload.calSummary) && "".equals(scanPayload.calDescription) && "".equals(scanPayload.calLocation)
                            && "".equals(scanPayload.calDTEnd) && "".equals(scanPayload.calDTStart)) {
                        oldversion=true;
                    }
                }
                LinearLayout CalendarBar=view.findViewById(R.id.CalendarBar);
                CalendarBar.setVisibility(View.VISIBLE);
                TextView calendarTextTextView = view.findViewById(R.id.calendarText);
                calendarTextTextView.setText(Utils.safeSetText(scanPayload.calSummary));
                TextView calendarDescriptionTextView = view.findViewById(R.id.calendarDescription);
                calendarDescriptionTextView.setText(Utils.safeSetText(scanPayload.calDescription));
                TextView calendarLocationTextView = view.findViewById(R.id.calendarLocation);
                TableRow tableRowCalendarLocation = view.findViewById(R.id.tableRowCalendarLocation);
                // Only a null location hides its row; an empty string leaves the row visible with
                // empty text.
                if(scanPayload.calLocation==null) {
                    tableRowCalendarLocation.setVisibility(View.GONE);
                } else {
                    calendarLocationTextView.setText(Utils.safeSetText(scanPayload.calLocation));
                }
                TextView calendarStartTextView = view.findViewById(R.id.calendarStart);
                // Start and end go through Utils.formatData before display.
                calendarStartTextView.setText(Utils.safeSetText(Utils.formatData(scanPayload.calDTStart)));
                TextView calendarEndTextView = view.findViewById(R.id.calendarEnd);
                calendarEndTextView.setText(Utils.safeSetText(Utils.formatData(scanPayload.calDTEnd)));
                btnContinue.setText(getContext().getString(R.string.calendar_label_continue));
                if(fromHistory) {
                    btnCancel.setVisibility(View.GONE);
                }
                if (oldversion==true) {
                    // An old-format entry has no event data to add, so Continue is hidden and the
                    // section shows blank values.
                    btnContinue.setVisibility(View.GONE);
                }
                LinearLayout buttonsBarLayout=view.findViewById(R.id.buttonsBar);
                buttonsBarLayout.setVisibility(View.VISIBLE);
                break;
            }
        }

        // The listeners below are installed for every type, so each button id they look up must
        // exist in scan_result_dialog; a missing id makes findViewById return null and the
        // setOnClickListener call throw.
        btnCancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if(scanFragment!=null) {
                    /* keep scanning, leaving the camera preview in place */
                    scanFragment.startCamera();
                }
                dismiss();
            }

        });

        // Order: save first when saveHistory is set, then switch the activity to the history tab,
        // launch the type-specific action, and close this dialog.
        btnContinue.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if(saveHistory) {
                    Utils.saveHistoryItem(getContext(),scanPayload);
                }
                mainActivity.selectTab(MainActivity.TabKeys.HISTORY);
                Utils.launchScanPayloadAction(getContext(),scanPayload);
                dismiss();
            }
        });

        // Unlike the other QrOne buttons, this one does not reset the sequence, so the next
        // scanned part is added to the same payload.
        Button btnQrOneContinue = view.findViewById(R.id.btnQrOneContinue);
        btnQrOneContinue.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if (scanFragment != null) {
                    scanFragment.startCamera();
                }
                dismiss();
            }
        });

        // From this point onKeyDown can send Back through this button's confirmation flow.
        btnQrOneCancel=view.findViewById(R.id.btnQrOneCancel);
        btnQrOneCancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The confirmation is not cancelable, so the user has to pick one of its two
                // buttons to close it.
                builder.setMessage(getContext().getString(R.string.scan_msg_cancel_qrone_confirm))
                        .setCancelable(false)
                        .setPositiveButton(getContext().getString(R.string.scan_msg_cancel_qrone_confirm_positive_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Confirming restarts the camera and calls StopFragment when a
                                // fragment is set, then clears the partial sequence with
                                // resetQrOne and closes this dialog.
                                if(scanFragment!=null) {
                                    scanFragment.startCamera();
                                    scanFragment.StopFragment();
                                }
                                scanPayload.resetQrOne();
                                dismiss();
                            }
                        })

                        .setNegativeButton(getContext().getString(R.string.scan_msg_cancel_qrone_confirm_negative_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Declining closes only the confirmation; this dialog and the
                                // partial sequence stay as they were.
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        Button btnQrOneSaveHistory = view.findViewById(R.id.btnQrOneSaveHistory);
        btnQrOneSaveHistory.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // The payload is saved only when its rows parse; otherwise an invalid-format alert
                // is shown. In both cases the sequence is reset and this dialog closes, while the
                // alert, built on the activity context, stays on screen.
                if(Utils.getContentFromQrOneScanPayload(scanPayload)!=null) {
                    Utils.saveHistoryItem(getContext(), scanPayload);
                    mainActivity.selectTab(MainActivity.TabKeys.HISTORY);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.qrone_format_invalid))
                            .setCancelable(false)
                            .setPositiveButton(context.getString(R.string.confirm_message), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
                scanPayload.resetQrOne();
                dismiss();
            }
        });

        Button btnQrOneSaveSend = view.findViewById(R.id.btnQrOneSaveSend);
        btnQrOneSaveSend.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if(Utils.getContentFromQrOneScanPayload(scanPayload)!=null) {
                    // Same as Save History, and it also launches the payload's action after
                    // switching to the history tab.
                    Utils.saveHistoryItem(getContext(), scanPayload);
                    mainActivity.selectTab(MainActivity.TabKeys.HISTORY);
                    Utils.launchScanPayloadAction(getContext(), scanPayload);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.qrone_format_invalid))
                            .setCancelable(false)
                            .setPositiveButton(context.getString(R.string.confirm_message), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
                scanPayload.resetQrOne();
                dismiss();
            }
        });

        Button btnQrOneSend = view.findViewById(R.id.btnQrOneSend);
        btnQrOneSend.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Used from history, where the item already exists, so it launches the action
                // without saving again. Reset and dismiss follow in both outcomes.
                if(Utils.getContentFromQrOneScanPayload(scanPayload)!=null) {
                    mainActivity.selectTab(MainActivity.TabKeys.HISTORY);
                    Utils.launchScanPayloadAction(getContext(), scanPayload);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.qrone_format_invalid))
                            .setCancelable(false)
                            .setPositiveButton(context.getString(R.string.confirm_message), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
                scanPayload.resetQrOne();
                dismiss();
            }
        });

        return view;
    }

    /**
     * Builds an AlertDialog from qrone_details, pinned to the top-left corner, and fills its list
     * with the QrOne rows. The rows come from the scanPayload argument, not from the field.
     */
    private void showPopUp(ScanPayload scanPayload) {
        AlertDialog.Builder builder= new AlertDialog.Builder (context);
        builder.setTitle("");
        View PopupLayout = getLayoutInflater().inflate(R.layout.qrone_details, null);
        builder.setView(PopupLayout);
        AlertDialog dialog=builder.create();
        // Requested before show, because window features have to be set before the dialog installs
        // its content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        // With TOP|LEFT gravity, the x and y offsets of 0 place the popup in the top-left corner
        // of the screen.
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        wmlp.x = 0;
        wmlp.y = 0;
        // The dialog is shown before its list gets an adapter; the list fills in once the adapter
        // is set below.
        dialog.show();
        ListView qroneDetail=PopupLayout.findViewById(R.id.list);
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        List<String[]> rows = Utils.getContentFromQrOneScanPayload(scanPayload);
        if(rows!=null) {
            for(String[] a:rows) {
                HashMap<String, String> map = new HashMap<String, String>();
                // One map per row. A one-element row fills only "key", so SimpleAdapter leaves the
                // value view empty; a row of any other length gives an empty map and a blank list
                // line.
                if(a.length==1) {
                    map.put("key", a[0]);
                }
                if(a.length==2) {
                    map.put("key", a[0]);
                    map.put("value", a[1]);
                }
                mylist.add(map);
            }
        } else {
            // If the rows cannot be parsed, the list shows a single line with the invalid-format
            // message.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("key",context.getString(R.string.qrone_format_invalid));
            mylist.add(map);
        }
        // Maps "key" and "value" to the R.id.key and R.id.value views of each qrone_detail_row.
        SimpleAdapter sd = new SimpleAdapter(context, mylist, R.layout.qrone_detail_row,
                new String[] {"key", "value"}, new int[] {R.id.key,R.id.value});
        qroneDetail.setAdapter(sd);
    }

    /**
     * Required before show(); buildView reads the payload immediately and throws on null, and that
     * exception is only logged by onCreate.
     */
    public void setScanPayload(ScanPayload scanPayload) {
        this.scanPayload=scanPayload;
    }

    /**
     * Optional; with no fragment set, the buttons only dismiss without restarting the camera.
     */
    public void setScanFragment(ScanFragment scanFragment) {
        this.scanFragment=scanFragment;
    }

    /**
     * Read only when Continue is clicked, so it may change any time before the click.
     */
    public void setSaveHistory(boolean saveHistory) {
        this.saveHistory=saveHistory;
    }

    /**
     * Must be set before show(); it is read while building the view and again by the address
     * listeners, and onKeyDown reads it on each key press.
     */
    public void setFromHistory(boolean fromHistory) {
        this.fromHistory=fromHistory;
    }

    /**
     * Read only while the QrOne section is built, so setting it after show() has no visible
     * effect.
     */
    public void setScanError(String scanError) {
        this.scanError=scanError;
    }

}
