/*
 * Runs the app's start-up gate. It obtains runtime permissions and an account email, checks the
 * device licence with the server, offers an app upgrade, then starts background initialization and
 * database cleanup, and finally offers map file updates before the user can continue to
 * ITripActivity. Control moves through a chain of asynchronous callbacks: initializeApp leads to
 * authenticate, which goes on to checkAppVersion unless the server reports state 0, and
 * checkAppVersion either shows the upgrade dialog or calls runInitTasks. Worker progress arrives
 * through the shared DataViewModel; reaching 100 triggers checkMapsVersions and reveals the
 * continue button. Dialog fragments report the user's choices back through the listener methods
 * implemented here.
 */
package ibc.mobile.sport;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.common.AccountPicker;
import com.google.gson.Gson;

import ibc.mobile.sport.Interfaces.ISportRestApi;
import ibc.mobile.sport.Interfaces.MapRestApi;
import ibc.mobile.sport.dialogs.AvailableUpdatesDialogFragment;
import ibc.mobile.sport.dialogs.DownloadPackageDialogFragment;
import ibc.mobile.sport.dialogs.DownloadedPackageDialogFragment;
import ibc.mobile.sport.dialogs.MessageDialogFragment;
import ibc.mobile.sport.dialogs.NotAuthenticatedDialogFragment;
import ibc.mobile.sport.fragments.UpdateUserDataDialogFragment;
import ibc.mobile.sport.helpers.NotificationHelper;
import ibc.mobile.sport.pojo.AuthPacket;
import ibc.mobile.sport.pojo.PreferencePacket;
import ibc.mobile.sport.pojo.ProfileModel;
import ibc.mobile.sport.pojo.RemoteVersion;
import ibc.mobile.sport.pojo.ResultPacket;
import ibc.mobile.sport.pojo.ServerMapfile;
import ibc.mobile.sport.pojo.ServerMapfiles;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.Constants;
import ibc.mobile.sport.utils.ITripRetrofitInstance;
import ibc.mobile.sport.utils.MapRetrofitInstance;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.utils.RandomString;
import ibc.mobile.sport.viewmodels.DataViewModel;
import ibc.mobile.sport.workers.CleanDatabaseWorker;
import ibc.mobile.sport.workers.DownloadWorker;
import ibc.mobile.sport.workers.InitializationWorker;
import ibc.mobile.sport.workers.UpgradeWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Each implemented listener interface is called back by the dialog fragment of the same name. The
 * fragments are added by tag in the open*Dialog helpers, onNewVersion and checkMapsVersions, so
 * their results come back into this activity's flow.
 */
public class SplashActivity extends AppCompatActivity implements NotAuthenticatedDialogFragment.NotAuthenticatedListener,
        UpdateUserDataDialogFragment.UpdateUserListener,
        DownloadPackageDialogFragment.DownloadPackageListener,
        DownloadedPackageDialogFragment.DownloadedPackageListener,
        AvailableUpdatesDialogFragment.AvailableUpdatesListener {
    /**
     * Request code passed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult; any other code is ignored there.
     */
    public static final int ITRIP_PERMISSIONS = 1;

    private static final String IS_VALID = "isValid";
    private static final String ITRIP_VALID = "iTripValid";
    /**
     * Name of the SharedPreferences file that holds the generated serial, the chosen email, the
     * licence validity flag and the user name; other classes can open the same file through this
     * public name.
     */
    public static final String ITRIP_VALID_PREFS = "iTripValidPrefs";

    public static final String MAPFILES_PREFS = "mapfilesPrefs";

    public static final String SERIAL = "serial";
    private static final String ITRIP_NAME = "nombre";
    public static final String EMAIL = "email";

    /**
     * Bundle key under which onSaveInstanceState stores initCompleted, so a recreated activity
     * shows the continue button without waiting for progress again.
     */
    public static final String INIT_COMPLETED = "initCompleted";

    public static final String FRAGMENT_INIT_TAG = "init_task_fragment";
    public static final String FRAGMENT_VERSION_TAG = "version_task_fragment";

    private static final String QUOTA_FULL_DIALOG_TAG = "fragment_quota_full_dialog";
    private static final String NOT_AUTHENTICATED_DIALOG_TAG = "fragment_not_registered_dialog";
    private static final String UPDATE_USER_DIALOG_TAG = "fragment_update_user_dialog";
    private static final String DOWNLOAD_PACKAGE_DIALOG_TAG = "fragment_download_package_dialog";
    private static final String AVAILABLE_UPDATES_DIALOG_TAG = "fragment_available_updates_dialog";
    public static final String CONFIRM_INSTALL_DIALOG_TAG = "fragment_confirm_install_dialog";
    private static final String MESSAGE_DIALOG_TAG = "fragment_message_dialog";

    /**
     * Preference file whose per-mapfile long values copyMapfile resets to 0 after a map has been
     * copied into place.
     */
    private static final String DOWNLOAD_PREFS = "downloadPrefs";
    private static final String DOWNLOAD_ID = "downloadId";
    private static final String PERMISSIONS_PREFS = "permissionsPrefs";
    /**
     * Number of times the permission request was refused; once it reaches 2,
     * checkAndRequestPermissions sends the user to system settings instead of asking again.
     */
    private static final String DENIED_COUNT = "deniedCount";

    private static final String VERSION_NAME = "versionName";
    /**
     * Used as the day-of-month part when the installed versionName is parsed into a date in
     * onCreate.
     */
    private static final String BREAK_DAY = "20";

    public static final String DAYNIGHT_SETTING = "dayNightSetting";
    /**
     * Key read in onCreate for the stored AppCompatDelegate night mode; when it is absent, -1
     * (MODE_NIGHT_FOLLOW_SYSTEM) applies.
     */
    public static final String NIGHT_MODE = "night_mode";

    /**
     * Unique WorkManager names for the database-cleanup and initialization workers. runInitTasks
     * cancels and re-enqueues under these names, so at most one of each is queued at a time.
     */
    private static final String CLEAN_WORK = "cleanWork";
    private static final String INIT_WORK = "initWork";

    private static final String UPGRADE_URL = "https://maps.example";
    /**
     * Unique work name for the APK download; onInitDownloadPackage replaces any earlier upgrade
     * download under this name.
     */
    private static final String UPGRADE_APP_TAG = "app_upgrade";
    private static final int MANAGE_ALL_FILES = 99;
    /**
     * Request code for the account picker; onActivityResult treats every other outcome as a reason
     * to close the splash screen.
     */
    private static final int REQUEST_CODE_EMAIL = 1;

    private static final int REQUEST_CODE_CREATE_APP_FOLDER = 2;
    private static final int REQUEST_CODE_MP = 20; // Código de solicitud para el resultado de MP
    private static final String MP_RESPONSE_TAG = "mp_response_tag"; // Tag para logging

    /**
     * Wraps the ITRIP_VALID_PREFS file; IS_VALID in it decides whether runInitTasks starts the
     * workers or only shows a registration message.
     */
    private PreferencesFacade validationPrefs;
    private PreferencesFacade downloadPrefs;
    private PreferencesFacade permissionsPrefs;
    private PreferencesFacade profilePrefs;
    private PreferencesFacade dayNightPrefs;

    private DownloadManager downloadManager;

    private FragmentManager fm;

    private Button continueButton;

    private ImageView backupView;

    private TextView iniTextView;
    private ProgressBar initProgressBar;
    private TextView progressView;

    /**
     * Set by checkAppVersion when the server's version number is greater than the installed
     * versionCode; nothing shown here resets it to false.
     */
    private boolean newVersion = false;

    TextView serialView;
    TextView manufacturerView;
    TextView modelView;
    TextView emailTextView;

    /**
     * Device identifier sent to the server in authenticate. It is read from validationPrefs and
     * generated once when empty, so it stays the same across launches.
     */
    private String currentSerial = "";

    private long splashDelay = 1000;
    boolean mBound = false;

    private MainViewModel mainViewModel;
    private DataViewModel dataViewModel;

    /**
     * True once initialization progress has reached 100, or restored from the saved state after a
     * rotation.
     */
    boolean initCompleted = false;
    private AsyncTask<Void, Void, Boolean> downloadProgressTask;

    boolean downloading = false;
    boolean askForInstall = false;

    /**
     * Static holder for the server map list; the local variable of the same name inside
     * checkMapsVersions shadows it.
     */
    public static ServerMapfiles mapfiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode is applied before setContentView so that the layout is inflated with the
        // chosen theme.
        super.onCreate(savedInstanceState);

        dayNightPrefs = new AndroidPreferences(getSharedPreferences(DAYNIGHT_SETTING, Context.MODE_PRIVATE));
        AppCompatDelegate.setDefaultNightMode(dayNightPrefs.getInt(NIGHT_MODE, -1));

        setContentView(R.layout.activity_splash_new);

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O onward, and creating them again with
            // the same ids is harmless, so this runs on every launch.
            NotificationHelper.createServiceChannel(getApplicationContext());
            NotificationHelper.createDownloadChannel(getApplicationContext());
        }

        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);
        ITripApplication application = (ITripApplication) getApplication();
        // Scoped to the application through its ViewModelStoreOwner and custom factory, not to
        // this activity, so workers and other screens see the same progress, backup and upgrade
        // LiveData, and the state survives a rotation.
        dataViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(DataViewModel.class);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth = outMetrics.widthPixels / density;
        // Separate preference files keep download markers and the permission-denial counter apart
        // from the validation data.
        downloadPrefs = new AndroidPreferences(getSharedPreferences(DOWNLOAD_PREFS, Context.MODE_PRIVATE));
        permissionsPrefs = new AndroidPreferences(getSharedPreferences(PERMISSIONS_PREFS, Context.MODE_PRIVATE));
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        fm = getSupportFragmentManager();

        continueButton = findViewById(R.id.continueButton);

        backupView = findViewById(R.id.backupView);

        initProgressBar = findViewById(R.id.initProgressBar);
        iniTextView = findViewById(R.id.iniTextView);
        progressView = findViewById((R.id.progressView));

        PreferencesFacade sharedPreferences = new AndroidPreferences(getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE));

        validationPrefs = new AndroidPreferences(getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE));
        profilePrefs = new AndroidPreferences(getSharedPreferences("profilePrefs", Context.MODE_PRIVATE));

        // On the first run no serial is stored, so a 12-character alphanumeric string is generated
        // and saved at once; every later launch and every auth call reuses it.
        currentSerial = validationPrefs.getString(SERIAL, "");
        if (currentSerial.equals("")) {
            currentSerial = RandomString.getAlphaNumericString(12);
            validationPrefs.putString(SERIAL, currentSerial);
            validationPrefs.save();
        }

        serialView = findViewById(R.id.itripSerialView);
        manufacturerView = findViewById(R.id.manufacturerView);
        modelView = findViewById(R.id.modelView);
        emailTextView = findViewById(R.id.emailTextView);

        // The hardware serial is shown only when the platform reports one; when it returns
        // Build.UNKNOWN, the generated serial from preferences is shown instead.
        serialView.setText(!Build.SERIAL.equals(Build.UNKNOWN)?Build.SERIAL:validationPrefs.getString(SERIAL, Build.SERIAL));
        manufacturerView.setText(Build.MANUFACTURER);
        modelView.setText(Build.MODEL);
        emailTextView.setText(validationPrefs.getString(EMAIL, ""));

        TextView untilView = findViewById(R.id.itripUntilView);
        TextView releaseView = findViewById(R.id.releaseView);

        try {
            // versionName must have three underscore-separated parts. For a name A_B_C the string
            // B-A-20 is parsed as year-month-day, and the labels show A/B rC. A name with fewer
            // parts or a non-date layout throws, and the catch leaves both labels unchanged.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String[] splitted = pInfo.versionName.split("_");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date d = format.parse(splitted[1] + "-" + splitted[0] + "-" + BREAK_DAY);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            cal.add(Calendar.MONTH, 1);
            cal.getTime();
            untilView.setText(getResources().getString(R.string.msg_itrip_version) + " " + splitted[0] + "/" + splitted[1] + " r" + splitted[2]);
            releaseView.setText(" " + splitted[0] + "/" + splitted[1] + " r" + splitted[2]);
            releaseView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starts the whole chain: permissions, then the account email, then server authentication.
        // If permissions are missing this returns early and onRequestPermissionsResult calls it
        // again after a grant.
        initializeApp();

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // finish removes the splash screen from the back stack, so Back in ITripActivity
                // does not return here.
                Intent mainIntent = new Intent().setClass(SplashActivity.this, ITripActivity.class);
                startActivity(mainIntent);
                finish();
            }
        });

        backupView.setOnClickListener(v -> Toast.makeText(getApplicationContext(), "Copia de Seguridad iniciada...", Toast.LENGTH_LONG).show());

        // The backup flag is reset to false right after the toast, so a re-delivered true value
        // (for example after rotation) does not show the message twice.
        dataViewModel.getBackupState().observe(this, state -> {
            if (state) {
                Toast.makeText(getApplicationContext(), "Copia de Seguridad completada!", Toast.LENGTH_LONG).show();
                dataViewModel.setBackupState(false);
            }
        });

        // Progress values come from the initialization work through DataViewModel. At exactly 100
        // the map version check is started and the user is allowed to continue; values below 100
        // only update the bar and the percentage text.
        dataViewModel.getInitProgress().observe(this, progress -> {
            initProgressBar.setProgress(progress);
            progressView.setText(Integer.toString(progress) + "%");
            if (progress == 100) {
                checkMapsVersions();
                iniTextView.setText(getResources().getString(R.string.label_completed));
                initCompleted = true;
                continueButton.setVisibility(View.VISIBLE);
            }
        });

        // UpgradeWorker reports the downloaded APK name here; a null value means no finished
        // download, so the install dialog opens only for a real file name.
        dataViewModel.getUpgradeDownloaded().observe(this, fileName -> {
            if(fileName != null) {
                openInstallNowDialog(fileName);
            }
        });

        // Esto es para cuando se rote la pantalla
        if(savedInstanceState != null)
            if(savedInstanceState.getBoolean(SplashActivity.INIT_COMPLETED)) {
            // Restores the completed state after recreation, because the progress observer may not
            // deliver 100 again.
            initCompleted = true;
            continueButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates an app folder inside the public Documents directory through DocumentFile; it does
     * nothing when that directory is missing.
     */
    private void createAppFolder() {
        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if(downloadsFolder != null && downloadsFolder.exists()) {
            DocumentFile df =  DocumentFile.fromFile(downloadsFolder).createDirectory("ITrip3.8");
            if(df != null) {
                df.isDirectory();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than a picked account for REQUEST_CODE_EMAIL, including a cancelled
        // picker, closes the activity, because authentication needs an email.
        super.onActivityResult(requestCode, resultCode, data);

        // The chosen account name is saved before initializeApp is called again; that call now
        // finds an email and goes straight to authenticate instead of reopening the picker.
        if (requestCode == REQUEST_CODE_EMAIL && resultCode == RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            validationPrefs.putString(EMAIL, accountName);
            validationPrefs.save();
            emailTextView.setText(accountName);
            initializeApp();
        } else
            // Si no se elige la cuenta debemos salir de la app porque no habrá validación
            finish();
    }


    /**
     * Shows a "Not Registered" dialog.
     */
    private void openNotAuthenticatedDialog(AuthPacket authPacket) {
        // Network callbacks can arrive after the activity is finishing or destroyed, so the dialog
        // is added only while the activity is alive. commitAllowingStateLoss avoids the exception
        // thrown when a transaction is committed after onSaveInstanceState.
        if (!isFinishing() && !isDestroyed()) {
            try {
                // Create the fragment and show it as a dialog.
                DialogFragment newFragment = NotAuthenticatedDialogFragment.newInstance(
                        authPacket.getId(),
                        authPacket.getEmail(),
                        authPacket.getToken(),
                        authPacket.getBaseAmount(),
                        authPacket.getDiscountPercent(),
                        authPacket.getFinalAmount(),
                        authPacket.getContactPhone(),
                        authPacket.getName(),
                        authPacket.getPhone());

                // The fragment is added with a tag so handleIncomingIntent and
                // onContactRepresentative can find it later by NOT_AUTHENTICATED_DIALOG_TAG.
                androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(newFragment, NOT_AUTHENTICATED_DIALOG_TAG);
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                // Manejar la excepción de forma segura
                Log.e("ITrip", "Error al mostrar NotAuthenticatedDialog: " + e.getMessage());
            }
        }
    }

    /**
     * Shows a "Update User" dialog.
     */
    private void openUpdateUserDialogFragment(AuthPacket authPacket) {
        // Shown by authenticate when the server accepts the licence but the stored name or phone
        // is incomplete; the user's answer comes back through onUpdateUser.
        if (!isFinishing() && !isDestroyed()) {
            try {
                // Create the fragment and show it as a dialog.
                DialogFragment newFragment = UpdateUserDataDialogFragment.newInstance(
                        authPacket.getId(),
                        authPacket.getEmail(),
                        authPacket.getToken(),
                        authPacket.getContactPhone(),
                        authPacket.getName(),
                        authPacket.getPhone());

                androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(newFragment, UPDATE_USER_DIALOG_TAG);
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e("ITrip", "Error al mostrar UpdateUserDataDialog: " + e.getMessage());
            }
        }
    }

    /**
     * Generic title/body dialog. It uses the same liveness guard and state-loss-tolerant commit as
     * the other dialogs, because it is also opened from asynchronous callbacks.
     */
    private void openMessageDialog(String title, String body) {
        if (!isFinishing() && !isDestroyed()) {
            try {
                // Create the fragment and show it as a dialog.
                DialogFragment newFragment = MessageDialogFragment.newInstance(title, body);
                androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(newFragment, MESSAGE_DIALOG_TAG);
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e("ITrip", "Error al mostrar MessageDialog: " + e.getMessage());
            }
        }
    }

    @Override
    public void onUpdateUser(String nombre, String phone) {
        ISportRestApi restApi = ITripRetrofitInstance.getApiService();
        Call<ResultPacket> updateCall = restApi.updateUser(validationPrefs.getString(SplashActivity.EMAIL, ""), nombre, phone);

        updateCall.enqueue(new Callback<ResultPacket>() {
            @Override
            public void onResponse(Call<ResultPacket> call, retrofit2.Response<ResultPacket> response) {
                ResultPacket resultPacket = response.body();
                if (resultPacket != null) {
                    // Only the success flag is read; a failed update leaves local preferences and
                    // the UI unchanged.
                    resultPacket.getSuccess().booleanValue();
                }
            }

            @Override
            public void onFailure(Call<ResultPacket> call, Throwable t) {
            }
        });

    }

    /**
     * Activates the licence for the given id without payment. On state 1 it stores the same
     * validity, name and profile JSON that authenticate stores, then continues with the version
     * check.
     */
    @Override
    public void onFreeActivation(Integer id, String nombre, String phone) {
        ISportRestApi restApi = ITripRetrofitInstance.getApiService();
        Call<AuthPacket> updateCall = restApi.activate(id, validationPrefs.getString(SplashActivity.EMAIL, ""), nombre, phone);

        updateCall.enqueue(new Callback<AuthPacket>() {
            @Override
            public void onResponse(Call<AuthPacket> call, retrofit2.Response<AuthPacket> response) {
                AuthPacket authPacket = response.body();
                if (authPacket.getState().equals(1)) {
                    validationPrefs.putBoolean(IS_VALID, true);
                    // A missing name is stored as "No Name" so later readers of ITRIP_NAME always
                    // find a string.
                    validationPrefs.putString(ITRIP_NAME, authPacket.getName() != null ? authPacket.getName() : "No Name");
                    validationPrefs.save();

                    ProfileModel profileModel = new ProfileModel(authPacket.getEmail(), authPacket.getName(), authPacket.getPhone(), authPacket.getToken());
                    profileModel.setGroups(authPacket.getGroups());
                    Gson gson = new Gson();
                    String json = gson.toJson(profileModel);
                    profilePrefs.putString("profile_json", json);
                    profilePrefs.save();

                    // Continues the normal chain from the point authenticate would have reached
                    // after a successful login.
                    checkAppVersion();
                }
            }

            @Override
            public void onFailure(Call<AuthPacket> call, Throwable t) {
            }
        });
    }

    /**
     * Requests a payment preference for the licence id and opens its checkout URL. The profile
     * update at the end is sent at the same time; the two calls run in parallel and their order is
     * not fixed.
     */
    @Override
    public void onInitPayment(Integer id, String nombre, String phone) {
        ISportRestApi restApi = ITripRetrofitInstance.getApiService();
        Call<PreferencePacket> loginCall = restApi.getPaymentPreference(id);

        loginCall.enqueue(new Callback<PreferencePacket>() {
            @Override
            public void onResponse(Call<PreferencePacket> call, retrofit2.Response<PreferencePacket> response) {
                PreferencePacket preferencePacket = response.body();
                if (preferencePacket.getSuccess()) {
                    String link = preferencePacket.getInitPoint();
                    launchMercadoPagoCheckout(link);
                }
            }

            @Override
            public void onFailure(Call<PreferencePacket> call, Throwable t) {
            }
        });
        // Called without waiting for the preference response, so the user data is sent even when
        // the payment request fails.
        onUpdateUser(nombre, phone);
    }

    /**
     * An empty or null URL only shows a toast. Otherwise the URL opens in a Custom Tab, and the
     * checkout comes back later as a deep link handled in handleIncomingIntent.
     */
    private void launchMercadoPagoCheckout(String preferenceUrl) {
        if (preferenceUrl == null || preferenceUrl.isEmpty()) {
            Toast.makeText(this, "URL de pago no válida.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Usamos CustomTabsIntent para una mejor experiencia en la app
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();

        customTabsIntent.launchUrl(this, Uri.parse(preferenceUrl));

    }

    // --- Manejador del Deep Link de Respuesta de Mercado Pago (en el Splash Activity) ---

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this new intent instead of the one that
        // first started the activity.
        super.onNewIntent(intent);
        setIntent(intent); // Esto actualiza el intent que getIntent() te devuelve
        // Volver a procesar el intent aquí
        handleIncomingIntent(intent);
    }


    private void handleIncomingIntent(Intent intent) {
        // Verificar si este Intent es causado por tu Deep Link de MP
        Uri data = intent.getData();

        if (data != null &&
                "isportapp".equals(data.getScheme()) &&
                "mpcheckout".equals(data.getHost()) &&
                "/result".equals(data.getPath())) {

            // Either status or collection_status may carry the result, so each branch below
            // accepts a match on either one; the shown ID falls back to payment_id when
            // collection_id is missing.
            String status = data.getQueryParameter("status");
            String collectionId = data.getQueryParameter("collection_id");
            String collectionStatus = data.getQueryParameter("collection_status");
            String paymentId = data.getQueryParameter("payment_id");

            Log.d(MP_RESPONSE_TAG, "Deep Link de Mercado Pago recibido:");
            Log.d(MP_RESPONSE_TAG, "Status: " + status);
            Log.d(MP_RESPONSE_TAG, "Collection ID: " + collectionId);
            Log.d(MP_RESPONSE_TAG, "Collection Status: " + collectionStatus);

            // Analizar el estado del pago y mostrar el toast correspondiente
            if ("approved".equals(status) || "approved".equals(collectionStatus)) {
                // On approval the refusal dialog is closed and authenticate runs again, so the
                // server, not the link, decides whether the licence is now valid.
                NotAuthenticatedDialogFragment fragment = (NotAuthenticatedDialogFragment) getSupportFragmentManager().findFragmentByTag(NOT_AUTHENTICATED_DIALOG_TAG);
                if (fragment != null) {
                    fragment.dismiss(); // Cierra el DialogFragment
                }
                Toast.makeText(this, "Pago Aprobado! ID: " + (collectionId != null ? collectionId : paymentId), Toast.LENGTH_LONG).show();
                // La licencia se confirma con el servidor
                authenticate();
            } else if ("pending".equals(status) || "pending".equals(collectionStatus)) {
                Toast.makeText(this, "Pago Pendiente. ID: " + (collectionId != null ? collectionId : paymentId), Toast.LENGTH_LONG).show();
            } else if ("rejected".equals(status) || "rejected".equals(collectionStatus)) {
                Toast.makeText(this, "Pago Rechazado. ID: " + (collectionId != null ? collectionId : paymentId), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Pago con estado desconocido.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * The tag lookup expects the refusal dialog to still be attached, since its arguments supply
     * the phone number.
     */
    @Override
    public void onContactRepresentative(Integer id) {
        // The dialler opens with the contact phone that the refusal dialog shows.
        Bundle args = getSupportFragmentManager().findFragmentByTag(NOT_AUTHENTICATED_DIALOG_TAG).getArguments();
        // ACTION_DIAL only fills in the dialler with the number; the user still places the call,
        // so no call permission is involved.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + args.getString("contact_phone"))));
    }

    public void changeEmail(String email, String nombre, String telefono) {
    }

    /**
     * Returns true only when every needed permission is already granted. Otherwise it starts a
     * request or shows a dialog and returns false, and the flow resumes in
     * onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // Write-storage access is requested only below Android S; from S onward it is not added,
        // even if it is not granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && storagePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // The notification permission exists only from Android 13 (TIRAMISU), so it is checked
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int postNotificationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (postNotificationPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            // The rationale is decided by location and notifications only. When the system says to
            // explain, the explanation dialog is shown and its accept button starts the same
            // request.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS);

            if (shouldShowRationale) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle("Permisos requeridos")
                        .setMessage("Esta aplicación necesita los permisos de Ubicación y Notificaciones para funcionar correctamente.")
                        .setPositiveButton(R.string.button_accept, (dialog, which) -> {
                            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), ITRIP_PERMISSIONS);
                        })
                        .setNegativeButton(R.string.button_close, (dialog, which) -> finish());
                AlertDialog permissionDialog = builder.create();
                permissionDialog.setOnShowListener(dialogInterface -> {
                    permissionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorSecondary));
                    permissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorOnSecondary));
                });
                permissionDialog.show();
            } else {
                // Without a rationale, the denial counter decides. For example, first denial 0→1
                // and second denial 1→2 both lead to a new request; on the third launch the count
                // is 2 and the settings dialog opens instead.
                int denyCount = permissionsPrefs.getInt(DENIED_COUNT, 0);
                if (denyCount < 2) {
                    ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), ITRIP_PERMISSIONS);
                } else {
                    openAppSettings();
                }
            }
            // Returning false stops initializeApp here; nothing else in the chain runs until the
            // permission result arrives.
            return false;
        }
        return true;
    }

    /**
     * Only the first entry of grantResults is checked, so a grant of the first listed permission
     * is enough to retry initializeApp.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case ITRIP_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initializeApp();
                } else {
                    // Each refusal increments DENIED_COUNT and closes the app;
                    // checkAndRequestPermissions reads the counter on the next launch.
                    int denyCount = permissionsPrefs.getInt(DENIED_COUNT, 0);
                    permissionsPrefs.putInt(DENIED_COUNT, denyCount + 1);
                    permissionsPrefs.save();
                    finish(); // Salir si no se conceden permisos
                }
                break;
        }
    }

    /**
     * Both buttons finish the activity. After the user changes permissions in Settings, the app
     * starts again from onCreate.
     */
    private void openAppSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("Permisos requeridos")
                .setMessage("Para continuar, debe habilitar manualmente los permisos de Ubicación y Notificaciones en los Ajustes.")
                .setPositiveButton(R.string.button_settings, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package URI opens this app's own details page in system settings.
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                    finish();
                })
                .setNegativeButton(R.string.button_close, (dialog, which) -> {
                    finish();
                });
        AlertDialog permissionDialog = builder.create();
        permissionDialog.setOnShowListener(dialogInterface -> {
            permissionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorSecondary));
            permissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorOnSecondary));
        });
        permissionDialog.show();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the completion flag is saved; progress and the dialogs rely on the shared
        // DataViewModel and the fragment manager to be restored.
        outState.putBoolean(INIT_COMPLETED, initCompleted);
    }

    @Override
    protected void onDestroy() {
        // Clears downloading and cancels the task before the activity goes away, so the task
        // cannot refer to this destroyed instance.
        if (downloadProgressTask != null) {
            downloading = false;
            downloadProgressTask.cancel(true);
            downloadProgressTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Watches the unique work named after the map's basename and, while any of its workers is
     * RUNNING, marks that map as downloading in DataViewModel. Observing with this activity as
     * owner stops updates when it is destroyed.
     */
    private void setDownloadingMapfileState(ServerMapfile mapFile) {
        WorkManager.getInstance(getApplicationContext())
                .getWorkInfosForUniqueWorkLiveData(mapFile.getBasename())
                .observe(this, workInfos -> {
                    if (workInfos != null && !workInfos.isEmpty()) {
                        for (WorkInfo workInfo : workInfos) {
                            WorkInfo.State state = workInfo.getState();
                            if (state == WorkInfo.State.RUNNING) {
                                Log.d("WorkerCheck", "El worker sigue ejecutándose.");
                                dataViewModel.changeDownloadingMapfileState(mapFile.getBasename(), true);
                            }
                        }
                    } else {
                        Log.d("WorkerCheck", "No hay workers en ejecución.");
                    }
                });
    }

    // Llamado desde AvailableUpdatesDialogFragment
    @Override
    public void onUpdateMapfiles(List<ServerMapfile> mapFiles) {

        // Starts one download per selected map. Each runs as separate unique work named by its
        // basename, so maps download independently.
        for (ServerMapfile mapfile : mapFiles) {
            Long id = downloadFile(UPGRADE_URL, mapfile.getBasename(), mapfile.getWeburl());
        }
    }

    /**
     * Queues a DownloadWorker that saves into filesDir/Nautic, the folder checkMapsVersions
     * compares against. The unique work name is the file name, so a second request for the same
     * map replaces the first. The value returned is always -1.
     */
    private long downloadFile(String baseUrl, String fileName, String filePath) {
        // Crear datos de entrada
        Data inputData = new Data.Builder()
                .putString("baseUrl", baseUrl)
                .putString("destPath", getFilesDir() + "/Nautic")
                .putString("fileName", fileName)
                .putString("filePath", filePath)
                .build();

        // Crear una solicitud de trabajo
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setInputData(inputData)
                .build();

        // Encolar el trabajo
        WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(fileName);
        // REPLACE together with the preceding cancel makes sure a stale or failed download of the
        // same file does not block the new one.
        WorkManager.getInstance(getApplicationContext())
                .enqueueUniqueWork(fileName, ExistingWorkPolicy.REPLACE, workRequest);

        // Llama al ViewModel para cambiar el estado de la descarga en el mapfile seleccionado
        dataViewModel.changeDownloadingMapfileState(fileName, true);

        // Retorna -1
        return -1;
    }

    /**
     * Asks the upgrade server for the current app version. When it is newer, the download dialog
     * is offered; in every other case, including a network failure, initialization continues so an
     * unreachable server never blocks start-up.
     */
    private void checkAppVersion() {
        // Crear un Retrofit con un servicio simple (puede ser una API genérica)
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UPGRADE_URL)  // El host para hacer WS
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Obtenemos el SERVICIO
        ISportRestApi restApi = retrofit.create(ISportRestApi.class);

        // Obtenemos el LLAMADO
        Call<RemoteVersion> call = restApi.currentAppVersion();

        // This callback runs on the main thread, so dialogs and runInitTasks can touch the UI
        // directly.
        call.enqueue(new Callback<RemoteVersion>() {
            @Override
            public void onResponse(Call<RemoteVersion> call, Response<RemoteVersion> response) {
                RemoteVersion remoteVersion = response.body();
                if (remoteVersion != null) {

                    try {
                        // Obtenemos la versión actual instalada
                        PackageInfo pInfo = SplashActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                        // The installed versionCode is compared numerically with the server's
                        // versionName. For example, a remote "215" against versionCode 214 gives
                        // 215.0 > 214.0 and sets newVersion. A value such as "2.1.5" fails to
                        // parse and is caught, leaving newVersion as it was.
                        Double localV = (double) pInfo.versionCode;

                        if (remoteVersion.getVersionName() != null && !remoteVersion.getVersionName().equals("")) {
                            Double remoteV = Double.parseDouble(remoteVersion.getVersionName());
                            if (remoteV.compareTo(localV) > 0) {
                                newVersion = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Either the upgrade dialog or runInitTasks runs, never both. If the user declines
                // the upgrade, onDismissDownloadPackage starts the init tasks later.
                if (newVersion) {
                    onNewVersion(remoteVersion.getVersionName());
                } else
                    runInitTasks();
            }

            @Override
            public void onFailure(Call<RemoteVersion> call, Throwable t) {
                // A failed version request behaves like "no upgrade".
                runInitTasks();
            }
        });
    }


    /**
     * Shows a "Download and Install Package" dialog.
     */
    public void onNewVersion(String newVersion) {
        // The version string is passed to the dialog and comes back in onInitDownloadPackage,
        // where it forms the APK file name.
        if (!isFinishing() && !isDestroyed()) {
            try {
                // Crear el fragmento y mostrarlo como diálogo.
                DialogFragment newFragment = DownloadPackageDialogFragment.newInstance(newVersion);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(newFragment, DOWNLOAD_PACKAGE_DIALOG_TAG);
                ft.commitAllowingStateLoss(); // Evita el error en transacciones no comprometidas
            } catch (Exception e) {
                // Manejar la excepción de forma segura
                Log.e("ITrip", "Error al intentar mostrar DownloadPackageDialog: " + e.getMessage());
            }
        } else {
            // La actividad ya no es válida, previene la creación del diálogo
            Log.w("ITrip", "Se detectó nueva versión pero la actividad ya no es válida.");
        }
    }

    /**
     * Runs again after the permission grant and after an account is picked. Each pass moves one
     * step further: permissions, then email, then authenticate.
     */
    public void initializeApp() {
        if (checkAndRequestPermissions()) {
            // Si no hay un email almacenado obtener el primer email Google de la cuenta
            if (validationPrefs.getString(EMAIL, "").equals("")) {
                try {
                    // Offers only accounts of type com.google; the picked name comes back in
                    // onActivityResult under REQUEST_CODE_EMAIL.
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false,
                            null, null, null, null);
                    startActivityForResult(intent, REQUEST_CODE_EMAIL);
                } catch (ActivityNotFoundException ex) {
                }
            } else
                authenticate();
        }
    }

    /**
     * Sends email, serial, device data and the app name to the server and acts on the returned
     * state: 0 marks the licence invalid and shows the refusal dialog; 1 marks it valid and stores
     * the profile. A missing body or a network failure skips straight to the version check, so
     * runInitTasks then relies on the IS_VALID value stored by an earlier launch.
     */
    public void authenticate() {
        /////////////////////////////////////////////////////////////////////
        /////   Validación                                            //////
        /////////////////////////////////////////////////////////////////////
        // Verifica con el servidor (Retrofit)si la licencia está activa
        iniTextView.setText(getResources().getString(R.string.label_authenticating));
        ISportRestApi restApi = ITripRetrofitInstance.getApiService();
        // The serial comes from validationPrefs, the value generated in onCreate, not from
        // Build.SERIAL.
        Call<AuthPacket> loginCall = restApi.auth(
                validationPrefs.getString(SplashActivity.EMAIL, ""),
                validationPrefs.getString(SplashActivity.SERIAL, ""),
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.RELEASE,
                getResources().getString(R.string.app_name_pos));
        loginCall.enqueue(new Callback<AuthPacket>() {
            @Override
            public void onResponse(Call<AuthPacket> call, retrofit2.Response<AuthPacket> response) {
                AuthPacket authPacket = response.body();
                System.out.println("AUTH PACKET: " + (authPacket != null ? authPacket.getState() : null));
                if (authPacket != null) {
                    // State 0 stops the chain here: no version check or init tasks run until
                    // payment or activation calls authenticate or checkAppVersion again.
                    if (authPacket.getState().equals(0)) {
                        validationPrefs.putBoolean(IS_VALID, false);
                        validationPrefs.save();
                        openNotAuthenticatedDialog(authPacket);
                    } else if (authPacket.getState().equals(1)) {// state == 1
                        // A valid licence is saved before anything else, so runInitTasks later
                        // finds IS_VALID true even if the user update dialog is still open.
                        validationPrefs.putBoolean(IS_VALID, true);
                        validationPrefs.putString(ITRIP_NAME, authPacket.getName());
                        validationPrefs.save();

                        ProfileModel profileModel = new ProfileModel(authPacket.getEmail(), authPacket.getName(), authPacket.getPhone(), authPacket.getToken());
                        profileModel.setGroups(authPacket.getGroups());
                        Gson gson = new Gson();
                        String json = gson.toJson(profileModel);
                        profilePrefs.putString("profile_json", json);
                        profilePrefs.save();

                        // The user is asked to update their data when the name or phone is missing
                        // or empty, or when the name has no space, so a single-word name such as
                        // "Ana" triggers the dialog.
                        if (authPacket.getName() == null || authPacket.getPhone() == null || authPacket.getName().equals("") || !authPacket.getName().contains(" ")
                                || authPacket.getPhone().equals("")) {
                            openUpdateUserDialogFragment(authPacket);
                        }
                        // The version check runs whether or not the update dialog was shown; both
                        // can be on screen at once.
                        checkAppVersion();
                    }
                } else {
                    // An empty response body is treated like a failure: the stored validity from
                    // an earlier launch is kept and the chain continues.
                    checkAppVersion();
                }
            }

            @Override
            public void onFailure(Call<AuthPacket> call, Throwable t) {
                System.out.println("AUTH FAILURE");
                // Offline starts continue, letting a previously validated device initialize
                // without the server.
                checkAppVersion();
            }
        });
    }

    /**
     * Only a device whose stored IS_VALID is true gets the workers; otherwise a message dialog is
     * shown and the continue button never appears, since progress cannot reach 100.
     */
    private void runInitTasks() {
        if(validationPrefs.getBoolean(IS_VALID, false)) {
            iniTextView.setText(getResources().getString(R.string.label_initializing));

            // Crear una solicitud de trabajo
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(InitializationWorker.class)
                    .build();

            // Encolar el trabajo
            WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(INIT_WORK);
            // Cancelling the named work first and enqueuing with REPLACE leaves a single
            // initialization run even if this method is reached twice, for example from
            // checkAppVersion and onDismissDownloadPackage.
            WorkManager.getInstance(getApplicationContext())
                    .enqueueUniqueWork(INIT_WORK, ExistingWorkPolicy.REPLACE, workRequest);

            // También se limpia la base de datos
            OneTimeWorkRequest cleanWorkRequest = new OneTimeWorkRequest.Builder(CleanDatabaseWorker.class)
                    .build();

            // Encolar el trabajo
            WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(CLEAN_WORK);
            WorkManager.getInstance(getApplicationContext())
                    .enqueueUniqueWork(CLEAN_WORK, ExistingWorkPolicy.REPLACE, cleanWorkRequest);
        }else{
            // Reached when the licence is not valid locally, for example after an offline start on
            // a device that was never validated.
            String title = getResources().getString(R.string.title_user_register);
            String body = getResources().getString(R.string.title_register_no_connection);
            openMessageDialog(title, body);
        }
    }

    /**
     * Fetches the server's map list, publishes it to DataViewModel and collects every map that is
     * missing locally or newer on the server, offering them in a dialog. Called once
     * initialization progress reaches 100.
     */
    private void checkMapsVersions() {
        // Obtenemos el SERVICIO
        MapRestApi restApi = MapRetrofitInstance.getApiService();
        // Obtenemos el LLAMADO
        Call<ServerMapfiles> mapCall = restApi.getMapfiles12();

        mapCall.enqueue(new Callback<ServerMapfiles>() {

            @Override
            public void onResponse(Call<ServerMapfiles> call, retrofit2.Response<ServerMapfiles> response) {

                ServerMapfiles mapfiles = response.body();
                // The list is published even when it is null, so observers must handle a missing
                // list.
                dataViewModel.setMapFilesData(mapfiles);

                if (mapfiles != null) {
                    File nauticFolder = new File(getFilesDir() + "/Nautic");
                    // mkdirs makes sure the folder exists before the files in it are inspected; it
                    // does nothing if the folder is already there.
                    nauticFolder.mkdirs();

                    List<ServerMapfile> upgradedMapfiles = new ArrayList<>();

                    for (ServerMapfile mapfile : mapfiles.getServerMapfiles()) {

                        // For a missing file lastModified returns 0, but the exists check below
                        // already selects such files regardless of dates.
                        File oldFile = new File(nauticFolder, mapfile.getBasename());
                        Date localDate = new Date(oldFile.lastModified());
                        Date serverDate = new Date(mapfile.getModified());
                        long localFileSize = mapfile.getSize();

                        // Actualiza si el archivo local no existe, o si el del servidor es más nuevo y su tamaño es mayor a cero
                        if (!oldFile.exists() || (serverDate.compareTo(localDate) > 0 && mapfile.getSize() > 0)) {
                            // A map is selected when it is not present locally, or when its server
                            // date is later than the local file's modification time and its size
                            // is above zero. Selected maps are pre-checked in the dialog.
                            mapfile.setChecked(true);
                            upgradedMapfiles.add(mapfile);
                        }
                    }
                    // The dialog appears only if at least one map needs an update; the user's
                    // choice returns through onUpdateMapfiles.
                    if (upgradedMapfiles.size() > 0) {
                        if (!isFinishing() && !isDestroyed()) {
                            try {
                                // Crear el fragmento y mostrarlo como diálogo.
                                DialogFragment mapfilesFragment = AvailableUpdatesDialogFragment.newInstance(upgradedMapfiles);
                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                ft.add(mapfilesFragment, AVAILABLE_UPDATES_DIALOG_TAG);
                                ft.commitAllowingStateLoss(); // Evita la excepción en transacciones no comprometidas
                            } catch (Exception e) {
                                // Manejar la excepción de forma segura
                                Log.e("ITrip", "Error al intentar mostrar AvailableUpdatesDialog: " + e.getMessage());
                            }
                        } else {
                            // La actividad ya no es válida, previene la creación del diálogo
                            Log.w("ITrip", "Se detectaron mapas nuevos pero la actividad ya no es válida.");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerMapfiles> call, Throwable t) {
            }
        });

    }

    /**
     * Hides the continue button while the upgrade downloads, deletes any earlier APK of the same
     * version, and queues UpgradeWorker. Its result comes back through the upgradeDownloaded
     * observer in onCreate.
     */
    @Override
    public void onInitDownloadPackage(String newVersion) {
        continueButton.setVisibility(View.INVISIBLE);

        // Primero el archivo descargado debe borrarse si existe localmente
        File oFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ITrip_" + newVersion + ".apk");
        // The old file is removed so a partial or stale APK with the same name cannot be
        // installed.
        try {
            if (oFile.exists())
                oFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The APK goes to the app's private external Downloads folder, the same folder
        // installPackage reads from. The server path is downloads/release/ITrip_<version>.apk.
        Toast.makeText(this, getString(R.string.download_init), Toast.LENGTH_SHORT).show();

        // Crear datos de entrada con las rutas y nombre de archivo
        Data inputData = new Data.Builder()
                .putString("baseUrl", UPGRADE_URL)
                // Usa el directorio externo de archivos privados
                .putString("destPath", getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())
                .putString("fileName", "ITrip_" + newVersion + ".apk")
                .putString("filePath", "downloads/release/ITrip_" + newVersion + ".apk")
                .build();

        // Crear el trabajo de descarga
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(UpgradeWorker.class)
                .setInputData(inputData)
                .build();

        // Cancelar y encolar el trabajo con el nombre único UPGRADE_APP_TAG
        WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(UPGRADE_APP_TAG);
        // Any running upgrade download is replaced, so only the latest request writes the APK.
        WorkManager.getInstance(getApplicationContext())
                .enqueueUniqueWork(UPGRADE_APP_TAG, ExistingWorkPolicy.REPLACE, workRequest);
    }

    /**
     * Shows a "Install Downloaded Package" dialog.
     */
    private void openInstallNowDialog(String localName) {
        // Asegúrate de que la actividad sigue siendo válida antes de crear el diálogo
        if (!isFinishing() && !isDestroyed()) {
            // Only opens while the activity is alive; the user's confirmation arrives in
            // onConfirmInstallPackage with the same file name.
            try {
                // Crear el fragmento y mostrarlo como diálogo.
                DialogFragment newFragment = DownloadedPackageDialogFragment.newInstance(localName);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(newFragment, CONFIRM_INSTALL_DIALOG_TAG);
                ft.commitAllowingStateLoss(); // Usa commitAllowingStateLoss para evitar excepciones
            } catch (Exception e) {
                // Manejar la excepción de forma segura
                Log.e("ITrip", "Error al intentar mostrar DownloadedPackageDialog: " + e.getMessage());
            }
        } else {
            Log.w("ITrip", "Se detectó nueva versión pero la actividad ya no es válida.");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling the whole process is killed, which also stops anything
        // else running in it, so the next launch starts fresh from onCreate.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Downloads a documentation PDF through the system DownloadManager when a network is
     * connected; with no connection it does nothing.
     */
    private void downloadITripSupportFiles(String determinantes) {
        // Verifico que exista carpeta Docs, si no crearla
        // Borrar el archivo determinantes.pdf si existe y descargarlo de nuevo

        if (internetConnected()) {
            File sDestFolder = new File(Constants.DOCS_FOLDER);
            boolean creado = sDestFolder.mkdirs();

            // The existing PDF is deleted first so the new download does not get a renamed
            // duplicate beside it.
            File oFile = new File(Constants.DOCS_FOLDER, "determinantes.pdf");
            if (oFile.exists()) {
                oFile.delete();
            }
            try {
                Uri uri = Uri.parse(determinantes);
                // Wi-Fi or mobile data is allowed but roaming is not; the file goes to a folder in
                // public external storage and the system shows a progress notification.
                downloadManager.enqueue(new DownloadManager.Request(uri)
                        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(R.string.label_downloading) + " " + "Determinantes.pdf")
                        .setDescription(getResources().getString(R.string.msg_downloading_upgrade) + " - archivo de Determinantes")
                        .setShowRunningNotification(true)
                        .setDestinationInExternalPublicDir("/iSport1.0/Docs", "determinantes.pdf"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only if there is an active network and it reports itself connected; null from
     * getActiveNetworkInfo means offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Same test as isNetworkAvailable, written with an explicit result variable.
     */
    public boolean internetConnected() {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            result = ni.isConnected();
        }
        return result;

    }

    /**
     * Copies a downloaded map from the external Downloads folder into filesDir/Nautic, where
     * checkMapsVersions looks, deletes the downloaded copy on success, and then resets the map's
     * download marker.
     */
    private void copyMapfile(ServerMapfile mapfile) {
        File downfile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), mapfile.getBasename());
        File nauticFolder = new File(getFilesDir() + "/Nautic");
        File oldFile = new File(nauticFolder, mapfile.getBasename());
        try (FileInputStream fis = new FileInputStream(downfile.getAbsolutePath());
             FileOutputStream fos = new FileOutputStream(oldFile.getAbsolutePath())) {
            IOUtils.copy(fis, fos);
            // The downloaded copy is deleted only after IOUtils.copy returns, so a failed copy
            // keeps the source file.
            downfile.delete();
            Toast.makeText(getApplicationContext(), mapfile.getTitle() + " actualizado!",
                    Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether the copy succeeded or not, setting the map's stored marker to 0.
        downloadPrefs.putLong(mapfile.getMapfile(), 0); // Ready for future updates
        downloadPrefs.save();
    }

    /**
     * Called when the user accepts the install dialog; localName is the file name produced by the
     * upgrade download.
     */
    @Override
    public void onConfirmInstallPackage(String localName) {
        installPackage(localName);
    }

    /**
     * Hands the downloaded APK to the system package installer through a FileProvider URI with a
     * read grant, since a plain file URI cannot be shared with another app.
     */
    private void installPackage(String localName) {
        // Path to your APK
        File fi = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), localName);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.REQUEST_INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED)
            askForInstall = true;

        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        // The authority has to match the FileProvider declared for this app, and the file has to
        // sit in a path that provider exposes, or getUriForFile throws IllegalArgumentException.
        Uri apkURI = FileProvider.getUriForFile(this, "ibc.mobile.sport.provider", fi);
        intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);


    }

    /**
     * Declining the upgrade continues start-up as if no new version had been found.
     */
    @Override
    public void onDismissDownloadPackage() {
        runInitTasks();
    }

    /**
     * Looks up a package by name; NameNotFoundException means it is not installed, so false is
     * returned.
     */
    private boolean isAppInstalled(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

}
