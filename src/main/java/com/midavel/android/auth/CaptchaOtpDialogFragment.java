/*
 * Asks for a captcha word and/or a one-time password, showing each part according to boolean
 * arguments, and starts a captcha image download when a captcha URL is given. When Submit is
 * pressed it writes the trimmed entries back into the same arguments bundle and passes that bundle
 * to the hosting activity, which must implement CaptchaOtpDialogCallback. The captcha image view
 * is held in a static field so that the static setCaptcha can fill it once the download delivers a
 * bitmap. That works only after onCreateDialog has set the field.
 */
package com.midavel.android.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;

public class CaptchaOtpDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * The layout is inflated with this shared activity, while the dialog builder uses
     * getActivity().
     */
    static final AppActivity activity = AppActivity.instance;
    CaptchaOtpDialogCallback callback;
    LinearLayout captchaForm;
    static ImageView captchaImage;
    EditText captchaField;
    EditText otpField;

    public interface CaptchaOtpDialogCallback {
        public void onDialogPositiveClick(Bundle args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity is checked on attach, so a host without the callback fails
            // straight away with a message that names it, not later on Submit.
            callback = (CaptchaOtpDialogCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CaptchaOtpDialogCallback");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = activity.getLayoutInflater().inflate(R.layout.captcha_otp_dialog, null);
        captchaForm = (LinearLayout) view.findViewById(R.id.captchaForm);
        captchaImage = (ImageView) view.findViewById(R.id.captchaImage);
        captchaField = (EditText) view.findViewById(R.id.captchaKey);
        otpField = (EditText) view.findViewById(R.id.otpKey);
        Button submitBtn = (Button) view.findViewById(R.id.btnSubmit);
        Button cancelBtn = (Button) view.findViewById(R.id.btnCancel);

        // Handling captcha field visibility
        if (getArguments().getBoolean("bundleEnabledCaptcha")) {
            captchaForm.setVisibility(View.VISIBLE);
        } else {
            captchaForm.setVisibility(View.GONE);
        }

        // Handling otp field visibility
        if (getArguments().getBoolean("bundleEnabledOtp")) {
            otpField.setVisibility(View.VISIBLE);
        } else {
            otpField.setVisibility(View.GONE);
        }

        // Download captcha
        if (!getArguments().getString("bundleCaptchaUrl", "").isEmpty()) {
            // getString with a default of an empty string skips the download when the key is
            // absent. The image arrives later through setCaptcha.
            new Authorization.CaptchaDownloader().execute(getArguments().getString("bundleCaptchaUrl"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        submitBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opens the soft keyboard together with the dialog so the user can type a code at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnSubmit) {
            // Pass the entered keys back to the callback
            Bundle bundle = getArguments();
            // Hidden fields are still read, so an unused key is sent as an empty string. The
            // caller's server, login and password keys stay in the bundle alongside these.
            bundle.putString("bundleCaptchaKey", captchaField.getText().toString().trim());
            bundle.putString("bundleOtpKey", otpField.getText().toString().trim());
            callback.onDialogPositiveClick(bundle);
            // Clearing happens before dismiss so the static image and the fields hold no old
            // captcha or code.
            resetFields();
            dismiss();
        } else if (id == R.id.btnCancel) {
            resetFields();
            getDialog().cancel();
        }
    }

    public static void setCaptcha(Bitmap captchaBitmap) {
        // A null bitmap, such as one from a failed download, leaves the current image unchanged.
        if (captchaBitmap != null) {
            captchaImage.setImageBitmap(captchaBitmap);
        }
    }

    private void resetFields() {
        captchaForm.setVisibility(View.GONE);
        captchaImage.setImageDrawable(null);
        otpField.setVisibility(View.GONE);
        captchaField.setText(null);
        otpField.setText(null);
    }
}
