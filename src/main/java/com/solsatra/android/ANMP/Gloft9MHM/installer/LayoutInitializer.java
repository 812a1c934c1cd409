/*
 * Switches the installer activity to a given layout and prepares that screen. It records the
 * previous and current layout on the installer, adds the screen's buttons to the installer's
 * button list, and picks texts by download mode, connection type, storage state or state code. The
 * download screens also load an ad page into a web view. Any failure while building the screen is
 * reported through onError(21). Only after that does a second pass attach the installer's shared
 * click listener to every button in the list. It calls setContentView, so Android requires it to
 * run on the UI thread.
 */
package com.solsatra.android.ANMP.Gloft9MHM.installer;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsatra.android.ANMP.Gloft9MHM.GLUtils.Device;
import com.solsatra.android.ANMP.Gloft9MHM.GLUtils.Encrypter;
import com.solsatra.android.ANMP.Gloft9MHM.R;
import com.solsatra.android.ANMP.Gloft9MHM.installer.utils.Tracker;

import java.util.Locale;

final class LayoutInitializer implements Runnable {
    /**
     * Used only to look up the string resources that are passed a context in run().
     */
    private Context context;
    private GameInstaller installer;
    /**
     * Layout resource to show; it also selects the setup branch in run().
     */
    private int layoutId;

    /**
     * Constructs a layout initializer for the specified layout resource.
     *
     * @param installer the installer that initiates the layout change
     * @param layoutId the ID of the layout to apply
     */
    LayoutInitializer(GameInstaller installer, int layoutId, Context context) {
        this.installer = installer;
        this.layoutId = layoutId;
        this.context = context;
    }

    public final void run() {
        try {
            // The content view is set first so that every findViewById below looks in the new
            // layout. If this throws, previousLayout and currentLayout keep their old values.
            installer.setContentView(layoutId);
            installer.previousLayout = installer.currentLayout;
            installer.currentLayout = layoutId;

            // Layouts without a case here still get the new content view and the listener pass
            // below.
            switch (layoutId) {
            case R.layout.gi_layout_confirm_update:
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_confirm_update_yes));
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_confirm_update_no));
                break;

            case R.layout.gi_layout_confirm_3g:{
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_confirm_3g_yes));
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_confirm_3g_no));
            	// Only mode 2 swaps the question for the carrier-specific string; other modes keep
            	// the layout's own text.
            	if (installer.downloadMode == 2){
            		TextView textView = (TextView)installer.findViewById(R.id.txtDownloadQ);
                    textView.setText(installer.getString(R.string.DOWNLOAD_FILES_THROUGH_CARRIER_QUESTION_3G_ORANGE_IL, context));
            	}
            }
                break;

            case R.layout.gi_layout_sd_space_info:
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_sd_space_ok));
            	// Storage issue 0 is tested before 1, so at most one message is set. With
            	// requiredSpace 500 and availableSpace 200, case 1 shows the shortfall 300, in the
            	// same units as those fields.
            	if(installer.hasStorageIssue(0))
            	{
            		TextView textView = (TextView)installer.findViewById(R.id.txSdSpaceText);
            		textView.setText(installer.formatString(R.string.NO_EXTERNAL_STORAGE_FOUND, null, 
            				""+installer.requiredSpace));
            	}
            	else if (installer.hasStorageIssue(1))
            	{
            		TextView textView = (TextView)installer.findViewById(R.id.txSdSpaceText);
            		textView.setText(installer.formatString(R.string.NO_ENOUGH_SPACE_AVAILABLE, null, ""+(installer.requiredSpace-installer.availableSpace)));
            	}
                break;

            case R.layout.gi_layout_waiting_for_wifi:
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_waiting_for_wifi_cancel));
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_waiting_for_wifi_ok));
            	// Mode 2 swaps in the carrier-specific no-Wi-Fi text; other modes leave the layout
            	// text as it is.
            	if (installer.downloadMode == 2){
            		TextView textView = (TextView)installer.findViewById(R.id.txMessageInfo);
                    textView.setText(installer.getString(R.string.ERROR_NO_WIFI_DETECTED_3G_ORANGE_IL, context));
            	}
            	
                break;

            case R.layout.gi_layout_searching_for_wifi:
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_searching_for_wifi_cancel));
                break;

            case R.layout.gi_layout_download_anytime:
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_download_anytime_ok));
            	// Mode 1 uses the minimal message and mode 2 the carrier-specific one. Any other
            	// mode keeps the layout's default text.
            	if (installer.downloadMode == 1 ){
            		TextView textView = (TextView)installer.findViewById(R.id.txDownloadAnytime);
                    textView.setText(installer.getString(R.string.DOWNLOAD_ANYTIME_MESSAGE_MINIMAL, context));
            	}
            	else if (installer.downloadMode == 2){
            		TextView textView = (TextView)installer.findViewById(R.id.txDownloadAnytime);
                    textView.setText(installer.getString(R.string.DOWNLOAD_ANYTIME_MESSAGE_3G_ORANGE_IL, context));
            	}
                break;

            case R.layout.gi_layout_confirm_waiting_for_wifi:
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_confirm_waiting_for_wifi_retry));
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_confirm_waiting_for_wifi_carrier));
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_confirm_waiting_for_wifi_cancel));
            	// In mode 2 the carrier button gets the carrier-specific label and the message
            	// gets the matching no-Wi-Fi text. Both look up the same view ids that were just
            	// registered.
            	if (installer.downloadMode == 2){
            		Button notOK = (Button)installer.findViewById(R.id.bt_ly_confirm_waiting_for_wifi_carrier);
                    notOK.setText(installer.getString(R.string.USE_3G_ORANGE_IL, context));
               		TextView textView = (TextView)installer.findViewById(R.id.txtDownloadQ);
                    textView.setText(installer.getString(R.string.ERROR_NO_WIFI_DETECTED_3G_ORANGE_IL, context)); 
            	}
                break;
            case R.layout.gi_layout_mkp_device_not_supported:{
            	// The tracker is called before any view lookup, so it still runs even if the
            	// lookups below throw.
            	Tracker.UnsupportedDeviceTracker();
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_mkp_device_not_supported_ok));
            	TextView textView = (TextView)installer.findViewById(R.id.txDeviceNotSupported);
            	textView.setText(this.installer.getString(R.string.MKP_DEVICE_NOT_SUPPORTED_CODE_DOWNLOAD));
            break;
            }
            // One progress step per file to verify. With an empty list the maximum is 0.
            case R.layout.gi_layout_verifying_files:
            	((ProgressBar)installer.findViewById(R.id.donloadProgressBar)).setMax(installer.filesToVerify.size());
                break;

            // Both download layouts share this setup, so each must contain every view id used
            // below.
            case R.layout.gi_layout_download_files:
            case R.layout.gi_layout_download_files_ads:
            	// The progress maximum is set to totalDownloadSize/1024 + 1, and the +1 keeps it
            	// at least 1. For example, 5000 gives 4 + 1 = 5, and 0 gives 1.
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_download_files_cancel));
            	((ProgressBar)installer.findViewById(R.id.donloadProgressBar)).setMax(installer.totalDownloadSize/1024+1);
            	TextView textDownloading = (TextView)installer.findViewById(R.id.txDownloading);
            	textDownloading.setVisibility(View.INVISIBLE);
            	// The size is shown in units of 2^20, rounded up by adding one. For example,
            	// 3,500,000 >> 20 = 3, which shows 4. An exact 2,097,152 gives 2 + 1 = 3.
            	if (installer.downloadMode != 1
            		&& installer.connectionType == 1){
            		TextView textView2 = (TextView)installer.findViewById(R.id.txMessageInfo);
                    textView2.setText(installer.formatString(R.string.DONT_TURN_OFF_YOUR_PHONE_WIFI, null, 
    						""+((GameInstaller.m_iRealRequiredSize>>20) + 1)));
            	}
            	WebView wv = (WebView)installer.findViewById(R.id.wvAd);
            	// The installer's AdWebViewClient handles the ad page's navigation and load
            	// events.
            	wv.setWebViewClient(new AdWebViewClient(installer));
            	String deviceId = Device.getDeviceId();
            	// Language mapping: "ko" becomes "kr", and de, es, fr, it, ja, pt and zh are kept
            	// by the empty branch. Everything else, for example "sv", falls back to "en".
            	String lang = Locale.getDefault().getLanguage().toLowerCase();
            	if (lang.equals("ko"))
            		lang = "kr";
            	else if (lang.equals("de")
            			|| lang.equals("es")
            			|| lang.equals("fr")
            			|| lang.equals("it")
            			|| lang.equals("ja")
            			|| lang.equals("pt")
            			|| lang.equals("zh")){
            	}
            	else {
            		lang = "en";
            	}
            	// The device id is passed through Encrypter.crypt before it goes into the URL. The
            	// appended "&enc=1" goes with this encoded id.
            	String encDeviceId = Encrypter.crypt(deviceId);
            	// String.replace substitutes every occurrence of each placeholder, in the order
            	// game, language, id.
            	wv.loadUrl(GameInstaller.INSTALLER_ADS_URL.replace("#GAME#", "9MHM").replace("#LANG#", lang).replace("#ID#", encDeviceId) + "&enc=1");
            	// Both the web view and the downloading label start out invisible here; nothing in
            	// this class shows them again.
            	wv.setVisibility(View.INVISIBLE);
                break;

            case R.layout.gi_layout_success_downloaded:
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_success_downloaded_ok));
            	// State code 29 takes priority and shows the no-new-version text. Otherwise, if
            	// the installer is waiting to launch, the OK button is hidden and the waiting bar
            	// is shown instead.
            	if(installer.stateCode == 29)
            	{
            		TextView textView = (TextView)installer.findViewById(R.id.txtMessageInfo);
            		textView.setText(installer.getString(R.string.STATE_NO_NEW_VERSION, context));
            	}
            	else if (installer.waitingForLaunch)
            	{
            		((Button)installer.findViewById(R.id.bt_ly_success_downloaded_ok)).setVisibility(View.INVISIBLE);
                    ((ProgressBar)installer.findViewById(R.id.WaitingBar01)).setVisibility(View.VISIBLE);
            	}
                break;

            case R.layout.gi_layout_download_files_question:{
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_download_files_question_yes));
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_download_files_question_no));
            	TextView textView = (TextView)installer.findViewById(R.id.txtDownloadQ);
                // The size uses the same formula as the download screen: m_iRealRequiredSize >>
                // 20, plus one.
                textView.setText(installer.formatString(R.string.DOWNLOAD_FILES_QUESTION, null, 
    					""+((GameInstaller.m_iRealRequiredSize>>20) + 1)));
                break;
            }	
            case R.layout.gi_layout_download_files_error:
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_download_files_error_yes));
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_download_files_error_no));
                break;

            case R.layout.gi_layout_download_files_cancel_question:
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_download_files_cancel_question_yes));
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_download_files_cancel_question_no));
                break;

            case R.layout.gi_layout_download_files_no_wifi_question:{
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_yes));
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_no));
            	// Branch by download mode. Mode 1 relabels the second button as "later" and uses
            	// the minimal text. Modes 0 and 2 relabel both buttons, hide the second one and
            	// show the waiting bar; mode 2 also sets the carrier-specific question. Any other
            	// mode leaves the layout unchanged.
            	if (installer.downloadMode == 1 ){
            		Button notOK = (Button)installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_no);
            		TextView textView = (TextView)installer.findViewById(R.id.txtDownloadNoWifiQ);
                    notOK.setText(installer.getString(R.string.LATER, context));
            		textView.setText(installer.getString(R.string.ERROR_NO_WIFI_DETECTED_MINIMAL, context));
            	}
            	else if (installer.downloadMode == 0){
            		Button notOK = (Button)installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_no);
                    notOK.setText(installer.getString(R.string.USE_3G, context));
                    // The button is relabeled and then hidden right away, so the new label shows
                    // only if other code makes the button visible again.
                    notOK.setVisibility(View.INVISIBLE);
                    ((ProgressBar)installer.findViewById(R.id.WaitingBar01)).setVisibility(View.VISIBLE);
                    Button okButton = (Button)installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_yes);
                    okButton.setText(installer.getString(R.string.USE_WIFI, context));  
            	}
            	else if (installer.downloadMode == 2){
            		Button notOK = (Button)installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_no);
                    notOK.setText(installer.getString(R.string.USE_3G_ORANGE_IL, context));   
               		TextView textView = (TextView)installer.findViewById(R.id.txtDownloadNoWifiQ);
                    textView.setText(installer.getString(R.string.DOWNLOAD_FILES_NO_WIFI_QUESTION_3G_ORANGE_IL, context));  
                    notOK.setVisibility(View.INVISIBLE);
                    ((ProgressBar)installer.findViewById(R.id.WaitingBar01)).setVisibility(View.VISIBLE);
                    Button okButton = (Button)installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_yes);
                    okButton.setText(installer.getString(R.string.USE_WIFI, context));  
            	}
            break;
            }
            case R.layout.gi_layout_retry_update_version:
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_retry_update_yes));
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_retry_update_no));
                break;

            case R.layout.gi_layout_no_data_connection_found:
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_no_data_connection_found_yes));
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_no_data_connection_found_no));
                break;

            case R.layout.gi_layout_license_info:
            	installer.getButtons().add((Button)installer.findViewById(R.id.bt_ly_license_info_ok));
                TextView tv = (TextView)installer.findViewById(R.id.txMessageLicense);
                // licenseMessage is formatted with "{GAME_NAME}" as the token and the app's name
                // as the value.
                tv.setText(installer.formatString(installer.licenseMessage, "{GAME_NAME}",  installer.getString(R.string.app_name)));
                break;
            }
        } catch (Exception e) {
            // Any exception in the setup, such as a bad cast or a view id missing from the layout,
            // ends up here. It is reported as error 21, and the return skips attaching the
            // listeners.
            installer.onError(21);
            return;
        }
        
        // adding onClickListeners to all buttons
    
        try {
            // Listener attachment has its own try, so a failure here is swallowed without calling
            // onError. Buttons after the failing one get no listener.
            for (Button btn: installer.getButtons()){
            	btn.setOnClickListener(this.installer.buttonClickListener);
            }
        } catch (Exception e) {
        	
        }
    }
}
