/*
 * Static helpers that show AlertDialogs for general errors and microphone problems. Most post
 * their work to the main looper so they can be called from any thread; showAlertWithWebviewBack
 * builds its dialog right away and so needs the main thread. Several of them steer a
 * FullscreenActivity's webview back or home, and the microphone dialogs can open showBuyMicQRCode,
 * which shows the dialog_buy_mic layout. The far-field notice keeps a flag in the MyETPrefs
 * preferences so it is shown just once.
 */
package com.briterex.myet8;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class ErrorAlertDialog {

    /**
     * A null context shows nothing; otherwise the message is shown with an ok button that simply
     * closes it.
     */
    public static void showAlert(final Context ctx, final String content) {

        if (ctx != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (ctx != null) {
                        new AlertDialog.Builder(ctx)
                                .setMessage(content)
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface innerDialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Reads and sets the Did_show_Far_Field_Mic_Dialog flag on the main thread before showing, so
     * a second call sees 1 and returns. The neutral button opens the microphone QR dialog.
     */
    public static void showAlertFirstLaunchInternalFarFieldMic(final Context ctx) {
        if (ctx != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (ctx != null) {

                        SharedPreferences settings = ctx.getSharedPreferences("MyETPrefs", Context.MODE_PRIVATE);
                        int cnt = settings.getInt("Did_show_Far_Field_Mic_Dialog", 0);
                        // show this dialog only once
                        if (cnt > 0) return;

                        // commit writes synchronously, so the flag is stored before the dialog
                        // appears.
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("Did_show_Far_Field_Mic_Dialog", 1);
                        editor.commit();

                        new AlertDialog.Builder(ctx)
                                .setMessage(ctx.getString(R.string.alert_tv_mic_farfield_detected))
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface innerDialog, int which) {
                                    }
                                }).setNeutralButton(ctx.getResources().getString(R.string.label_usb_mic), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface innerDialog, int which) {
                                        showBuyMicQRCode(ctx);
                                    }
                                }).show();
                    }
                }
            });
        }
    }

    /**
     * Not posted to the main looper, so callers must already be on the main thread, as
     * ETSpeechRecognizer's main-looper runnable is. The webview goes back as soon as the dialog is
     * shown, not when ok is pressed.
     */
    public static void showAlertWithWebviewBack(Context context, String content) {
        final Context ctx = context;
        if (ctx == null) return;
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setMessage(content)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface innerDialog, int which) {

                    }
                })
                .show();
        // Gives the ok button initial focus for key-based navigation.
        Button btnOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnOK.requestFocus();

        // Any Activity passed here is cast to FullscreenActivity, so it must be one.
        if (context instanceof Activity) {
            Log.i("ErrorAlertDialog", "context is Activity");
            ((FullscreenActivity) (context)).WebviewGoBack();
        } else {
            Log.i("ErrorAlertDialog", "context is not Activity");
        }
        return;
    }

    /**
     * Skipped when the device model contains sdk_google. Both buttons send the webview back, and
     * the USB-mic button then also opens the QR dialog. Any Activity context must be a
     * FullscreenActivity because of the casts.
     */
    public static void showAlertNoMic(final Context context) {

        if (android.os.Build.MODEL.contains("sdk_google"))
            return;// not show when emulator

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if (context != null) {
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setMessage(context.getResources().getString(R.string.alert_mic_issue))
                            .setNeutralButton(context.getResources().getString(R.string.btn_back), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface innerDialog, int which) {

                                    if (context instanceof Activity) {
                                        ((FullscreenActivity) (context)).WebviewGoBack();
                                    } else {
                                        Log.i("ErrorAlertDialog", "context is not Activity");
                                    }

                                }
                            })
                            .setPositiveButton(context.getResources().getString(R.string.label_usb_mic), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface innerDialog, int which) {
                                    if (context instanceof Activity) {
                                        ((FullscreenActivity) (context)).WebviewGoBack();
                                    } else {
                                        Log.i("ErrorAlertDialog", "context is not Activity");
                                    }
                                    showBuyMicQRCode(context);
                                }
                            })
                            .show();

                    // Gives the USB-mic button, the positive one, initial focus.
                    Button btnOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btnOK.requestFocus();
                }
            }
        });


    }


    /**
     * Has no null check, so the context must be non-null when the posted runnable runs. The layout
     * is inflated with no parent and set as the dialog's view.
     */
    public static void showBuyMicQRCode(final Context context) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(context)
                        .setMessage(context.getResources().getString(R.string.label_usb_mic))
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                View mView = LayoutInflater.from(context).inflate(R.layout.dialog_buy_mic, null);
                mBuilder.setView(mView);
                AlertDialog dialog = mBuilder.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
            }
        });
    }


    /**
     * The webview goes home only when ok is pressed; closing the dialog any other way leaves the
     * page as it is.
     */
    public static void showAlertThenGoHome(final Context ctx, final String content) {

        if (ctx != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (ctx != null) {
                        new AlertDialog.Builder(ctx)
                                .setMessage(content)
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface innerDialog, int which) {
                                        if (ctx instanceof Activity) {
                                            ((FullscreenActivity) (ctx)).WebviewGoHome();
                                        } else {
                                            Log.i("ErrorAlertDialog", "context is not Activity");
                                        }

                                    }
                                })
                                .show();
                    }
                }
            });
        }
    }


    /**
     * Shown only below API level S, with its single neutral button focused.
     */
    public static void showAlertAndroid11NoBTMic(final Context ctx) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (ctx != null) {
                        AlertDialog alertDialog = new AlertDialog.Builder(ctx)
                                .setMessage(ctx.getResources().getString(R.string.alert_android11_no_bt_mic))
                                .setNeutralButton(ctx.getResources().getString(R.string.btn_positive), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface innerDialog, int which) {

                                    }
                                })
                                .show();

                        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).requestFocus();
                    }
                }
            });
        }
    }
}
