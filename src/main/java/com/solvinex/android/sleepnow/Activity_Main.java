/*
 * Runs the home screen: a large clock with AM/PM markers, an optional animated icon, and buttons
 * that start a quick program, list programs or run a saved one. Startup is a resumable chain in
 * doTask driven by boolean flags. Optional update and license checks run on worker threads, and
 * each startup dialog's buttons or done callback call doTask again to move to the next step.
 * Dialogs are built on demand in onCreateDialog and discarded on dismiss through createDialog.
 * onResume registers a time receiver and starts a one-second icon animation, and onPause undoes
 * both.
 */
package com.solvinex.android.sleepnow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.util.Calendar;
import java.util.Random;

/**
 * Supplies the views for a ViewSwitcher through makeView and receives the EULA acceptance
 * callback, which can start the startup chain.
 */
public class Activity_Main
        extends Activity
        implements ViewSwitcher.ViewFactory, Eula.OnEulaAgreedTo {

    /**
     * Time patterns for DateFormat.formatDate, picked once in onCreate. At 14:05, M12 gives "2:05"
     * and M24 gives "14:05"; the AM/PM marker is shown by separate views instead of the pattern.
     */
    private static final String M12 = "h:mm";
    private static final String M24 = "H:mm";
    /**
     * Ids for the menu items added in code by onPrepareOptionsMenu. onOptionsItemSelected switches
     * on them together with the ids from R.menu.main, so they must not clash with those.
     */
    private static final int MENU_UNLOCK = 9998;
    private static final int MENU_DOWNLOAD_SOUNDS = 9999;
    private Handler mHandler;
    /**
     * Current frame of the icon animation, from 0 to 10. It starts at 1, so the first tick shows
     * frame 2.
     */
    private int mImg;
    private Typeface mFontTime;
    /**
     * Reused for every clock update. It is replaced on a time zone change because a Calendar keeps
     * the zone it was created with.
     */
    private Calendar mCalendar;
    private DateFormat mDateFormat;
    private String mFormatTime;
    private TextView mwVersion;
    private TextView mwTime;
    private TextView mwAm;
    private TextView mwPm;
    private ImageView mwBg;
    private ImageView mwIcon;
    /**
     * Background renderer, carried over from the previous instance across configuration changes
     * through getLastNonConfigurationInstance.
     */
    Background mBg;
    /**
     * Set by a long press on the Run button. It makes the unlock menu item appear even when
     * already licensed, but only while the key server is in use.
     */
    private boolean mShowLicenseMenu;
    private AdViewWrp mAdViewWrp;
    /**
     * Latest version code known from the server or from the cached preference; 0 means unknown.
     * checkVersion writes it on the worker thread and the done callback reads it.
     */
    private int mOnlineVersion;
    private LicenseChecker mMyChecker;
    private LicenseCheckerCallback mMyCallback;

    /**
     * Pending startup dialogs. doTask sets them all at UI start and clears each one as it is
     * shown, so each appears at most once per chain.
     */
    private boolean mDialogTrial;
    private boolean mDialogSolvinexShop;
    private boolean mDialogWelcome;
    private boolean mDialogExpirationWarning;
    private boolean mDialogRestoreBackup;
    private boolean mDialogInvalidMedia;
    /**
     * Result of the backup copy, written on the worker thread and read in restoreDatabase's done
     * callback.
     */
    private boolean mDatabaseRestored;

    /**
     * Cursor behind the program chooser dialog; selectProgram hands it to the activity with
     * startManagingCursor.
     */
    private DbAdapter.ProgramCursor mPrograms;
    /**
     * Background type read in onCreate, when the theme was chosen. onResume compares against it to
     * detect a switch into or out of the wallpaper theme.
     */
    private String mBgType;

    /**
     * Steps of the startup chain. onCreate sets mTaskInit, and the first doTask call turns it into
     * the update, license and UI steps. Each step clears its flag before running, so the next
     * doTask call continues with the following step.
     */
    private boolean mTaskInit;
    private boolean mTaskUpdate;
    private boolean mTaskLicense;
    private boolean mTaskStartUI;
    /**
     * Result of setPermissions, handed from the worker thread to the done callback. Null is read
     * as "no message to show".
     */
    private Integer mThreadResult;

    private String mKey;
    /**
     * Text field of the key prompt. It is assigned each time that dialog is built and read by the
     * dialog's OK handler.
     */
    private EditText mwEditKey;

    /**
     * Runs the next pending startup step and returns. onCreate or onEulaAgreedTo calls it first;
     * after that it is called again from each background check's done callback and from each
     * dialog's buttons. Together these calls walk a fixed order: update check, license check, UI
     * start, then at most one dialog per call. The dialogs come in this order: expiration warning,
     * trial, install or update info, invalid media, promotional dialog, backup restore. A step
     * that starts a thread or shows a dialog returns early so its callback can resume the chain.
     */
    private void doTask() {
        if (mTaskInit) {
            if (Log._INFO) Log.i(getClass(), "doTask init");
            mTaskStartUI = true;
            if (App.USE_PAYPAL_UPDATE_SERVER) mTaskUpdate = true;
            if (App.USE_PAYPAL_KEY_SERVER) mTaskLicense = true;

            // If the activity is already finishing, it stops here; mTaskInit stays set and the
            // step flags stay raised.
            if(isFinishing()) return;

            mTaskInit = false;
        }

        if (mTaskUpdate && App.USE_PAYPAL_UPDATE_SERVER) {
            if (Log._INFO) Log.i(getClass(), "doTask update");
            // The flag is cleared before the check, so the call coming back from the done callback
            // skips this step. When the check starts a thread it returns true and the chain
            // resumes from its callback; otherwise control falls straight through to the license
            // step.
            mTaskUpdate = false;
            if (checkForUpdateInBackground()) return;
        }

        if (mTaskLicense && App.USE_PAYPAL_KEY_SERVER) {
            if (Log._INFO) Log.i(getClass(), "doTask license");
            // Same pattern as the update step: cleared first, and resumed from the check's
            // callback only when a thread was started.
            mTaskLicense = false;
            if (checkLicenseInBackground()) return;
        }

        if (mTaskStartUI) {
            if (Log._INFO) Log.i(getClass(), "doTask startUI");
            mTaskStartUI = false;

            // Decides which startup dialogs are pending. The promotional dialog has a one-in-five
            // chance, because nextInt(5) returns 0 to 4 and only 0 qualifies. It is never chosen
            // when mIsNewInstall or mIsUpdate is set.
            mDialogTrial = !App.mEncryption.isLicensed();
            mDialogSolvinexShop = App.SHOW_SOLVINEX_ADS && !App.mIsNewInstall && !App.mIsUpdate &&
                    (new Random()).nextInt(5) == 0;
            mDialogWelcome = true;
            // Warns only when getDeath() returns 1 to 30: 12 warns, while 0 or 31 does not.
            mDialogExpirationWarning = App.mEncryption.getDeath() > 0 &&
                    App.mEncryption.getDeath() <= 30;
            mDialogRestoreBackup = App.mIsNewInstall;
            mDialogInvalidMedia = Preferences.getInvalidMedia(Activity_Main.this);
            App.resetWelcomeInfo();

            // When getDeath() is 0 or below and licensing does not block (no key server, or
            // licensed), this opens the help screen with the death flag set and finishes this
            // activity.
            if ((!App.USE_PAYPAL_KEY_SERVER || App.mEncryption.isLicensed()) &&
                    App.mEncryption.getDeath() <= 0) {
                launchHelp(true);
                finish();
            }
        }

        // Only one dialog is shown per call. Its buttons call doTask again, which then finds this
        // flag cleared and moves on to the next check.
        if (mDialogExpirationWarning) {
            if (Log._INFO) Log.i(getClass(), "expiration warning");
            mDialogExpirationWarning = false;
            showDialog(DIALOG_EXPIRATION_WARNING);
        } else if (mDialogTrial) {
            if (Log._INFO) Log.i(getClass(), "trial");
            mDialogTrial = false;
            showDialog(DIALOG_TRIAL);
        } else {
            if (mDialogWelcome) {
                if (Log._INFO) Log.i(getClass(), "welcome");
                mDialogWelcome = false;
                // The welcome step shows the install info, or else the update info, whichever
                // willBeShown allows. If willBeShown allows neither, the same call goes on to the
                // invalid media check.
                if(Dialog_Info.willBeShown(this, Dialog_Info.Info.install)){
                    showDialog(DIALOG_INSTALL);
                    return;
                } else if(Dialog_Info.willBeShown(this, Dialog_Info.Info.update)){
                    showDialog(DIALOG_UPDATE);
                    return;
                }
            }

            if (mDialogInvalidMedia) {
                if (Log._INFO) Log.i(getClass(), "invalid media");
                mDialogInvalidMedia = false;
                showDialog(DIALOG_INVALID_MEDIA);
            } else {
                if (mDialogSolvinexShop) {
                    if (Log._INFO) Log.i(getClass(), "solvinex");
                    mDialogSolvinexShop = false;
                    // If willBeShown rejects the promotional dialog, the same call continues to
                    // the restore check.
                    if(Dialog_Info.willBeShown(this, Dialog_Info.Info.solvinex)){
                        showDialog(DIALOG_SOLVINEX);
                        return;
                    }
                }

                // The flag is cleared only when a media card is mounted, so without a card the
                // offer is kept for a later pass. The dialog appears only when ensureAppDataDir
                // returns non-null and backup.db exists and is not empty.
                if (mDialogRestoreBackup && FileData.isMediaCardMounted()) {
                    if (Log._INFO) Log.i(getClass(), "restore backup");
                    mDialogRestoreBackup = false;
                    File backup = FileData.appFile("backup.db");
                    if (FileData.ensureAppDataDir() != null && backup.exists() && backup.length() > 0) {
                        showDialog(DIALOG_RESTORE);
                    }
                }
            }
        }
    }

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog. DIALOG_CANT_RUN comes
     * from the run buttons, not from doTask.
     */
    private final int DIALOG_CANT_RUN = -1;
    private final int DIALOG_EXPIRATION_WARNING = 0;
    private final int DIALOG_TRIAL = 1;
    private final int DIALOG_INSTALL = 2;
    private final int DIALOG_UPDATE = 3;
    private final int DIALOG_SOLVINEX = 4;
    private final int DIALOG_INVALID_MEDIA = 5;
    private final int DIALOG_RESTORE = 6;
    private final int DIALOG_RESTORE_SUCCESS = 7;
    private final int DIALOG_RESTORE_FAILURE = 8;
    private final int DIALOG_SELECT_PROGRAM = 9;

    /**
     * Ids for the key prompt and the wrong key notice; both are reached from the license flow and
     * the unlock menu.
     */
    private final int DIALOG_PROMPT_KEY = 10;
    private final int DIALOG_KEY_WRONG = 11;


    /**
     * Copies backup.db over the SleepNow database on a worker thread behind a progress dialog,
     * then reloads preferences on that same thread. The flag is reset first, so an abort or a
     * failed copy is reported as failure. On success the done callback refreshes the clock view
     * before showing the success dialog. Both result dialogs resume doTask from their OK button.
     */
    private void restoreDatabase() {
        mDatabaseRestored = false;

        new ThreadHandler(new Runnable() {
            public void run() {
                mDatabaseRestored = FileData.copyFile(FileData.appFile("backup.db"),
                        getDatabasePath("SleepNow"), true);
                Preferences.loadPreferences(Activity_Main.this);
            }
        })
                .setOnDone(new Runnable() {
                    public void run() {
                        if (mDatabaseRestored) {
                            updateView();
                            showDialog(DIALOG_RESTORE_SUCCESS);
                        } else {
                            showDialog(DIALOG_RESTORE_FAILURE);
                        }
                    }
                })
                .setOnAbort(new Runnable() {
                    public void run() {
                        showDialog(DIALOG_RESTORE_FAILURE);
                    }
                })
                .showProgressDialog(this, getString(R.string.text_wait), false)
                .start();
    }

    /**
     * Creates the switcher's image view: transparent background, filling its parent, with images
     * scaled to fit and centred.
     */
    public android.view.View makeView() {
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(0);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        return imageView;
    }

    /**
     * Runs doTask once the EULA is accepted; onCreate calls doTask itself only when Eula.show
     * returns true.
     */
    public void onEulaAgreedTo() {
        if (Log._DEBUG) Log.i(getClass(), "onEulaAgreedTo");
        doTask();
    }

    /**
     * Turns on the indeterminate progress indicator in the window's title area.
     */
    private void my() {
        setProgressBarIndeterminateVisibility(true);
    }

    /**
     * Builds each dialog by id. Every result goes through createDialog, so it is removed when
     * dismissed and rebuilt on the next showDialog, which keeps texts such as the getDeath() count
     * current. Startup dialogs attach nextTask to their buttons or to their done and cancel hooks,
     * so the chain in doTask continues.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final int nDialog = id;

        final Runnable nextTask = new Runnable() {
            public void run() {
                doTask();
            }
        };

        // Opens the purchase page for the current distribution. The first three cases open a link,
        // the second taking its link from a string resource; any other distribution opens the help
        // screen.
        final Runnable purchaseNow = new Runnable() {
            public void run() {
                switch (App.DISTRO) {
                    case GOOGLE:
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://market.android.com/search?q=pub:examplepublisher")));
                        break;
                    case PAYPAL:
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.paypal))));
                        break;
                    case AMAZON:
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.amazon.com/gp/mas/dl/android?s=examplepublisher")));
                        break;
                    default:
                        startActivity(new Intent(Activity_Main.this,
                                Activity_DialogHelp.class));
                        break;
                }
            }
        };

        // For the first distribution this opens the store search. For the second it downloads and
        // installs the new version in the background. Other distributions do nothing.
        final Runnable updateNow = new Runnable() {
            public void run() {
                switch (App.DISTRO) {
                    case GOOGLE:
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://market.android.com/search?q=pub:examplepublisher")));
                        break;
                    case PAYPAL:
                        Util.downloadAndInstallInBackground(Activity_Main.this);
                        break;
                }
            }
        };

        switch (id) {
            // Shown from the run buttons when Util.canRunToday is false; it has no nextTask, so it
            // does not continue the startup chain.
            case DIALOG_CANT_RUN:
                return createDialog(new Dialog_Info(Activity_Main.this, R.style.dialogError)
                        .setMsg(R.string.info_title_trial, R.string.info_msg_not_today)
                        .setButtons(R.string.button_purchase, R.string.button_not_now,
                        purchaseNow, null), nDialog, null);

            case DIALOG_EXPIRATION_WARNING:
                // The first two distributions get Update and Not now buttons plus a cancel hook;
                // other distributions get a single done action. In both forms, nextTask is
                // attached so that leaving the warning through those hooks continues the chain.
                if (App.DISTRO == App.Distribution.GOOGLE || App.DISTRO == App.Distribution.PAYPAL) {
                    return createDialog(new Dialog_Info(Activity_Main.this, R.style.dialogError)
                            .setMsg(
                            String.format(getString(R.string.info_title_deathwarning),
                                    App.mEncryption.getDeath()),
                            String.format(getString(R.string.info_msg_deathwarning),
                                    App.mEncryption.getDeath(), Util.getUpdateInfo(this)))
                            .setOnCancel(nextTask)
                            .setButtons(
                            R.string.button_update, R.string.button_not_now,
                            updateNow, nextTask), nDialog, null);
                } else {
                    return createDialog(new Dialog_Info(Activity_Main.this, R.style.dialogError)
                            .setMsg(
                            String.format(getString(R.string.info_title_deathwarning),
                                    App.mEncryption.getDeath()),
                            String.format(getString(R.string.info_msg_deathwarning),
                                    App.mEncryption.getDeath(), Util.getUpdateInfo(this)))
                            .setOnDone(nextTask), nDialog, null);
                }
            case DIALOG_TRIAL:
                if (!App.mEncryption.isLicensed()) {
                    // The inline unlock button opens the key prompt, while Not now and cancel
                    // continue the chain.
                    return createDialog(new Dialog_Info(Activity_Main.this, R.style.dialogError)
                            .setMsg(
                            R.string.info_title_unlicensed,
                            getString(R.string.info_msg_unlicensed) +
                                    getString(R.string.info_msg_limitations))
                            .setMsgBtn(0, R.string.menu_unlock, new android.view.View.OnClickListener() {
                        public void onClick(android.view.View v) {
                            showDialog(DIALOG_PROMPT_KEY);
                        }
                    })
                            .setOnCancel(nextTask)
                            .setButtons(
                            R.string.button_purchase, R.string.button_not_now,
                            purchaseNow, nextTask), nDialog, null);
                }
                // licensed: falls through to the install dialog
            case DIALOG_INSTALL:
                // Tagged with the install section, so createDialog returns null once willBeShown
                // rejects it. Done opens the user guide at page 1 and then continues the chain.
                return createDialog(new Dialog_Info(Activity_Main.this, R.style.dialogImportant)
                        .setMsg(getString(R.string.info_title_install),
                        getString(R.string.info_msg_common1) +
                        getString(R.string.info_msg_install_only) +
                        getString(R.string.info_msg_common2))
                        .setSection(Dialog_Info.Info.install)
                        .setOnDone(new Runnable() {
                            public void run() {
                                Intent i = new Intent()
                                        .setClass(Activity_Main.this,
                                                Activity_Userguide.class);
                                i.putExtra("page", 1);
                                startActivity(i);
                                doTask();
                            }
                        }), nDialog, Dialog_Info.Info.install);

            case DIALOG_UPDATE:
                // Tagged with the update section, so it is dropped in the same way as the install
                // info; done continues the chain.
                return createDialog(new Dialog_Info(Activity_Main.this, R.style.dialogImportant)
                        .setMsg(getString(R.string.info_title_update),
                        getString(R.string.info_msg_common1) +
                        getString(R.string.info_msg_update_only) +
                        getString(R.string.info_msg_common2))
                        .setSection(Dialog_Info.Info.update)
                        .setOnDone(nextTask), nDialog,
                        Dialog_Info.Info.update);

            case DIALOG_SOLVINEX:
                // Shows an image inside the message and is subject to willBeShown for its own
                // section; done continues the chain.
                return createDialog(new Dialog_Info(Activity_Main.this, R.style.dialogInfo)
                        .setMsg(R.string.info_title_solvinex, R.string.info_msg_solvinex)
                        .setMsgImg(0, R.drawable.gentlealarm)
                        .setSection(Dialog_Info.Info.solvinex)
                        .setOnDone(nextTask), nDialog,
                        Dialog_Info.Info.solvinex);

            case DIALOG_INVALID_MEDIA:
                // Done opens the program list instead of calling doTask.
                return createDialog(new Dialog_Info(Activity_Main.this, R.style.dialogError)
                        .setMsg(R.string.info_title_invalid_media,
                        R.string.info_msg_invalid_media)
                        .setOnDone(new Runnable() {
                            public void run() {
                                startActivity(new Intent(
                                        Activity_Main.this,
                                        Activity_ListPrograms.class));
                            }
                        }), nDialog, null);
            case DIALOG_RESTORE:
                // The message includes the backup file's modification time, formatted by
                // Util.getLogTimeStr. Yes starts restoreDatabase, whose result dialogs resume the
                // chain; No resumes it directly.
                File backup = FileData.appFile("backup.db");
                return createDialog(new AlertDialog.Builder(this)
                        .setTitle(R.string.pref_db_restore_title)
                        .setCancelable(true)
                        .setMessage(
                        String.format(getString(R.string.msg_restore),
                                Util.getLogTimeStr(backup.lastModified())))
                        .setPositiveButton(R.string.button_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int i) {
                                restoreDatabase();
                            }
                        })
                        .setNegativeButton(R.string.button_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int i) {
                                doTask();
                            }
                        }).create(), nDialog, null);

            case DIALOG_RESTORE_SUCCESS:
                return createDialog(new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setMessage(R.string.msg_restore_success)
                        .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int i) {
                                doTask();
                            }
                        }).create(), nDialog, null);

            case DIALOG_RESTORE_FAILURE:
                return createDialog(new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setMessage(R.string.msg_restore_failure)
                        .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int i) {
                                doTask();
                            }
                        }).create(), nDialog, null);

            case DIALOG_SELECT_PROGRAM:
                // Lists the name column of mPrograms with nothing preselected (-1). The chosen row
                // position is passed to runProgram, which reopens the program cursor and moves to
                // that same position, so both queries must return rows in the same order.
                return createDialog(new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_select_program)
                        .setSingleChoiceItems(mPrograms, -1, "name",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.dismiss();
                                runProgram(item);
                            }
                        }).create(), nDialog, null);

            case DIALOG_PROMPT_KEY:
                // The key prompt is built only while the key server is in use; otherwise
                // onCreateDialog returns null for this id.
                if (!App.USE_PAYPAL_KEY_SERVER) return null;
                LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                View textbox = factory.inflate(R.layout.dialog_textbox, null);
                ((TextView)textbox.findViewById(R.id.msg)).setText(R.string.msg_enter_key);
                ((TextView)textbox.findViewById(R.id.msg2)).setText(R.string.msg_enter_key2);
                textbox.findViewById(R.id.msg2).setVisibility(View.VISIBLE);
                // The field is prefilled with the saved email and typed as an email address.
                mwEditKey = (EditText)textbox.findViewById(R.id.textbox);
                mwEditKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                mwEditKey.setText(Preferences.getEmail(this));

                return createDialog(new AlertDialog.Builder(this).setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The key is trimmed and lower-cased, so " AbC " becomes "abc",
                                // and saved as the email before checking. If setNewKeyInBackground
                                // starts no thread (offline, or no key server), doTask resumes
                                // here; otherwise the check's callback resumes it.
                                mKey = mwEditKey.getText().toString().trim().toLowerCase();
                                Preferences.setEmail(Activity_Main.this, mKey);

                                if(!setNewKeyInBackground(mKey)) doTask();
                            }
                        }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                doTask();
                            }
                        }).setCancelable(false).setView(textbox).create(), nDialog, null);

            case DIALOG_KEY_WRONG:
                // No continue handler is attached here, because setNewKeyInBackground's done
                // callback already calls doTask right after showing this dialog.
                return createDialog(new Dialog_Info(this, R.style.dialogError)
                        .setMsg(R.string.info_title_wrong_key, R.string.info_msg_wrong_key), nDialog, null);

            default:
                break;
        }
        return null;
    }

    /**
     * Returns null, so no dialog appears, when a section is given and willBeShown rejects it.
     * Otherwise it adds a dismiss listener that calls removeDialog. Activity keeps the dialog
     * created for an id and reuses it on the next showDialog; removing it forces onCreateDialog to
     * build the dialog again with current values.
     */
    private Dialog createDialog(Dialog dialog, final int id, final Dialog_Info.Info section) {
        if(section != null && !Dialog_Info.willBeShown(this, section)) return null;

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                removeDialog(id);
            }
        });
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView to take effect. The
        // wallpaper theme is used only for the wallpaper background and on API level 5 and above.
        if (Integer.parseInt(Build.VERSION.SDK) >= 5
                && "wallpaper".equals(Preferences.getPrefBg(this, Display.DisplayID.MAIN))) {
            setTheme(android.R.style.Theme_Wallpaper);
        }
        super.onCreate(savedInstanceState);

        if (Log._DEBUG) Log.d(getClass(), "onCreate");
        // Arms the startup chain; the first doTask call expands this flag into the update, license
        // and UI steps.
        mTaskInit = true;
        mShowLicenseMenu = false;

        App.mDlMgr.checkDownloadCompleted();
        App.mDb.validateMedia();

        mHandler = new Handler();
        mImg = 1;

        mBgType = Preferences.getPrefBg(this, Display.DisplayID.MAIN);
        // Reuses the background kept from the instance destroyed by the last configuration change,
        // if there was one.
        mBg = Background.getBackgroundFromInstance(getLastNonConfigurationInstance());

        mDateFormat = new DateFormat(this);
        mAdViewWrp = AdViewWrp.getInstance(this);
        mCalendar = Calendar.getInstance();
        // The time pattern is fixed here for the life of the activity, while updateTime asks
        // is24Hour again each time to choose the AM/PM views.
        mFormatTime = mDateFormat.is24Hour() ? M24 : M12;

        // setLayout needs mAdViewWrp, mBg and mDateFormat, so it must run after they are set
        // above.
        setLayout();

        // If Eula.show returns true the chain starts now; otherwise only onEulaAgreedTo starts it.
        if (Eula.show(this)) doTask();
    }

    /**
     * Returns true only when it started a worker thread. That thread runs checkVersion, and its
     * done callback shows a long toast when the known online version is higher than the installed
     * one (42 online against 41 installed shows it). The callback then resumes doTask. Offline, or
     * without the update server, it returns false and doTask carries on at once.
     */
    private boolean checkForUpdateInBackground() {
        boolean pending = false;

        if (App.USE_PAYPAL_UPDATE_SERVER && DownloadManager.isOnline(this)) {
            pending = true;

            new ThreadHandler(new Runnable() {
                public void run() {
                    checkVersion();
                }
            })
                    .setOnDone(new Runnable() {
                        public void run() {
                            if (mOnlineVersion != 0) {
                                int versionCode = Util.getVersionCode(Activity_Main.this);
                                if (Log._INFO)
                                    Log.i(Activity_Main.class, "VersionCheck "
                                            + mOnlineVersion
                                            + " "
                                            + versionCode);
                                if (mOnlineVersion > versionCode) {
                                    ToastManager.displayToastLong(Activity_Main.this, R.string.msg_version, false);
                                }
                            }
                            doTask();
                        }
                    })
                    .showProgressDialog(this, getString(R.string.text_checking_update), true)
                    .start();
        }

        return pending;
    }

    /**
     * Returns true only when it started a re-key thread; nothing is started when already licensed
     * or when offline. The thread calls setPermissions with a null key. Its callback shows the
     * result without the wrong key dialog, then resumes doTask.
     */
    private boolean checkLicenseInBackground() {
        boolean pending = false;

        if (App.mEncryption.isLicensed()) {
            if (Log._INFO) Log.i(getClass(), "licensed to " + Preferences.getEmail(this));
        } else {
            if (Log._INFO) Log.i(getClass(), "checkLicense rekeying...");

            if (DownloadManager.isOnline(this)) {
                pending = true;

                new ThreadHandler(new Runnable() {
                    public void run() {
                        mThreadResult = App.mEncryption.setPermissions(Activity_Main.this, null);
                    }
                })
                        .setOnDone(new Runnable() {
                            public void run() {
                                displayLicenseResult(mThreadResult, false);
                                doTask();
                            }
                        })
                        .showProgressDialog(this, getString(R.string.text_checking_license), true)
                        .start();
            }
        }

        return pending;
    }

    /**
     * Checks the typed key on a worker thread and returns true if that thread was started.
     * Offline, it shows a network error toast and returns false, so the caller resumes the chain
     * itself. After the check, the result is shown with invalidKey set and the chain resumes. If
     * the app is still unlicensed, the key is passed to Util.reportError.
     */
    private boolean setNewKeyInBackground(final String key) {
        boolean pending = false;

        if(!App.USE_PAYPAL_KEY_SERVER) return pending;

        if (Log._INFO) Log.i(getClass(), "setNewKey");

        if (!DownloadManager.isOnline(this)) {
            ToastManager.displayToastLong(Activity_Main.this, R.string.error_license_network, true);
        } else {
            pending = true;

            new ThreadHandler(new Runnable() {
                public void run() {
                    mThreadResult = App.mEncryption.setPermissions(Activity_Main.this, key);
                }
            })
                    .setOnDone(new Runnable() {
                        public void run() {
                            displayLicenseResult(mThreadResult, true);
                            doTask();

                            if(!App.mEncryption.isLicensed())
                            {
                                Util.reportError("wrong key", key, null, true);
                            }
                        }
                    })
                    .showProgressDialog(this, getString(R.string.text_checking_license), true)
                    .start();
        }

        return pending;
    }

    /**
     * A null result means there is no message. Then it toasts success when now licensed, or, only
     * for a typed key, opens the wrong key dialog. A non-null result is shown as a long toast. In
     * every case the clock view is refreshed and the ad wrapper is initialised again.
     */
    private void displayLicenseResult(Integer msg, boolean invalidKey) {
        if (msg == null) {
            if (App.mEncryption.isLicensed()) {
                ToastManager.displayToastLong(Activity_Main.this, R.string.msg_key_ok, true);
            } else if(invalidKey){
                showDialog(DIALOG_KEY_WRONG);
            }
        } else {
            ToastManager.displayToastLong(Activity_Main.this, mThreadResult.intValue(), true);
        }

        updateView();
        mAdViewWrp.init(Activity_Main.this, null);
    }

    /**
     * Runs on the worker thread. It keeps the cached online version when that version is positive
     * and the last check lies within the past four days (4*24*60*60*1000 = 345,600,000 ms) and not
     * in the future; it also keeps it when offline. Otherwise it asks the server. A check made two
     * days ago is reused, while one made five days ago, or one stamped later than the current
     * clock, is redone.
     */
    private void checkVersion() {
        long last = Preferences.getLastVersionCheck(this);
        long now = System.currentTimeMillis();

        mOnlineVersion = Preferences.getOnlineVersion(this);
        if ((mOnlineVersion > 0 && last > (now - 4 * 24 * 60 * 60 * 1000L)
                && last < now)
                || !DownloadManager.isOnline(this)) {
            if (Log._INFO) Log.i(getClass(), "checkVersion skip");
        } else {
            mOnlineVersion = Util.checkOnlineVersion(this);
        }
    }

    /**
     * Rebuilds the layout for the new configuration. The pending animation tick is removed first
     * because setLayout posts a new one, and two posted ticks would run two loops at double speed.
     * initIcon then binds the icon from the new layout, or cancels the tick if the icon is hidden.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (Log._DEBUG) Log.d(getClass(), "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        mHandler.removeCallbacks(mAnimation);
        setLayout();
        initIcon();
    }

    /**
     * Gate for every action button: actions are allowed only while getDeath() is positive;
     * otherwise a long toast asks for an update.
     */
    private boolean checkAction() {
        if (App.mEncryption.getDeath() > 0) return true;

        ToastManager.displayToastLong(Activity_Main.this, R.string.error_update_required, true);
        return false;
    }

    /**
     * Inflates the main layout and looks up its views again, since the old references point into
     * the replaced hierarchy. It is called from onCreate and after configuration changes. The icon
     * is looked up in initIcon, not here.
     */
    private void setLayout() {
        if (Log._DEBUG) Log.d(getClass(), "setLayout");

        setContentView(R.layout.main);

        mwVersion = ((TextView) findViewById(R.id.version));
        mwBg = ((ImageView) findViewById(R.id.bg));
        mwTime = ((TextView) findViewById(R.id.time));
        mwAm = ((TextView) findViewById(R.id.am));
        mwPm = ((TextView) findViewById(R.id.pm));

        mAdViewWrp.init(this, null);

        // Sleep now and the icon both start a quick program, while Run picks a saved one. Each is
        // gated first by checkAction and then by canRunToday.
        findViewById(R.id.menuSleepNow).setOnClickListener(
                new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        if (checkAction()) {
                            if (Util.canRunToday(Activity_Main.this)) {
                                startActivity(new Intent(Activity_Main.this,
                                        Activity_QuickProgram.class));
                            } else {
                                showDialog(DIALOG_CANT_RUN);
                            }
                        }
                    }
                });

        findViewById(R.id.menuPrograms).setOnClickListener(
                new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        if (checkAction()) {
                            startActivity(new Intent(Activity_Main.this,
                                    Activity_ListPrograms.class));
                        }
                    }
                });

        findViewById(R.id.menuRun).setOnClickListener(
                new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        if (checkAction()) {
                            if (Util.canRunToday(Activity_Main.this)) {
                                selectProgram();
                            } else {
                                showDialog(DIALOG_CANT_RUN);
                            }
                        }
                    }
                });

        // A long press on Run reveals the unlock menu item for the rest of this activity's life
        // and consumes the press.
        findViewById(R.id.menuRun).setOnLongClickListener(
                new android.view.View.OnLongClickListener() {
                    public boolean onLongClick(android.view.View v) {
                        if (Log._INFO) Log.i(Activity_Main.class, "toolbox state ");
                        mShowLicenseMenu = true;
                        return true;
                    }
                });

        updateView();
        // The tick is posted only if an icon is already bound. On first creation mwIcon is still
        // null, and onResume starts the animation after initIcon.
        if (mwIcon != null) mHandler.postDelayed(mAnimation, 1000);
    }

    /**
     * Binds the icon from the current layout. If the hide preference is set, it is made GONE, the
     * reference is dropped and any pending tick is cancelled, so the animation stops. Otherwise it
     * starts at the sleep frame and taps start a quick program.
     */
    private void initIcon(){
        mwIcon = ((ImageView) findViewById(R.id.icon));
        if (mwIcon != null) {
            if (Preferences.getPrefHideSleepNowIcon(this)) {
                mwIcon.setVisibility(View.GONE);
                mwIcon = null;
                mHandler.removeCallbacks(mAnimation);
            } else {
                mwIcon.setVisibility(View.VISIBLE);
                mwIcon.setImageResource(R.drawable.sleep);
                mwIcon.setOnClickListener(
                        new android.view.View.OnClickListener() {
                            public void onClick(android.view.View v) {
                                if (checkAction()) {
                                    if (Util.canRunToday(Activity_Main.this)) {
                                        startActivity(new Intent(Activity_Main.this,
                                                Activity_QuickProgram.class));
                                    } else {
                                        showDialog(DIALOG_CANT_RUN);
                                    }
                                }
                            }
                        });
            }
        }

    }

    /**
     * The count is 0 when the database is not valid. With 0 programs a short error toast is shown;
     * with exactly 1 program it runs at once; with more, the chooser dialog opens.
     */
    private void selectProgram() {
        int count = 0;
        if (App.mDb.isValid()) {
            count = App.mDb.getProgramCount();
        }

        if (count == 0) {
            ToastManager.displayToastShort(Activity_Main.this, R.string.error_no_program, true);
        } else if (count == 1) {
            runProgram(0);
        } else {
            mPrograms = App.mDb.getPrograms();
            startManagingCursor(mPrograms);
            showDialog(DIALOG_SELECT_PROGRAM);
        }
    }

    /**
     * Opens a fresh program cursor, moves to the chosen position and starts the program screen for
     * that row's id with request code 0; the cursor is closed once the id has been read. Nothing
     * happens if the database is not valid.
     */
    private void runProgram(int item) {
        if (App.mDb.isValid()) {
            DbAdapter.ProgramCursor c = App.mDb.getPrograms();
            c.moveToPosition(item);

            Intent i = new Intent(this, Activity_Program.class);
            i.putExtra("id", c.getColId());
            startActivityForResult(i, 0);

            c.close();
        }
    }

    @Override
    public void onPause() {
        if (Log._DEBUG) Log.d(getClass(), "onPause");
        super.onPause();
        // Stops the animation and unregisters the receiver registered in onResume. The two calls
        // must stay paired, because unregistering a receiver that is not registered throws.
        mHandler.removeCallbacks(mAnimation);
        unregisterReceiver(mIntentReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Log._DEBUG) Log.d(getClass(), "onResume");

        // Sets the program-ended preference and cancels the notification each time this screen
        // returns to the front.
        Preferences.setProgramEnded(this, true);
        Util.cancelNotification(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Current display metrics are pushed to App on every resume, so rotation or display
        // changes are picked up.
        App.setDisplayMetrics(displayMetrics);

        String bgType = Preferences.getPrefBg(this, Display.DisplayID.MAIN);
        // Only a switch into or out of "wallpaper" restarts the activity, since the theme is
        // chosen only in onCreate. A change from "wallpaper" to another type gives true != false
        // and recreates the screen; a change between two non-wallpaper types only redraws the
        // background below.
        if ("wallpaper".equals(bgType) != "wallpaper".equals(mBgType)) {
            startActivity(new Intent(this, Activity_Main.class));
            finish();
        }

        mBg.setBackground(this, mwBg, Display.DisplayID.MAIN);
        initIcon();
        updateView();
        if (mwIcon != null) mHandler.postDelayed(mAnimation, 1000);

        // TIME_TICK arrives once a minute, so the clock stays current. Clock and zone changes also
        // trigger a redraw.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(mIntentReceiver, filter);
    }

    @Override
    public void onDestroy() {
        if (Log._DEBUG) Log.d(getClass(), "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK finishes this screen, whatever the request code.
        if (resultCode == RESULT_OK)
            finish();
    }

    /**
     * Applies the saved font, the AM/PM paddings, the time colour and the background, hides the
     * version label, then redraws the time. It runs after layout, on resume, after a database
     * restore and after license changes.
     */
    private void updateView() {
        int font = Preferences.getPrefFontId(this);
        mFontTime = Util.getFont(this, font);
        mwTime.setTypeface(mFontTime);
        mwAm.setTypeface(mFontTime);
        mwPm.setTypeface(mFontTime);

        // The AM top padding and the PM bottom padding come from the font and the time view's text
        // size, so they follow font and size changes.
        mwAm.setPadding(
                0
                ,
                Util.getFontTopOffset(font, mwTime.getTextSize())
                , 0, 0);

        mwPm.setPadding(
                0, 0, 0
                ,
                Util.getFontBottomOffset(font, mwTime.getTextSize()));

        mFontTime = Util.getFont(this, Preferences.getPrefFontId(this));
        mwTime.setTypeface(mFontTime);
        mwAm.setTypeface(mFontTime);
        mwPm.setTypeface(mFontTime);

        int fgColor = Preferences.getPrefTimeColor(this, Display.DisplayID.MAIN);
        mwAm.setTextColor(fgColor);
        mwPm.setTextColor(fgColor);
        mwTime.setTextColor(fgColor);

        mBg.setBackground(this, mwBg, Display.DisplayID.MAIN);

        mwVersion.setVisibility(View.GONE);

        updateTime();
    }

    /**
     * Does nothing until both the calendar and the time view exist. Otherwise it formats the
     * current time with the pattern chosen in onCreate.
     */
    private void updateTime() {
        if (mCalendar != null && mwTime != null) {
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            CharSequence newTime = DateFormat.formatDate(mFormatTime, mCalendar);
            mwTime.setText(newTime);
            if (mDateFormat.is24Hour()) {
                mwAm.setVisibility(View.GONE);
                mwPm.setVisibility(View.GONE);
            } else {
                // The inactive marker is INVISIBLE rather than GONE, so the layout keeps its space
                // and the time does not shift at noon; in 24-hour mode both markers are GONE.
                boolean am = mCalendar.get(Calendar.AM_PM) == Calendar.AM;
                mwAm.setVisibility(am ? View.VISIBLE : View.INVISIBLE);
                mwPm.setVisibility(am ? View.INVISIBLE : View.VISIBLE);
            }
        }

    }

    /**
     * An 11-frame loop at one frame per second: frame 0 shows fall, frames 1 to 9 cycle sleep,
     * sleep2 and sleep3 three times, and frame 10 shows wake. From mImg = 10, the next tick gives
     * (10 + 1) % 11 = 0, which is fall.
     */
    private final Runnable mAnimation = new Runnable() {
        public void run() {
            if (mwIcon != null) {
                mImg = (mImg + 1) % 11;
                switch (mImg) {
                    case 0:
                        mwIcon.setImageResource(R.drawable.fall);
                        break;
                    case 1:
                    case 4:
                    case 7:
                        mwIcon.setImageResource(R.drawable.sleep);
                        break;
                    case 2:
                    case 5:
                    case 8:
                        mwIcon.setImageResource(R.drawable.sleep2);
                        break;
                    case 3:
                    case 6:
                    case 9:
                        mwIcon.setImageResource(R.drawable.sleep3);
                        break;
                    case 10:
                        mwIcon.setImageResource(R.drawable.wake);
                        break;
                }
                // It reposts itself only while an icon exists, so clearing mwIcon ends the loop
                // even if a tick was still pending.
                mHandler.postDelayed(mAnimation, 1000);
            }
        }
    };

    /**
     * Redraws the time on each broadcast. On a zone change it first replaces the calendar so the
     * new zone is used.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Log._INFO) Log.i(Activity_Main.class, "mIntentReceiver.onReceive");
            if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                mCalendar = Calendar.getInstance();
            }
            updateTime();
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called before each display of the menu, so it clears and rebuilds the menu; without
        // clear() the added and inflated items would pile up.
        menu.clear();

        if(App.USE_PAYPAL_KEY_SERVER && (!App.mEncryption.isLicensed() || mShowLicenseMenu))
        {
            menu.add(Menu.NONE, MENU_UNLOCK, Menu.NONE, R.string.menu_unlock).
                    setIcon(R.drawable.ic_menu_login);
        }

        // The download item appears only until the download manager reports completion.
        if(!App.mDlMgr.hasDownloadCompleted()){
                 menu.add(Menu.NONE, MENU_DOWNLOAD_SOUNDS, Menu.NONE, R.string.menu_download)
                    .setIcon(R.drawable.ic_menu_music);
        }

            getMenuInflater().inflate(R.menu.main, menu);
            return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for ids not handled here, leaving them to other handling.
        boolean handled = false;
        switch (item.getItemId()) {
            case MENU_UNLOCK:
                showDialog(DIALOG_PROMPT_KEY);
                handled = true;
                break;

            case MENU_DOWNLOAD_SOUNDS:
                startActivity(new Intent(Activity_Main.this, Activity_Download.class));
                handled = true;
                break;

            case R.id.menu_info:
                launchHelp(false);
                handled = true;
                break;
            case R.id.menu_help:
                startActivity(new Intent(Activity_Main.this,
                        Activity_Userguide.class));
                handled = true;
                break;
            case R.id.menu_settings:
                startActivity(new Intent(Activity_Main.this,
                        Activity_Preferences.class));
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Opens the help screen. death is true only on the path in doTask that finishes this activity.
     */
    private void launchHelp(boolean death) {
        Intent intent = new Intent(this, Activity_DialogHelp.class);
        intent.putExtra("death", death);
        startActivity(intent);
    }

    /**
     * License callback that reports each outcome as a short toast. resp2 and applicationError both
     * report failure, and all callbacks are ignored once the activity is finishing.
     */
    private class MyCallback implements LicenseCheckerCallback {
        public void resp1() {
            if (isFinishing()) {
                return;
            }
            displayResult("LICENSE OK");
        }

        public void resp2() {
            if (isFinishing()) {
                return;
            }
            displayResult("LICENSE FAILED");
        }

        public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
            resp2();
        }

        /**
         * Posts to mHandler, which was created on the UI thread in onCreate, so the toast and the
         * progress indicator change always run there.
         */
        private void displayResult(final String result) {
            mHandler.post(new Runnable() {
                public void run() {
                    ToastManager.displayToastShort(Activity_Main.this, result, false);
                    setProgressBarIndeterminateVisibility(false);
                }
            });
        }
    }
}
