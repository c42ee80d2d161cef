/*
 * Lists the aliases from the cached login response and lets the user attach a public key to each
 * one, either by picking any file or by generating a key pair in another activity, then uploads
 * the keyed aliases with a password. Each row's buttons record that row in the adapter's selected
 * position before launching a request, and onActivityResult later writes the returned key text
 * onto that same alias. Uploads go as a Message through a Messenger to a bound service, and
 * replies arrive as app-local broadcasts that hide the spinner. The service binding and both
 * receivers exist only between onResume and onPause.
 */
package com.jaldevan.secure.email.ui.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.CseAliasCollection;
import com.jaldevan.secure.email.confideskserverapi.models.CseAlias;
import com.jaldevan.secure.email.confideskserverapi.models.Error;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.UIHelper;
import com.jaldevan.secure.email.ui.dialogs.InputDialog;
import com.jaldevan.secure.email.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class NewAliasesActivity extends ListActivity implements View.OnClickListener {

    /**
     * Request code for the content picker; the key generator uses the literal 9999 instead, and
     * onActivityResult tells the two apart by these values.
     */
    private static final int OPEN_FILE_REQUEST = 7777;

    /**
     * Shown by sendMessage once a message is dispatched, and hidden by either receiver or after a
     * RemoteException.
     */
    private ProgressDialog progressDialog;

    private SuccessReceiver successReceiver;
    private ErrorReceiver errorReceiver;
    /**
     * Non-null only while the service is connected; before the first connection or after a
     * disconnect, sendMessage returns without sending.
     */
    private Messenger messenger;

    private Adapter adapter;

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait, while tablets keep free rotation.
        if (!UIHelper.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_new_aliases);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        initializeProgressDialog();

        successReceiver = new SuccessReceiver();
        errorReceiver = new ErrorReceiver();

        // The adapter is filled before it is attached, so a login response must already be cached
        // when this screen opens.
        prepareAdapter();
        setListAdapter(adapter);

        // button1 closes the screen; button2 asks for the password that starts the upload.
        findViewById(android.R.id.button1).setOnClickListener(this);
        findViewById(android.R.id.button2).setOnClickListener(this);
    }

    private void initializeProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.progress_wait));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding and registering here are paired with the undoing in onPause, so replies are
        // handled only while the screen is in front. RECEIVER_NOT_EXPORTED limits both receivers
        // to broadcasts from this app.
        bindService(new Intent(getApplicationContext(), JaldevanService.class), serviceConnection, BIND_AUTO_CREATE);
        ContextCompat.registerReceiver(this, successReceiver, new IntentFilter(Actions.SUCCESS), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, errorReceiver, new IntentFilter(Actions.ERROR), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay balanced with onResume, because unregistering a receiver that is not
        // registered throws.
        unbindService(serviceConnection);
        unregisterReceiver(successReceiver);
        unregisterReceiver(errorReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.button1:
                finish();
                break;
            case android.R.id.button2:
                requestPassword();
                break;
        }
    }

    private void requestPassword() {
        InputDialog input = new InputDialog(this);
        input.setTitle(R.string.input_title);
        input.setListener(new InputDialogListener());
        input.show();
    }

    private void uploadKeys(String password) {
        // Only aliases with a non-empty public key are sent; rows still showing the red label are
        // left out.
        CseAliasCollection aliases = adapter.getAliasesWithKeys();
        Bundle data = new Bundle();
        data.putString("PASSWORD", password);
        data.putSerializable("ALIASES_KEYS", aliases);

        // The password and aliases travel in the Message's data bundle under the keys the service
        // reads for this command type.
        Message msg = Message.obtain(null, CommandType.SET_ALIASES_PUBLIC_KEYS);
        msg.setData(data);
        sendMessage(msg);
    }

    private void startKeyPairGenerator() {
        // Called only from the row's generate button, which sets the selected position first, so
        // the index is valid here.
        String aliasName = adapter.getItem(adapter.getSelectedItemPosition()).getName();
        Intent startKeyPairGenerator = new Intent(this, KeyPairGeneratorActivity.class);
        startKeyPairGenerator.putExtra("alias_name_extra", aliasName);
        // The generator answers with the path of the public key it wrote, read back in
        // onActivityResult under request code 9999.
        startActivityForResult(startKeyPairGenerator, 9999);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. Both branches rely on the adapter's selected position
        // still pointing at the row that launched the request.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case OPEN_FILE_REQUEST:
                    proceedOpenedFile(data);
                    break;
                case 9999:
                    // The generator returns a plain file path, so it is wrapped as a file Uri and
                    // read through the same ContentResolver path as a picked file.
                    String keyFilePath = data.getStringExtra("public_key_extra");
                    readFileAndUpdateAdapter(Uri.fromFile(new File(keyFilePath)));
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void proceedOpenedFile(Intent data) {
        readFileAndUpdateAdapter(data.getData());
    }

    private void readFileAndUpdateAdapter(Uri file) {
        String content = tryToReadFileContent(file);
        updateAdapterItem(content);
    }

    /**
     * Nothing changes when no row was ever selected (-1) or the read failed (null), so a failed
     * read keeps the existing key. notifyDataSetChanged redraws the row, turning its label from
     * red to green.
     */
    private void updateAdapterItem(String content) {
        int position = adapter.getSelectedItemPosition();
        if (position >= 0 && content != null) {
            adapter.getItem(position).setPublicKey(content);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null after logging and showing a toast on IOException; callers treat null as "leave
     * the alias as it is".
     */
    private String tryToReadFileContent(Uri file) {
        String content = null;
        try {
            content = readFile(file);
        } catch (IOException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
            Toast.makeText(this, R.string.toast_can_not_read_file, Toast.LENGTH_SHORT).show();
        }
        return content;
    }

    private String readFile(Uri file) throws IOException {
        // The whole stream content becomes the key text; it is stored without any check of its
        // format.
        return FileUtils.convertStreamToString(getContentResolver().openInputStream(file));
    }

    private void prepareAdapter() {
        adapter = new Adapter(this, R.layout.list_item_new_alias);
        // The cached alias collection is added directly, so setPublicKey later changes the same
        // alias objects the cache refers to.
        CseAliasCollection cseAliases = CacheManager.getInstance().getLoginResponse().getCseAliases();
        adapter.addAll(cseAliases);
    }

    private void requestFile() {
        // Any MIME type is accepted, so the user can pick any file as the key source.
        Intent requestFile = new Intent(Intent.ACTION_GET_CONTENT);
        requestFile.setType("*/*");
        startActivityForResult(requestFile, OPEN_FILE_REQUEST);
    }

    private void sendMessage(Message message) {
        if (messenger == null) {
            return;
        }
        // The spinner stays up until a success or error broadcast hides it, or the send throws.
        progressDialog.show();
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
            progressDialog.hide();
        }
    }

    /**
     * The password typed in the dialog goes straight into uploadKeys.
     */
    private class InputDialogListener implements InputDialog.OnInputDoneListener {
        @Override
        public void onInputDone(String value) {
            uploadKeys(value);
        }
    }

    private class SuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The spinner is hidden for every success broadcast, even one meant for another
            // command.
            progressDialog.hide();

            Success response = (Success) intent.getSerializableExtra("EXTRA");
            // A broadcast without a Success extra is ignored once the spinner is hidden.
            if (response == null) {
                return;
            }
            int responseMessage = intent.getIntExtra("MESSAGE", -1);
            switch (responseMessage) {
                // Only a reply to the key upload closes the screen, after showing the server
                // message when it has one.
                case CommandType.SET_ALIASES_PUBLIC_KEYS:
                    if (!TextUtils.isEmpty(response.getFullMessage())) {
                        Toast.makeText(getApplicationContext(), response.getFullMessage(), Toast.LENGTH_SHORT).show();
                    }
                    finish();
                    break;
            }
        }
    }

    private class ErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On error the screen stays open, so the user can correct the keys or the password and
            // try again.
            progressDialog.hide();
            Error error = (Error) intent.getSerializableExtra("EXTRA");
            if (error != null && !TextUtils.isEmpty(error.getFullMessage())) {
                Toast.makeText(getApplicationContext(), error.getFullMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Holds the aliases and the index of the row whose open or generate button was last tapped, -1
     * until then.
     */
    class Adapter extends ArrayAdapter<CseAlias> {

        private int selectedItemPosition = -1;

        public Adapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled view and its holder when there is one, then binds the row's
            // current data.
            View view = setupView(convertView, parent);
            initializeView((ViewHolder) view.getTag(), position);
            return view;
        }

        public int getSelectedItemPosition() {
            return selectedItemPosition;
        }

        /**
         * Example: aliases A with a key, B with an empty key and C with a key give a collection
         * holding A and C, in list order.
         */
        public CseAliasCollection getAliasesWithKeys() {
            CseAliasCollection aliases = new CseAliasCollection();
            CseAlias alias;
            for (int i = 0; i < getCount(); i++) {
                alias = getItem(i);
                if (!TextUtils.isEmpty(alias.getPublicKey())) {
                    aliases.add(alias);
                }
            }
            return aliases;
        }

        private void initializeView(ViewHolder holder, int position) {
            CseAlias alias = getItem(position);
            holder.name.setText(alias.getName());

            String keyText;
            int color;
            // An empty or null key shows the missing-key text in red; any other value shows the
            // key text in green.
            if (TextUtils.isEmpty(alias.getPublicKey())) {
                keyText = getContext().getString(R.string.no_public_key);
                color = Color.RED;
            } else {
                keyText = getContext().getString(R.string.public_key);
                color = Color.GREEN;
            }

            holder.key.setText(keyText);
            holder.key.setTextColor(color);

            // A new listener is built on every bind, so a recycled view always carries the
            // position it currently shows, not an old one.
            View.OnClickListener listener = new ActionsClickListener(position);
            holder.open.setOnClickListener(listener);
            holder.generate.setOnClickListener(listener);
        }

        private View setupView(View view, ViewGroup parent) {
            // Inflates only when the list has no view to recycle; the holder is built once per
            // view and kept as its tag.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_item_new_alias, parent, false);
            }
            if (view.getTag() == null) {
                ViewHolder holder = new ViewHolder();
                holder.name = view.findViewById(R.id.list_item_new_alias_name);
                holder.key = view.findViewById(R.id.list_item_new_alias_key);

                holder.open = view.findViewById(R.id.list_item_new_alias_open);
                holder.generate = view.findViewById(R.id.list_item_new_alias_generate);

                view.setTag(holder);
            }
            return view;
        }

        class ViewHolder {
            TextView name;
            TextView key;

            ImageButton open;
            ImageButton generate;
        }

        // Remembers the row so the opened or generated key is stored on that alias
        class ActionsClickListener implements View.OnClickListener {

            private int position;

            ActionsClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // Both buttons store the row before starting their request, because the result
                // comes back asynchronously through onActivityResult.
                switch (v.getId()) {
                    case R.id.list_item_new_alias_open:
                        selectedItemPosition = position;
                        requestFile();
                        break;
                    case R.id.list_item_new_alias_generate:
                        selectedItemPosition = position;
                        startKeyPairGenerator();
                        break;
                }
            }
        }
    }
}
