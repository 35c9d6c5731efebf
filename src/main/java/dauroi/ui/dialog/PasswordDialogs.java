/*
 * Builds the app's dialogs: plain messages, OK/cancel confirmations, a one-line text input, the
 * settings switches and a progress box. Results reach the caller through the listener interfaces,
 * which are called from button or checkbox clicks. The create methods return unshown dialogs
 * except createSettingsDialog, which shows its own, as do showMessage and showPasswordDialog.
 * showPasswordDialog reuses createInputDialog and then masks its inputText field.
 */
package dauroi.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import pelveno.rarextractor.R;
import pelveno.rarextractor.model.ExtractProgressView;

public class PasswordDialogs {

	public interface ConfirmListener {
		void onPositive(DialogInterface dialog);

		void onNegative(DialogInterface dialog);
	}

	public interface InputListener {
		void onInput(String text);

		void onCancel();
	}

	public interface SettingsListener {
		void onShowProgressChanged(boolean isShowingProgress);

		void onShowHiddenFilesChanged(boolean needShowHiddenFiles);
	}

	public interface PasswordCallback {
		void onPasswordEntered(String password);
	}

	public static Dialog createMessageDialog(Context context, String title, String message) {
		// The OK button has no listener; AlertDialog still dismisses the dialog when it is
		// pressed.
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
	}

	public static void showMessage(Context context, String message) {
		createMessageDialog(context, context.getString(R.string.app_name), message).show();
	}

	/**
	 * listener must be non-null because either button dereferences it when clicked; a dismissal by
	 * back or by an outside touch calls neither method.
	 */
	public static Dialog createConfirmDialog(Context context, String title, String message, final ConfirmListener listener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onPositive(dialog);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onNegative(dialog);
					}
				}).create();
	}

	public static Dialog createInputDialog(Context context, String title, String text, final InputListener listener) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
		final EditText inputText = (EditText) view.findViewById(R.id.inputText);
		inputText.setText(text);
		// Selecting the prefilled text lets the first keystroke replace it.
		inputText.selectAll();
		return new AlertDialog.Builder(context).setTitle(title).setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads the field at click time, so the listener gets the final edited
						// text, possibly empty.
						listener.onInput(inputText.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				}).create();
	}

	/**
	 * Shows the settings dialog, its switches set from the preferences MainActivity keeps, and returns it.
	 */
	public static Dialog createSettingsDialog(Context context, final SettingsListener listener) {
		SharedPreferences prefs = context.getSharedPreferences("rateAppPref", Context.MODE_PRIVATE);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_settings, null);
		CheckBox showProgressCheck = (CheckBox) view.findViewById(R.id.showRarProgressCheck);
		// A missing key reads as false; the value is set before the listener is attached, so this
		// initial state is not reported as a change.
		showProgressCheck.setChecked(prefs.getBoolean("showUnrarProgress", false));
		showProgressCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The dialog writes no preference itself; persisting the new value is left to the
				// listener.
				listener.onShowProgressChanged(isChecked);
			}
		});
		CheckBox showHiddenCheck = (CheckBox) view.findViewById(R.id.showHiddenFilesCheck);
		showHiddenCheck.setChecked(prefs.getBoolean("showHiddenFiles", false));
		showHiddenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				listener.onShowHiddenFilesChanged(isChecked);
			}
		});
		Dialog dialog = new AlertDialog.Builder(context).setTitle(R.string.settings).setView(view)
				.setPositiveButton(android.R.string.ok, null).create();
		dialog.show();
		return dialog;
	}

	public static Dialog createProgressDialog(ExtractProgressView progressView, boolean cancelOnTouchOutside) {
		Dialog dialog = new Dialog(progressView.getContext());
		dialog.setContentView(progressView.getView());
		// Back always cancels; touching outside cancels only when cancelOnTouchOutside is true.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		return dialog;
	}

	public static void showPasswordDialog(Context context, final PasswordCallback callback) {
		Dialog dialog = createInputDialog(context, context.getString(R.string.password), "", new InputListener() {
			@Override
			public void onInput(String text) {
				callback.onPasswordEntered(text);
			}

			// Cancel is ignored, so callback runs only when OK is pressed.
			@Override
			public void onCancel() {
			}
		});
		// Shown first because AlertDialog installs its content view when shown; before that,
		// findViewById on the next line would not find the field.
		dialog.show();
		((EditText) dialog.findViewById(R.id.inputText)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}
}
