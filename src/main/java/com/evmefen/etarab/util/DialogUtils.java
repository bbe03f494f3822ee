/*
 * Builds and shows alert dialogs and progress dialogs for the app. The build methods return a
 * dialog that is not yet shown and has one OK button that cancels it. The show methods display
 * their dialog at once, and several of them use the tab host's context from
 * MainApplicationActivity. The latest progress dialog is kept in a static field:
 * showProgressDialog sets it, and hideProgressDialog later dismisses it through a static handler,
 * which also clears the field.
 */
package com.evmefen.etarab.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.evmefen.etarab.R;
import com.evmefen.etarab.activity.MainApplicationActivity;

public class DialogUtils {

	private static ProgressDialog progressDialog;
	/**
	 * The handler is created when the class loads, so it is bound to that thread's looper, and its
	 * messages are handled there whatever thread sends them.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};

	// ///build dialogs
	public static Dialog buildErrorDialog(Context ctx, CharSequence message) {
		// message.toString() throws if message is null.
		return buildDialog(ctx, ctx.getString(R.string.error), message.toString());
	}
	
	public static Dialog buildErrorDialog(Context ctx, Exception exception) {
		// A null exception, or one without a message, falls back to the generic error text.
		return buildErrorDialog(ctx, (exception == null || exception.getMessage() == null) ? ctx.getString(R.string.error) : exception.getMessage());
	}
	
	public static Dialog buildMessageDialog(Context ctx, String message) {
		return buildDialog(ctx, ctx.getString(R.string.message), message);
	}
	
	public static Dialog buildInfoDialog(Context ctx, String message) {
		return buildDialog(ctx, ctx.getString(R.string.info), message);
	}	
	
	/**
	 * The back key can cancel the dialog. The OK button only cancels, so no result reaches the
	 * caller. The dialog is not shown here.
	 */
	public static Dialog buildDialog(Context ctx, String title, String message) {
	   AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	   builder.setTitle(title);
	   builder.setMessage(message)
	          .setCancelable(true)
	          .setNegativeButton("OK", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	          });
	   return builder.create();
	}
	
	/**
	 * Shows a progress dialog when we need to wait and the screen blocks
	 * further work until we get a response
	 *
	 * @param context the context of the current activity
	 */
	public static ProgressDialog showProgressDialog(Context context) {
		// Empty title; the last argument makes the progress indeterminate.
		// Kept in the field, so hideProgressDialog can dismiss it.
		return progressDialog = ProgressDialog.show(context, "", context.getString(R.string.waiting), true);
	}

	/**
	 * It posts a message instead of dismissing directly, so it can be called from a worker thread.
	 * If nothing is showing, the handler finds the field null and does nothing.
	 */
	public static void hideProgressDialog() {
		handler.sendEmptyMessage(0);
	}

	/**
	 * Requires MainApplicationActivity.getInstance() to return an activity whose tab host is set
	 * up. If either is null, this throws.
	 */
	private static Context getTabContext() {
		return MainApplicationActivity.getInstance().getTabHost().getContext();
	}

	/**
	 * Shows an error message
	 *
	 * @param context the context of the current activity
	 * @param msg     the error message to be displayed
	 * @return the dialog
	 */
	public static Dialog showErrorMessage(Context context, CharSequence msg) {

		Dialog dialog;

		// The dialog is built on the tab host's context, not on the context passed in. It has no
		// button, so the user closes it with back.
		AlertDialog.Builder builder = new AlertDialog.Builder(getTabContext());
		builder.setTitle(getTabContext().getText(R.string.error));
		builder.setMessage(msg);

		dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * The dialog is built on ctx, but its title comes from the tab context. okListener handles OK,
	 * and No only dismisses.
	 */
	public static Dialog showConfirmMessage(Context ctx, CharSequence msg, final DialogInterface.OnClickListener okListener) {

		Dialog dialog;

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(getTabContext().getText(R.string.message));
		builder.setPositiveButton(android.R.string.ok, okListener);
		builder.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		builder.setMessage(msg);

		dialog = builder.create();
		dialog.show();
		return dialog;
	}

	public static Dialog showMessage(Context context, CharSequence msg) {
		Dialog dialog;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Warning!");
		builder.setMessage(msg);

		dialog = builder.create();
		dialog.show();
		return dialog;
	}

	public static Dialog showMessage(CharSequence msg) {
		return showMessage(getTabContext(), msg);
	}

	/**
	 * Tapping outside or pressing back cancels the dialog and calls onCancelListener. There is no
	 * button.
	 */
	public static Dialog showDialogPopup(View view, final DialogInterface.OnCancelListener onCancelListener) {
		Dialog dialog;

		AlertDialog.Builder builder = new AlertDialog.Builder(getTabContext());
		builder.setTitle("Preview");
		builder.setView(view);
		builder.setCancelable(true);

		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(onCancelListener);
		dialog.show();
		return dialog;
	}

	/**
	 * All three arguments are resource ids. The dialog is returned unshown, with one Cancel button
	 * that dismisses it.
	 */
	public static AlertDialog makeSimpleAlertDialog(int icon, int title, int message) {
		return new AlertDialog.Builder(getTabContext())
				.setIcon(icon)
				.setTitle(title)
				.setMessage(message)
				.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.create();
	}

}
