/*
 * Shows one password-locker entry for viewing, creating or editing, chosen by the mode, category
 * index and entry index in the launching intent. onCreate reads those values, reveals only the
 * field containers that the entry's category uses, and in the non-Create path fills them from the
 * stored entry; the edit menu item switches the same screen to editing in place. Saving copies
 * every field into a scratch Entry, adds it to or merges it into the in-memory managed database,
 * then sends the whole database content to a bound service as FILE_STORAGE_UPLOAD_FILE. Success
 * or error broadcasts for that message close the activity. The service binding and both receivers exist
 * only between onResume and onPause.
 */
package com.jaldevan.secure.email.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.Error;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.helpers.CseHelper;
import com.jaldevan.secure.email.locker.PasswordLocker;
import com.jaldevan.secure.email.locker.models.Entry;
import com.jaldevan.secure.email.locker.models.categories.AccessCodesCategory;
import com.jaldevan.secure.email.locker.models.categories.BankAccountsCategory;
import com.jaldevan.secure.email.locker.models.categories.Category;
import com.jaldevan.secure.email.locker.models.categories.CreditCardsCategory;
import com.jaldevan.secure.email.locker.models.categories.DevicesCategory;
import com.jaldevan.secure.email.locker.models.categories.EmailAccountsCategory;
import com.jaldevan.secure.email.locker.models.categories.GeneralCategory;
import com.jaldevan.secure.email.locker.models.categories.IdentityCardsCategory;
import com.jaldevan.secure.email.locker.models.categories.OnlineAccountsCategory;
import com.jaldevan.secure.email.locker.models.categories.VehiclesCategory;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.UIHelper;
import com.jaldevan.secure.email.ui.dialogs.PasswordGeneratorDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The activity is itself the focus and click listener, so the date fields, the password field and
 * the generator button share one dispatcher keyed on view id. It is also the generator dialog's
 * callback, so a generated password comes back through actionDone.
 */
public class EntryActivity extends Activity implements View.OnFocusChangeListener, View.OnClickListener, PasswordGeneratorDialog.Callback {
    /**
     * These are the intent extra keys. extractArguments reads them and defaults mode to Create and
     * both indices to -1 when they are absent.
     */
    public static final String KEY_MODE = "MODE";
    public static final String KEY_CATEGORY_INDEX = "CATEGORY_INDEX";
    public static final String KEY_ENTRY_INDEX = "ENTRY_INDEX";

    /**
     * Modes are plain int constants, stored both in the KEY_MODE extra and in the mode field. The
     * private constructor keeps the holder from being instantiated.
     */
    public static class Mode {
        public static final int Create = 0;
        public static final int View = 1;
        public static final int Edit = 2;

        private Mode() {
        }
    }

    /**
     * Both receivers are created once in onCreate but are registered only between onResume and
     * onPause.
     */
    private ErrorReceiver errorReceiver;
    private SuccessReceiver successReceiver;

    /**
     * Each container groups related inputs and is only ever revealed through makeVisible. A
     * container that none of the category's makeVisible methods names keeps whatever visibility
     * the layout gives it.
     */
    private View usernameContainer;
    private View passwordContainer;
    private View nameContainer;
    private View numberContainer;
    private View addressContainer;
    private View bankContainer;
    private View bankAccountContainer;
    private View creditCardContainer;
    private View emailAccountContainer;
    private View identityCardContainer;
    private View expiryDateContainer;
    private View secretsContainer;
    private View vehicleContainer;
    private View codeContainer;
    private View additionalInfoContainer;

    /**
     * There is one input per Entry property. collectData reads all of them whether or not their
     * container is shown, so fields belonging to other categories still contribute their text.
     */
    private EditText editTitle;
    private EditText editUsername;
    private EditText editPassword;
    private EditText editName;
    private EditText editNumber;
    private EditText editAddress;
    private EditText editBank;
    private EditText editAccountHolderName;
    private EditText editAccountNumber;
    private EditText editRoutingTransferNumber;
    private EditText editIbanNumber;
    private EditText editSwiftBicCode;
    private EditText editCardHolderName;
    private EditText editCardType;
    private EditText editCardNumber;
    private EditText editCcvCode;
    private EditText editImapServer;
    private EditText editImapPort;
    private EditText editPopServer;
    private EditText editPopPort;
    private EditText editMothersMaidenName;
    private EditText editIssueDate;
    private EditText editIssueAuthority;
    private EditText editExpiryDate;
    private EditText editSecretOne;
    private EditText editSecretTwo;
    private EditText editAnswerOne;
    private EditText editAnswerTwo;
    private EditText editLicensePlate;
    private EditText editIdNumber;
    private EditText editPurchaseDate;
    private EditText editTireSize;
    private EditText editProductionDate;
    private EditText editCM3;
    private EditText editPower;
    private EditText editWeight;
    private EditText editRegistrationDocNumber;
    private EditText editCode;
    private EditText editAdditionalInformation;
    private EditText editNote;

    private ImageButton buttonPasswordGenerator;

    /**
     * mode starts from the intent and changes only in startEditing, which sets it to Edit. It
     * selects the menu, the save path, password copying and the exit behaviour.
     */
    private int mode;
    private int categoryIndex;
    private int entryIndex;
    /**
     * The category is looked up once in extractArguments. It stays null when no managed database
     * exists, and then both initialize methods do nothing.
     */
    private Category category;
    /**
     * This is the scratch entry filled by collectData. In Create mode this same object is added to
     * the category; in Edit mode it is passed to update on the stored entry.
     */
    private Entry tmpEntry;
    /**
     * The date pickers share this calendar. showDatePicker resets it to now for the dialog's start
     * date, and getDateByValues then overwrites its date parts with the user's choice.
     */
    private Calendar calendar;
    /**
     * The messenger is non-null only while the service is connected, and sendMessage drops
     * messages whenever it is null.
     */
    private Messenger messenger;

    /**
     * bindService in onResume completes asynchronously through onServiceConnected, so messenger
     * can still be null just after the activity resumes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
        }
    };

    private class PasswordCheckChanged implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            // InputType.TYPE_NULL is zero, so a checked box yields plain TYPE_CLASS_TEXT and shows
            // the password. An unchecked box adds TYPE_TEXT_VARIATION_PASSWORD and masks it.
            int type = InputType.TYPE_CLASS_TEXT | (checked ? InputType.TYPE_NULL : InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editPassword.setInputType(type);
        }
    }

    /**
     * Writes only the month and year. showExpiryDatePicker uses this callback for credit card
     * expiry dates.
     */
    private class ShortDatePickerDialogCallback implements DatePickerDialog.OnDateSetListener {
        private EditText editDate;

        public ShortDatePickerDialogCallback(EditText editDate) {
            this.editDate = editDate;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // A picker month index of 2 is written as "03": the picker's months are zero-based and
            // MM prints the one-based month with two digits.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yyyy");
            Date date = getDateByValues(year, monthOfYear, dayOfMonth);
            editDate.setText(dateFormat.format(date));
        }
    }

    /**
     * Writes day, month and year. It is used for every date field except a credit card's expiry
     * date.
     */
    private class SimpleDatePickerDialogCallback implements DatePickerDialog.OnDateSetListener {
        private EditText editDate;

        public SimpleDatePickerDialogCallback(EditText editDate) {
            this.editDate = editDate;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The result is two-digit day and month and a four-digit year separated by hyphens. It
            // is kept only as field text, which collectData later copies into the entry as a
            // string.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            Date date = getDateByValues(year, monthOfYear, dayOfMonth);
            editDate.setText(dateFormat.format(date));
        }
    }

    private class SuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The spinner is turned off for every success broadcast, even one answering a
            // different message, because sendMessage turned it on before sending.
            setProgressBarIndeterminateVisibility(false);

            Success success = (Success) intent.getSerializableExtra("EXTRA");

            // FILE_STORAGE_UPLOAD_FILE is the message sent in sendUploadFile()
            if (intent.getIntExtra("MESSAGE", -1) == CommandType.FILE_STORAGE_UPLOAD_FILE) {
                // A toast appears only when the message is non-empty; the activity finishes either
                // way.
                if (!TextUtils.isEmpty(success.getFullMessage())) {
                    Toast.makeText(getApplicationContext(), success.getFullMessage(), Toast.LENGTH_SHORT).show();
                }

                // Finishing here is what closes the screen after a save or delete. Until a
                // matching broadcast arrives, the activity stays open.
                finish();
            }
        }
    }

    /**
     * Mirrors SuccessReceiver for failures. The activity also closes on an error for
     * FILE_STORAGE_UPLOAD_FILE, and the in-memory change made before the upload is not undone here.
     */
    private class ErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setProgressBarIndeterminateVisibility(false);

            Error error = (Error) intent.getSerializableExtra("EXTRA");

            // Uses the same message filter as SuccessReceiver, so error broadcasts for other
            // messages only stop the spinner.
            if (intent.getIntExtra("MESSAGE", -1) == CommandType.FILE_STORAGE_UPLOAD_FILE) {
                if (!TextUtils.isEmpty(error.getFullMessage())) {
                    Toast.makeText(getApplicationContext(), error.getFullMessage(), Toast.LENGTH_SHORT).show();
                }

                finish();
            }
        }
    }

    /**
     * Setup runs in a fixed order: window feature, orientation, layout, widget binding, intent
     * arguments, then mode-specific widget state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // finish() only schedules closing, so the rest of onCreate still runs. extractArguments
        // copes with a missing managed database by leaving category null.
        if(!CacheManager.getInstance().isDatabaseOpened()) {
            finish();
        }

        // Window features must be requested before setContentView, which is why this comes first.
        // It enables the title-bar spinner that is toggled around service requests.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Phones are locked to portrait; tablets keep their free orientation.
        if (!UIHelper.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entry);

        // The up arrow appears as android.R.id.home in onOptionsItemSelected and goes through exit
        // like the back key.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setProgressBarIndeterminate(true);

        // Binding must come before the initialize calls below, because they set text and
        // visibility on the bound fields.
        bindComponents();
        extractArguments();
        tmpEntry = new Entry();

        if (mode == Mode.Create) {
            setTitle(R.string.new_entry_title);
            // A new entry goes straight to editable fields. Password copying is never enabled in
            // this path, so a tap on the password field focuses it for typing.
            initializeWidgetsForCreating();
        } else {
            // Any mode other than Create starts from a read-only presentation: the fields are
            // filled but enableEditing is not called, the password copies on tap and the address
            // is not focusable.
            initializeWidgetsForViewing();
            enablePasswordCopying();
            disableAddressEditing();
            hideHints();
        }

        successReceiver = new SuccessReceiver();
        errorReceiver = new ErrorReceiver();

        // The calendar is only used once a date field gains focus, so creating it after the
        // widgets are set up is sufficient.
        calendar = Calendar.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The bind and both registrations here must stay paired with the calls in onPause.
        // Unregistering a receiver that was never registered throws, and an unreleased binding
        // leaks.
        bindService(new Intent(getApplicationContext(), JaldevanService.class), serviceConnection, BIND_AUTO_CREATE);
        ContextCompat.registerReceiver(this, successReceiver, new IntentFilter(Actions.SUCCESS), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, errorReceiver, new IntentFilter(Actions.ERROR), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The hide is posted 100 ms later instead of run inline, so it acts on whichever view
        // holds focus at that later moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
            }
        }, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // These are released on every pause, so a broadcast that arrives while the activity is
        // paused is never seen by it.
        unbindService(serviceConnection);
        unregisterReceiver(successReceiver);
        unregisterReceiver(errorReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While offline no menu is inflated, so edit, save and delete are unavailable and only the
        // home arrow remains.
        if (!CacheManager.getInstance().isOffline()) {
            MenuInflater menuInflater = getMenuInflater();

            switch (mode) {
                case Mode.Create:
                    menuInflater.inflate(R.menu.menu_entry_edit_mode, menu);
                    // Create mode reuses the edit menu but hides delete, because there is no
                    // stored entry yet and entryIndex is -1.
                    menu.findItem(R.id.menu_entry_delete).setVisible(false);
                    break;
                case Mode.View:
                    // The view menu offers the edit action that leads to startEditing.
                    menuInflater.inflate(R.menu.menu_entry_view_mode, menu);
                    break;
                case Mode.Edit:
                    menuInflater.inflate(R.menu.menu_entry_edit_mode, menu);
                    break;
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After its handler runs, every item still falls through to the superclass. Home and back
        // both route to exit.
        switch (item.getItemId()) {
            case R.id.menu_entry_delete:
                deleteEntry();
                break;
            case R.id.menu_entry_edit:
                startEditing();
                break;
            case R.id.menu_entry_save:
                saveEntry();
                break;
            case android.R.id.home:
                exit();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // A picker opens only when a date field gains focus; losing focus does nothing. The four
        // date fields register this listener in bindWidgets.
        if (hasFocus) {
            switch (v.getId()) {
                case R.id.activity_entry_expiry_date:
                    showExpiryDatePicker();
                    break;
                case R.id.activity_entry_issue_date:
                    showIssueDatePicker();
                    break;
                case R.id.activity_entry_purchase_date:
                    showPurchaseDatePicker();
                    break;
                case R.id.activity_entry_production_date:
                    showProductionDatePicker();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_entry_password:
                // The password field has this click listener only while copying is enabled. The
                // mode check still blocks copying in case a click arrives in Create or Edit mode.
                if (mode == Mode.View) {
                    copyPasswordToClipboard();
                }
                break;
            case R.id.activity_entry_password_generator:
                showPasswordGenerator();
                break;
        }
    }

    /**
     * Only a non-empty password is copied. An empty field leaves the clipboard unchanged and shows
     * no toast.
     */
    private void copyPasswordToClipboard() {
        String password = editPassword.getText().toString();

        if (!TextUtils.isEmpty(password)) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.entry_password_clipboard_label), password));

            Toast.makeText(this, getString(R.string.entry_password_copy_to_clipboard), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * PasswordGeneratorDialog calls this with the generated password, which replaces the field's
     * text. Nothing is stored until saveEntry runs.
     */
    @Override
    public void actionDone(String password) {
        editPassword.setText(password);
    }

    private void showPasswordGenerator() {
        new PasswordGeneratorDialog(this, this).show();
    }

    /**
     * Switches the screen from View to Edit in place. invalidateOptionsMenu makes
     * onCreateOptionsMenu run again with the new mode, which swaps the view menu for the edit
     * menu.
     */
    private void startEditing() {
        mode = Mode.Edit;
        invalidateOptionsMenu();
        enableEditing();
        // Undoes enablePasswordCopying, so the password field takes focus and typing instead of
        // copying on tap.
        disablePasswordCopying();
        showKeyboard();
        // The generator button was hidden in the read-only presentation and is shown again for
        // editing.
        makeVisible(buttonPasswordGenerator);
    }

    private void saveEntry() {
        // The title is the only required field. When it is empty, nothing is stored or sent and
        // focus moves to the title.
        if (TextUtils.isEmpty(editTitle.getText().toString())) {
            Toast.makeText(this, R.string.entry_empty_title_message, Toast.LENGTH_SHORT).show();
            editTitle.requestFocus();
        } else {
            // Order matters: collectData fills tmpEntry, saveChanges puts it into the in-memory
            // database, and only then is the database serialized for upload.
            collectData();
            saveChanges();
            tryToUpload();
        }
    }

    private void deleteEntry() {
        // The delete runs only after confirmation. The negative button's null listener just
        // dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_delete_entry_title)
                .setMessage(R.string.alert_delete_message)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        confirmDeleteAction();
                    }
                })
                .create()
                .show();
    }

    private void confirmDeleteAction() {
        // Removes the entry by position from the in-memory category, then uploads the whole
        // database. The activity closes only when the service's broadcast arrives.
        PasswordLocker.getInstance().getManagedDatabase().getCategories().get(categoryIndex).getEntries().remove(entryIndex);
        tryToUpload();
    }

    private void extractArguments() {
        // A missing mode means Create, and missing indices mean -1.
        mode = getIntent().getIntExtra(KEY_MODE, Mode.Create);
        categoryIndex = getIntent().getIntExtra(KEY_CATEGORY_INDEX, -1);
        entryIndex = getIntent().getIntExtra(KEY_ENTRY_INDEX, -1);

        if (PasswordLocker.getInstance().getManagedDatabase() != null) {
            // The category index is used unchecked, so callers must pass a valid position whenever
            // a managed database exists.
            category = PasswordLocker.getInstance().getManagedDatabase().getCategories().get(categoryIndex);
        }
    }

    /**
     * saveEntry is reachable only from the edit menu, so mode here is either Create or Edit.
     */
    private void saveChanges() {
        if (mode == Mode.Create) {
            saveCreationResult();
        } else {
            saveEditingResult();
        }
    }

    private void saveCreationResult() {
        // Appends tmpEntry itself, not a copy, to the end of the category's entries.
        PasswordLocker.getInstance().getManagedDatabase().getCategories().get(categoryIndex).getEntries().add(tmpEntry);
    }

    private void saveEditingResult() {
        // Passes tmpEntry to update on the stored entry at entryIndex. The stored object stays in
        // the same position in the list.
        PasswordLocker.getInstance().getManagedDatabase().getCategories().get(categoryIndex).getEntries().get(entryIndex).update(tmpEntry);
    }

    /**
     * Reads the stored entry at entryIndex and fills title and note for every category. It then
     * reveals and fills only the fields that category uses.
     */
    private void initializeWidgetsForViewing() {
        if (category != null) {
            Entry entry = category.getEntries().get(entryIndex);

            editTitle.setText(entry.getTitle());
            editNote.setText(entry.getNote());

            // The instanceof chain picks at most one branch. A category type not listed here shows
            // only the title and note.
            if (category instanceof AccessCodesCategory) {
                initializeAccessCodeEntry(entry);
            } else if (category instanceof BankAccountsCategory) {
                initializeBankAccountEntry(entry);
            } else if (category instanceof CreditCardsCategory) {
                initializeCreditCardEntry(entry);
            } else if (category instanceof DevicesCategory) {
                initializeDevicesEntry(entry);
            } else if (category instanceof EmailAccountsCategory) {
                initializeEmailAccountEntry(entry);
            } else if (category instanceof GeneralCategory) {
                initializeGeneralEntry(entry);
            } else if (category instanceof IdentityCardsCategory) {
                initializeIdentityCardEntry(entry);
            } else if (category instanceof OnlineAccountsCategory) {
                initializeOnlineAccountEntry(entry);
            } else if (category instanceof VehiclesCategory) {
                initializeVehicleEntry(entry);
            }

            // The generator button is hidden in the read-only presentation; startEditing shows it
            // again.
            buttonPasswordGenerator.setVisibility(View.GONE);
        }
    }

    /**
     * New entries start empty: every field is enabled and only the category's containers are
     * revealed, with no text set.
     */
    private void initializeWidgetsForCreating() {
        if (category != null) {
            enableEditing();

            if (category instanceof AccessCodesCategory) {
                makeVisibleAccessCodeEntryFields();
            } else if (category instanceof BankAccountsCategory) {
                makeVisibleBankAccountEntryFields();
            } else if (category instanceof CreditCardsCategory) {
                makeVisibleCreditCardEntryFields();
            } else if (category instanceof DevicesCategory) {
                makeVisibleDevicesEntryFields();
            } else if (category instanceof EmailAccountsCategory) {
                makeVisibleEmailAccountEntryFields();
            } else if (category instanceof GeneralCategory) {
                makeVisibleGeneralEntryFields();
            } else if (category instanceof IdentityCardsCategory) {
                makeVisibleIdentityCardEntryFields();
            } else if (category instanceof OnlineAccountsCategory) {
                makeVisibleOnlineAccountEntryFields();
            } else if (category instanceof VehiclesCategory) {
                makeVisibleVehicleEntryFields();
            }
        }
    }

    /**
     * Each initialize method reveals its containers first, then copies the matching Entry getters
     * into the fields. Fields of other categories keep their empty text.
     */
    private void initializeAccessCodeEntry(Entry entry) {
        makeVisibleAccessCodeEntryFields();
        editCode.setText(entry.getCode());
    }

    private void initializeBankAccountEntry(Entry entry) {
        makeVisibleBankAccountEntryFields();
        editBank.setText(entry.getBank());
        editAccountHolderName.setText(entry.getAccountHolderName());
        editAccountNumber.setText(entry.getAccountNumber());
        editRoutingTransferNumber.setText(entry.getRoutingTransferNumber());
        editIbanNumber.setText(entry.getIbanNumber());
        editSwiftBicCode.setText(entry.getSwiftBicCode());
    }

    /**
     * Credit cards share the password, bank and expiry-date fields with other categories,
     * alongside their own credit-card container.
     */
    private void initializeCreditCardEntry(Entry entry) {
        makeVisibleCreditCardEntryFields();
        editPassword.setText(entry.getPassword());
        editBank.setText(entry.getBank());
        editCardHolderName.setText(entry.getCardHolderName());
        editCardType.setText(entry.getCardType());
        editCardNumber.setText(entry.getCardNumber());
        editCcvCode.setText(entry.getCcvCode());
        editExpiryDate.setText(entry.getExpiryDate());
    }

    private void initializeDevicesEntry(Entry entry) {
        makeVisibleDevicesEntryFields();
        editUsername.setText(entry.getUsername());
        editPassword.setText(entry.getPassword());
        editCode.setText(entry.getCode());
    }

    /**
     * Both secret and answer pairs are filled, even though makeVisibleEmailAccountEntryFields
     * hides the rows of the second pair.
     */
    private void initializeEmailAccountEntry(Entry entry) {
        makeVisibleEmailAccountEntryFields();
        editUsername.setText(entry.getUsername());
        editPassword.setText(entry.getPassword());
        editAddress.setText(entry.getAddress());
        editSecretOne.setText(entry.getSecretOne());
        editSecretTwo.setText(entry.getSecretTwo());
        editAnswerOne.setText(entry.getAnswerOne());
        editAnswerTwo.setText(entry.getAnswerTwo());
        editImapServer.setText(entry.getImapServer());
        editImapPort.setText(entry.getImapPort());
        editPopServer.setText(entry.getPopServer());
        editPopPort.setText(entry.getPopPort());
    }

    private void initializeGeneralEntry(Entry entry) {
        makeVisibleGeneralEntryFields();
        editUsername.setText(entry.getUsername());
        editPassword.setText(entry.getPassword());
        editAddress.setText(entry.getAddress());
        editAdditionalInformation.setText(entry.getAdditionalInformation());
    }

    private void initializeIdentityCardEntry(Entry entry) {
        makeVisibleIdentityCardEntryFields();
        editName.setText(entry.getName());
        editNumber.setText(entry.getNumber());
        editAddress.setText(entry.getAddress());
        editMothersMaidenName.setText(entry.getMothersMaidenName());
        editIssueDate.setText(entry.getIssueDate());
        editIssueAuthority.setText(entry.getIssueAuthority());
        editExpiryDate.setText(entry.getExpiryDate());
    }

    private void initializeOnlineAccountEntry(Entry entry) {
        makeVisibleOnlineAccountEntryFields();
        editUsername.setText(entry.getUsername());
        editPassword.setText(entry.getPassword());
        editAddress.setText(entry.getAddress());
        editSecretOne.setText(entry.getSecretOne());
        editSecretTwo.setText(entry.getSecretTwo());
        editAnswerOne.setText(entry.getAnswerOne());
        editAnswerTwo.setText(entry.getAnswerTwo());
    }

    private void initializeVehicleEntry(Entry entry) {
        makeVisibleVehicleEntryFields();
        editLicensePlate.setText(entry.getLicensePlate());
        editIdNumber.setText(entry.getIdNumber());
        editPurchaseDate.setText(entry.getPurchaseDate());
        editTireSize.setText(entry.getTireSize());
        editProductionDate.setText(entry.getProductionDate());
        editCM3.setText(entry.getCm3());
        editPower.setText(entry.getPower());
        editWeight.setText(entry.getWeight());
        editRegistrationDocNumber.setText(entry.getRegistrationDocNumber());
    }

    /**
     * Both steps look up views in the layout installed by setContentView, so that call must come
     * first.
     */
    private void bindComponents() {
        bindContainers();
        bindWidgets();
    }

    private void bindContainers() {
        usernameContainer = findViewById(R.id.activity_entry_container_username);
        passwordContainer = findViewById(R.id.activity_entry_container_password);
        nameContainer = findViewById(R.id.activity_entry_container_name);
        numberContainer = findViewById(R.id.activity_entry_container_number);
        addressContainer = findViewById(R.id.activity_entry_container_address);
        bankContainer = findViewById(R.id.activity_entry_container_bank);
        bankAccountContainer = findViewById(R.id.activity_entry_container_bank_account);
        creditCardContainer = findViewById(R.id.activity_entry_container_credit_card);
        emailAccountContainer = findViewById(R.id.activity_entry_container_email_account);
        identityCardContainer = findViewById(R.id.activity_entry_container_identity_card);
        expiryDateContainer = findViewById(R.id.activity_entry_container_expiry_date);
        secretsContainer = findViewById(R.id.activity_entry_container_secrets);
        vehicleContainer = findViewById(R.id.activity_entry_container_vehicle);
        codeContainer = findViewById(R.id.activity_entry_container_code);
        additionalInfoContainer = findViewById(R.id.activity_entry_container_additional_info);
    }

    @SuppressLint("CutPasteId")
    private void bindWidgets() {
        // The checkbox is kept only as a local variable; its listener acts on editPassword through
        // the outer instance.
        CheckBox passwordCheckbox = findViewById(R.id.activity_entry_password_checkbox);
        passwordCheckbox.setOnCheckedChangeListener(new PasswordCheckChanged());

        editTitle = findViewById(R.id.activity_entry_title);
        editUsername = findViewById(R.id.activity_entry_username);
        editPassword = findViewById(R.id.activity_entry_password);
        editName = findViewById(R.id.activity_entry_name);
        editNumber = findViewById(R.id.activity_entry_number);
        editAddress = findViewById(R.id.activity_entry_address);
        // LinkMovementMethod lets clickable spans in the address text react to taps.
        // disableAddressEditing removes focusability in the read-only presentation so a tap
        // reaches those spans instead of starting an edit.
        editAddress.setMovementMethod(LinkMovementMethod.getInstance());
        editBank = findViewById(R.id.activity_entry_bank);
        editAccountHolderName = findViewById(R.id.activity_entry_account_holder_name);
        editAccountNumber = findViewById(R.id.activity_entry_account_number);
        editRoutingTransferNumber = findViewById(R.id.activity_entry_routing_transfer_number);
        editIbanNumber = findViewById(R.id.activity_entry_iban_number);
        editSwiftBicCode = findViewById(R.id.activity_entry_swift_bic_code);
        editCardHolderName = findViewById(R.id.activity_entry_card_holder_name);
        editCardType = findViewById(R.id.activity_entry_card_type);
        editCardNumber = findViewById(R.id.activity_entry_card_number);
        editCcvCode = findViewById(R.id.activity_entry_ccv_code);
        editImapServer = findViewById(R.id.activity_entry_imap_server);
        editImapPort = findViewById(R.id.activity_entry_imap_port);
        editPopServer = findViewById(R.id.activity_entry_pop_server);
        editPopPort = findViewById(R.id.activity_entry_pop_port);
        editMothersMaidenName = findViewById(R.id.activity_entry_mothers_maiden_name);
        editIssueDate = findViewById(R.id.activity_entry_issue_date);
        // Each date field registers onFocusChange, so focusing it opens a picker.
        editIssueDate.setOnFocusChangeListener(this);
        editIssueAuthority = findViewById(R.id.activity_entry_issue_authority);
        editExpiryDate = findViewById(R.id.activity_entry_expiry_date);
        editExpiryDate.setOnFocusChangeListener(this);
        editSecretOne = findViewById(R.id.activity_entry_secret_one);
        editSecretTwo = findViewById(R.id.activity_entry_secret_two);
        editAnswerOne = findViewById(R.id.activity_entry_answer_one);
        editAnswerTwo = findViewById(R.id.activity_entry_answer_two);
        editLicensePlate = findViewById(R.id.activity_entry_license_plate);
        editIdNumber = findViewById(R.id.activity_entry_id_number);
        editPurchaseDate = findViewById(R.id.activity_entry_purchase_date);
        editPurchaseDate.setOnFocusChangeListener(this);
        editTireSize = findViewById(R.id.activity_entry_tire_size);
        editProductionDate = findViewById(R.id.activity_entry_production_date);
        editProductionDate.setOnFocusChangeListener(this);
        editCM3 = findViewById(R.id.activity_entry_cm3);
        editPower = findViewById(R.id.activity_entry_power);
        editWeight = findViewById(R.id.activity_entry_weight);
        editRegistrationDocNumber = findViewById(R.id.activity_entry_registration_doc_number);
        editCode = findViewById(R.id.activity_entry_code);
        editAdditionalInformation = findViewById(R.id.activity_entry_additional_info);
        editNote = findViewById(R.id.activity_entry_note);

        buttonPasswordGenerator = findViewById(R.id.activity_entry_password_generator);
        // The password field gets no click listener here; enablePasswordCopying adds one only
        // outside Create mode.
        buttonPasswordGenerator.setOnClickListener(this);
    }

    /**
     * Only ever sets VISIBLE, and no container is hidden again by this class. The containers
     * revealed are those of the single category chosen at start.
     */
    private void makeVisible(View container) {
        container.setVisibility(View.VISIBLE);
    }

    private void makeVisibleAccessCodeEntryFields() {
        makeVisible(codeContainer);
    }

    private void makeVisibleBankAccountEntryFields() {
        makeVisible(bankContainer);
        makeVisible(bankAccountContainer);
    }

    private void makeVisibleCreditCardEntryFields() {
        makeVisible(passwordContainer);
        makeVisible(bankContainer);
        makeVisible(creditCardContainer);
        makeVisible(expiryDateContainer);
    }

    private void makeVisibleDevicesEntryFields() {
        makeVisible(usernameContainer);
        makeVisible(passwordContainer);
        makeVisible(codeContainer);
    }

    /**
     * Shows the shared secrets container, then hides its second secret and answer rows by id. This
     * leaves email accounts with one question and answer pair.
     */
    @SuppressLint("CutPasteId")
    private void makeVisibleEmailAccountEntryFields() {
        makeVisible(usernameContainer);
        makeVisible(passwordContainer);
        makeVisible(addressContainer);
        makeVisible(secretsContainer);
        findViewById(R.id.activity_entry_secret_two_container).setVisibility(View.GONE);
        findViewById(R.id.activity_entry_answer_two_container).setVisibility(View.GONE);
        makeVisible(emailAccountContainer);
    }

    private void makeVisibleGeneralEntryFields() {
        makeVisible(usernameContainer);
        makeVisible(passwordContainer);
        makeVisible(addressContainer);
        makeVisible(additionalInfoContainer);
    }

    private void makeVisibleIdentityCardEntryFields() {
        makeVisible(nameContainer);
        makeVisible(numberContainer);
        makeVisible(addressContainer);
        makeVisible(identityCardContainer);
        makeVisible(expiryDateContainer);
    }

    private void makeVisibleOnlineAccountEntryFields() {
        makeVisible(usernameContainer);
        makeVisible(passwordContainer);
        makeVisible(addressContainer);
        makeVisible(secretsContainer);
    }

    private void makeVisibleVehicleEntryFields() {
        makeVisible(vehicleContainer);
    }

    /**
     * Enables every input, not just the visible ones. Hidden containers stay hidden, so nothing
     * new appears. The address goes through enableAddressEditing to restore the focusability
     * removed in the read-only presentation.
     */
    private void enableEditing() {
        editTitle.setEnabled(true);
        editUsername.setEnabled(true);
        editPassword.setEnabled(true);
        editName.setEnabled(true);
        editNumber.setEnabled(true);
        enableAddressEditing();
        editBank.setEnabled(true);
        editAccountHolderName.setEnabled(true);
        editAccountNumber.setEnabled(true);
        editRoutingTransferNumber.setEnabled(true);
        editIbanNumber.setEnabled(true);
        editSwiftBicCode.setEnabled(true);
        editCardHolderName.setEnabled(true);
        editCardType.setEnabled(true);
        editCardNumber.setEnabled(true);
        editCcvCode.setEnabled(true);
        editImapServer.setEnabled(true);
        editImapPort.setEnabled(true);
        editPopServer.setEnabled(true);
        editPopPort.setEnabled(true);
        editMothersMaidenName.setEnabled(true);
        editIssueDate.setEnabled(true);
        editIssueAuthority.setEnabled(true);
        editExpiryDate.setEnabled(true);
        editSecretOne.setEnabled(true);
        editSecretTwo.setEnabled(true);
        editAnswerOne.setEnabled(true);
        editAnswerTwo.setEnabled(true);
        editLicensePlate.setEnabled(true);
        editIdNumber.setEnabled(true);
        editPurchaseDate.setEnabled(true);
        editTireSize.setEnabled(true);
        editProductionDate.setEnabled(true);
        editCM3.setEnabled(true);
        editPower.setEnabled(true);
        editWeight.setEnabled(true);
        editRegistrationDocNumber.setEnabled(true);
        editCode.setEnabled(true);
        editAdditionalInformation.setEnabled(true);
        editNote.setEnabled(true);
    }

    /**
     * Making the field non-focusable means a tap raises onClick instead of focusing it, and
     * onClick then copies the text.
     */
    private void enablePasswordCopying() {
        editPassword.setFocusable(false);
        editPassword.setOnClickListener(this);
    }

    /**
     * Restores both focus flags, because setFocusable(false) also clears focus-in-touch-mode, and
     * removes the copy-on-tap listener.
     */
    private void disablePasswordCopying() {
        editPassword.setFocusable(true);
        editPassword.setFocusableInTouchMode(true);
        editPassword.setOnClickListener(null);
    }

    /**
     * Only focusability is removed, so the address text stays readable and tappable while it
     * cannot be edited.
     */
    private void disableAddressEditing() {
        editAddress.setFocusable(false);
    }

    private void enableAddressEditing() {
        editAddress.setFocusable(true);
        editAddress.setFocusableInTouchMode(true);
    }

    /**
     * Copies every field into tmpEntry as a string. An untouched or hidden field yields an empty
     * string for its property.
     */
    private void collectData() {
        tmpEntry.setTitle(editTitle.getText().toString());
        tmpEntry.setUsername(editUsername.getText().toString());
        tmpEntry.setPassword(editPassword.getText().toString());
        tmpEntry.setName(editName.getText().toString());
        tmpEntry.setNumber(editNumber.getText().toString());
        tmpEntry.setAddress(editAddress.getText().toString());
        tmpEntry.setBank(editBank.getText().toString());
        tmpEntry.setAccountHolderName(editAccountHolderName.getText().toString());
        tmpEntry.setAccountNumber(editAccountNumber.getText().toString());
        tmpEntry.setRoutingTransferNumber(editRoutingTransferNumber.getText().toString());
        tmpEntry.setIbanNumber(editIbanNumber.getText().toString());
        tmpEntry.setSwiftBicCode(editSwiftBicCode.getText().toString());
        tmpEntry.setCardHolderName(editCardHolderName.getText().toString());
        tmpEntry.setCardType(editCardType.getText().toString());
        tmpEntry.setCardNumber(editCardNumber.getText().toString());
        tmpEntry.setCcvCode(editCcvCode.getText().toString());
        tmpEntry.setImapServer(editImapServer.getText().toString());
        tmpEntry.setImapPort(editImapPort.getText().toString());
        tmpEntry.setPopServer(editPopServer.getText().toString());
        tmpEntry.setPopPort(editPopPort.getText().toString());
        tmpEntry.setMothersMaidenName(editMothersMaidenName.getText().toString());
        tmpEntry.setIssueDate(editIssueDate.getText().toString());
        tmpEntry.setIssueAuthority(editIssueAuthority.getText().toString());
        tmpEntry.setExpiryDate(editExpiryDate.getText().toString());
        tmpEntry.setSecretOne(editSecretOne.getText().toString());
        tmpEntry.setSecretTwo(editSecretTwo.getText().toString());
        tmpEntry.setAnswerOne(editAnswerOne.getText().toString());
        tmpEntry.setAnswerTwo(editAnswerTwo.getText().toString());
        tmpEntry.setLicensePlate(editLicensePlate.getText().toString());
        tmpEntry.setIdNumber(editIdNumber.getText().toString());
        tmpEntry.setPurchaseDate(editPurchaseDate.getText().toString());
        tmpEntry.setTireSize(editTireSize.getText().toString());
        tmpEntry.setProductionDate(editProductionDate.getText().toString());
        tmpEntry.setCm3(editCM3.getText().toString());
        tmpEntry.setPower(editPower.getText().toString());
        tmpEntry.setWeight(editWeight.getText().toString());
        tmpEntry.setRegistrationDocNumber(editRegistrationDocNumber.getText().toString());
        tmpEntry.setCode(editCode.getText().toString());
        tmpEntry.setAdditionalInformation(editAdditionalInformation.getText().toString());
        tmpEntry.setNote(editNote.getText().toString());
    }

    private void sendMessage(Message message) {
        // With no connected service the message is silently dropped: no spinner, no toast, and the
        // activity stays open.
        if(messenger == null) {
            return;
        }

        // The spinner is turned on before sending. The success and error receivers turn it off,
        // and a RemoteException turns it off here.
        setProgressBarIndeterminateVisibility(true);

        try {
            messenger.send(message);
        } catch (RemoteException exception) {
            Log.e("JALDEVAN_DEBUG", exception.getMessage());
            setProgressBarIndeterminateVisibility(false);
        }
    }

    private void sendUploadFile() throws Exception {
        // Collects the locker's folder id, the managed database's name and file id, and the full
        // database content. The content passes through CseHelper.encryptIfCse with the name as its
        // second argument.
        long folderId = PasswordLocker.getInstance().getLockerFolderId();
        String title = PasswordLocker.getInstance().getManagedDatabase().getName();
        long fileId = PasswordLocker.getInstance().getManagedDatabase().getFileId();
        String content = CseHelper.encryptIfCse(PasswordLocker.getInstance().getManagedDatabaseContent(), title);

        Bundle data = new Bundle();
        // These bundle keys must match those read by the service handling FILE_STORAGE_UPLOAD_FILE.
        data.putLong("FOLDER_ID", folderId);
        data.putString("NAME", title);
        data.putLong("FILE_ID", fileId);
        data.putString("FILE", content);

        // No target handler is given because the message travels through messenger. Its what code
        // is the value both receivers match against the MESSAGE extra.
        Message message = Message.obtain(null, CommandType.FILE_STORAGE_UPLOAD_FILE);
        message.setData(data);

        sendMessage(message);
    }

    private void tryToUpload() {
        try {
            // Any exception from reading the database, transforming the content or building the
            // message lands in the catch. The in-memory change made just before stays in place.
            sendUploadFile();
        } catch (Exception exception) {
            Log.e("JALDEVAN_DEBUG", exception.getMessage());
            // The user sees only a toast, and the activity stays open because no receiver will
            // fire.
            Toast.makeText(this, R.string.error_cant_save_db, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The positive button discards unsaved input by finishing. The negative button closes the
     * dialog and keeps editing.
     */
    private void showCancellationAlert() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.entry_alert_title)
                .setMessage(R.string.entry_alert_message)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    private void exit() {
        // View mode has nothing unsaved and leaves directly; Create and Edit modes ask first.
        if (mode == Mode.View) {
            finish();
        } else {
            showCancellationAlert();
        }
    }

    /**
     * Hints are blanked in the read-only presentation so empty fields show nothing instead of
     * placeholder text. They are not restored when editing starts.
     */
    private void hideHints() {
        editTitle.setHint("");
        editUsername.setHint("");
        editPassword.setHint("");
        editName.setHint("");
        editNumber.setHint("");
        editAddress.setHint("");
        editBank.setHint("");
        editAccountHolderName.setHint("");
        editAccountNumber.setHint("");
        editRoutingTransferNumber.setHint("");
        editIbanNumber.setHint("");
        editSwiftBicCode.setHint("");
        editCardHolderName.setHint("");
        editCardType.setHint("");
        editCardNumber.setHint("");
        editCcvCode.setHint("");
        editImapServer.setHint("");
        editImapPort.setHint("");
        editPopServer.setHint("");
        editPopPort.setHint("");
        editMothersMaidenName.setHint("");
        editIssueDate.setHint("");
        editIssueAuthority.setHint("");
        editExpiryDate.setHint("");
        editSecretOne.setHint("");
        editSecretTwo.setHint("");
        editAnswerOne.setHint("");
        editAnswerTwo.setHint("");
        editLicensePlate.setHint("");
        editIdNumber.setHint("");
        editPurchaseDate.setHint("");
        editTireSize.setHint("");
        editProductionDate.setHint("");
        editCM3.setHint("");
        editPower.setHint("");
        editWeight.setHint("");
        editRegistrationDocNumber.setHint("");
        editCode.setHint("");
        editAdditionalInformation.setHint("");
        editNote.setHint("");
    }

    /**
     * Overwrites only the year, month and day of the shared calendar; the time of day set by
     * showDatePicker remains, but neither date format prints it. monthOfYear is zero-based like
     * Calendar.MONTH, so it is passed through unchanged.
     */
    private Date getDateByValues(int year, int monthOfYear, int dayOfMonth) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return calendar.getTime();
    }

    private void showExpiryDatePicker() {
        // Credit cards use the month/year format, while every other category writes a full date
        // into the same expiry field.
        if (category instanceof CreditCardsCategory) {
            showDatePicker(new ShortDatePickerDialogCallback(editExpiryDate));
        } else {
            showDatePicker(new SimpleDatePickerDialogCallback(editExpiryDate));
        }
    }

    private void showIssueDatePicker() {
        showDatePicker(new SimpleDatePickerDialogCallback(editIssueDate));
    }

    private void showProductionDatePicker() {
        showDatePicker(new SimpleDatePickerDialogCallback(editProductionDate));
    }

    private void showPurchaseDatePicker() {
        showDatePicker(new SimpleDatePickerDialogCallback(editPurchaseDate));
    }

    private void showDatePicker(DatePickerDialog.OnDateSetListener listener) {
        // Resets the shared calendar to the current moment, so every picker opens on today
        // regardless of earlier picks or the field's current text.
        calendar.setTime(new Date());

        // Year, month and day are read from the freshly reset calendar, so the month argument is
        // already zero-based as the dialog expects.
        DatePickerDialog dialog = new DatePickerDialog(this, listener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        dialog.show();
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Does nothing when no view has focus, since there is then no window token to pass.
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void showKeyboard() {
        // Focus moves to the title first, so the forced soft input targets it when View switches
        // to Edit.
        editTitle.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editTitle, InputMethodManager.SHOW_FORCED);
    }
}
