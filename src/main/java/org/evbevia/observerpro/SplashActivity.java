/*
 * Runs the app's home screen. It shows the signed-in user, the chosen organization and project,
 * the app version and a branding image, and wires the buttons for sign-in and sign-out, choosing
 * an organization or project, observation history, new observations, feedback email, offline maps
 * and upload. All user state lives in EvbeviaUserUtil's store, and each change to the username,
 * organization or project is followed by labelBlocks so the block labels match the store. Sign-in
 * hands the credentials to Refresh.doAllTasks, whose completion callback re-reads the stored
 * username. A local broadcast receiver keeps the Upload Now button's count current while the
 * activity is resumed. Completed forms come back through a FormHelper listener and are stored as
 * observations.
 */
package org.evbevia.observerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elravik.util.LogT;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.evbevia.observerpro.model.Observation;
import org.evbevia.observerpro.model.Organization;
import org.evbevia.observerpro.model.Project;
import org.evbevia.observerpro.modules.FormHelper;
import org.evbevia.observerpro.modules.ObservationHelper;
import org.evbevia.observerpro.modules.OfflineTilesSelectionHelper;
import org.evbevia.observerpro.refresh.Refresh;
import org.evbevia.observerpro.services.UploadService;
import org.evbevia.observerpro.util.AutoCropUtil;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.evbevia.observerpro.util.EmailUtil;
import org.evbevia.observerpro.util.FileUtil;
import org.evbevia.observerpro.util.HttpUtil2;

/**
 * Main entry point Activity for the app. Asks the user to login and select an
 * organization and a project.
 */
public class SplashActivity extends BaseActivity {
    /**
     * Log tag passed to every LogT call in this activity.
     */
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Recomputes the Upload Now button from the current dirty count. It is created in onCreate
     * before onResume can run, registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Starts true and is cleared on the first tap of New Observation, so the guest warning can
     * appear at most once per activity instance.
     */
    private boolean mWarnIfNotSignedIn = true;

    /********************************************************************************
     * Android Lifecycle Methods
     ********************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        setHelp(null);

        // block labels and version text
        labelBlocks();
        // Both calls need the views inflated by setContentView, and both throw
        // IllegalStateException when an expected view id is missing from the layout.
        fillVersion();

        // initialize modules
        final int observationRequestCode = getObservationHelper().allocRequestCode();
        // The request codes are allocated once per onCreate and captured by the click handlers
        // below. The same formRequestCode registers the listener here and is passed to
        // doNewObservation, so form results reach this listener.
        final int formRequestCode = getFormHelper().allocRequestCode();
        // Captured so the anonymous listeners can reach the activity, because inside them `this`
        // means the listener object.
        final SplashActivity context = this;
        getFormHelper().setFormListener(formRequestCode, new FormHelper.FormListener() {
            @Override
            public void onFormComplete(long observationId, String type, Bundle data, Bundle extras) {
                // Builds a new observation only from the form type, data and extras; the
                // observationId argument is not used here.
                Observation observation = new Observation(context).setFromFormResult(type, data, extras);
                // A -1L return from add is treated as failure. It is only logged, and the user
                // sees no message.
                if (getObservationHelper().add(observation) == -1L) {
                    LogT.w(TAG, "onFormComplete: addObservation failed");
                }
            }

            @Override
            public void onFormError(long observationId, String message) {
                LogT.d(TAG, "onFormError: " + message);
                new AlertDialog.Builder(context).setMessage(message).show();
            }
        });

        // button clicks: sign-in/sign-out
        findViewById(R.id.username).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogT.d(TAG, "onClick: username");
                // The username block toggles its action: when signed in it offers sign-out (and
                // refresh), otherwise it shows the sign-in dialog.
                if (EvbeviaUserUtil.hasUsername(context)) {
                    showSignOutDialog();
                } else {
                    showSignInDialog();
                }
            }
        });

        // button clicks: organization
        findViewById(R.id.organization).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogT.d(TAG, "onClick: organization");
                chooseOrganization();
            }
        });

        // button clicks: project
        findViewById(R.id.project).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogT.d(TAG, "onClick: project");
                chooseProject();
            }
        });

        // button clicks: observation history
        findViewById(R.id.button_observationHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogT.d(TAG, "onClick: observation history");
                getObservationHelper().show(observationRequestCode, context);
            }
        });

        // button clicks: new observation
        findViewById(R.id.button_newObservation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogT.d(TAG, "onClick: new observation");
                // The flag is cleared right after the call even if the user cancels the warning,
                // so a second tap goes straight to the form.
                doNewObservation(formRequestCode, mWarnIfNotSignedIn);
                mWarnIfNotSignedIn = false;
            }
        });

        // button clicks: feedback
        findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogT.d(TAG, "onClick: feedback");
                // A short tap sends only the user, organization and project summary; the long
                // press below also appends the in-memory log.
                sendEmail(false);
            }
        });

        // button long clicks: feedback
        findViewById(R.id.feedback).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                LogT.d(TAG, "onLongClick: feedback");
                sendEmail(true);
                // Returning true consumes the long press, so the ordinary click handler does not
                // also fire and send a second email.
                return true;
            }
        });

        // button clicks: offline maps
        findViewById(R.id.offlineMaps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogT.d(TAG, "onClick: offlineMaps");
                // Offline map selection requires a signed-in user; otherwise a dialog explains
                // that sign-in is required.
                if (! EvbeviaUserUtil.hasUsername(context)) {
                    new AlertDialog.Builder(context)
                        .setTitle(R.string.dialog_title_offlineMaps)
                        .setMessage(R.string.dialog_message_signInRequired)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                } else {
                    OfflineTilesSelectionHelper.start(context);
               }
            }
        });

        findViewById(R.id.footerText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.config_privacy_policy);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                PackageManager packageManager = getPackageManager();
                if (packageManager != null) {
                    // Checking resolveActivity avoids ActivityNotFoundException when no app can
                    // open the privacy policy URL; in that case the tap does nothing.
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent);
                    }
                }
            }
        });

        // broadcast receiver to keep Upload Now button accurate
        final String uploadButtonFormatString = getString(R.string.button_uploadNow);
        // The button text is the resource format filled with the number of dirty observations. For
        // example, a count of 3 puts 3 into the text and enables the button, and a count of 0
        // disables it.
        final Button uploadButton = findViewById(R.id.button_uploadNow);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int observationsCount = getObservationHelper().getDirtyCount();
                // Passes the dirty count read at click time, not the count currently shown on the
                // button.
                UploadService.maybeStart(context, observationsCount);
            }
        });
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent is never read and the count is always queried again, which is why the
                // receiver can also be called directly with a null intent.
                int observationsCount = getObservationHelper().getDirtyCount();
                String buttonText = String.format(uploadButtonFormatString, observationsCount);
                uploadButton.setText(buttonText);
                uploadButton.setEnabled(observationsCount > 0);
            }
        };
        // Direct call with a null intent sets the initial button text and enabled state before any
        // broadcast arrives.
        mBroadcastReceiver.onReceive(this, null);

        // map
        bindMapView(findViewById(R.id.map));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including when the user returns from another activity, not only on
        // first launch.
        Refresh.doSetupTasks(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Button updates stop while the activity is not in the foreground; onResume catches up on
        // anything missed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Unregistering first keeps the receiver from being registered twice if onResume runs
        // again without a matching onPause.
        broadcastManager.unregisterReceiver(mBroadcastReceiver);
        broadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter(ObservationHelper.BROADCAST_ACTION_OBSERVATIONS_CHANGED));
        // Broadcasts sent while paused were missed, so a manual refresh brings the button up to
        // date on every resume.
        mBroadcastReceiver.onReceive(this, null);
    }

    /********************************************************************************
     * UI
     ********************************************************************************/

    private void labelBlocks() {
        // Reused for both the organization and the project summaries.
        String summary;
        // Each block falls back to a default string resource when nothing is stored, so the labels
        // are never empty.
        String username = EvbeviaUserUtil.hasUsername(this) ? EvbeviaUserUtil.getUsername(this) : getString(R.string.default_username);
        labelBlock(R.id.username, getString(R.string.block_title_username), username);

        // Null when no organization is chosen or the stored id is unknown; in that case the
        // branding download below is skipped as well.
        Organization organization = EvbeviaUserUtil.getOrganization(this, EvbeviaUserUtil.getOrganizationId(this));
        summary = organization != null ? organization.getName() : getString(R.string.default_organization);
        labelBlock(R.id.organization, getString(R.string.block_title_organization), summary);

        Project project = EvbeviaUserUtil.getProject(this, EvbeviaUserUtil.getProjectId(this));
        summary = project != null ? project.getName() : getString(R.string.default_project);
        labelBlock(R.id.project, getString(R.string.block_title_project), summary);

        labelBlock(R.id.offlineMaps, getString(R.string.block_title_offlineMaps), getString(R.string.block_summary_offlineMaps));

        // Stays null on every failure path, such as no splash URL, unreadable cache or decode
        // error, so the bundled logo is shown instead.
        Bitmap bitmap = null;
        ImageView branding = findViewById(R.id.branding);
        if ((organization != null) && (organization.getSplashUrl() != null)) {
            try {
                HttpUtil2.HttpCache httpCache = new HttpUtil2.HttpCache(this);
                // The image is read through HttpCache; when readBytes returns null, decoding is
                // skipped and the fallback logo is used.
                File file = httpCache.get(Uri.parse(organization.getSplashUrl()));
                byte[] bytes = FileUtil.readBytes(this, null, file);
                if (bytes != null) {
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // The decoded image is cropped by AutoCropUtil before display.
                    bitmap = AutoCropUtil.autoCrop(bitmap);
                }
            } catch (IOException e) {
                LogT.w(TAG, e.toString(), e);
            } catch (OutOfMemoryError e) {
                // Catching OutOfMemoryError means an oversized splash image falls back to the
                // bundled logo instead of ending the activity.
                LogT.w(TAG, e.toString(), e);
            }
        }
        if (bitmap != null) {
            // a recycled bitmap cannot be displayed; fail with a clear message
            if (bitmap.isRecycled()) {
                throw new RuntimeException("recycled");
            }
            branding.setImageBitmap(bitmap);
        } else {
            branding.setImageResource(R.drawable.poppy_logo);
        }
    }

    /**
     * Each block is a view that contains title and summary children; a missing block or child
     * throws IllegalStateException so a layout mismatch fails at once.
     */
    private void labelBlock(int id, String title, String summary) {
        View view = findViewById(id);
        if (view == null) {
            throw new IllegalStateException("missing block");
        }
        TextView titleView = view.findViewById(R.id.title);
        TextView summaryView = view.findViewById(R.id.summary);
        if ((titleView == null) || (summaryView == null)) {
            throw new IllegalStateException("missing title or summary");
        }
        titleView.setText(title);
        summaryView.setText(summary);
    }

    /**
     * Shows the app name followed by a space and the package versionName, for example the app name
     * plus " 2.1" when versionName is 2.1. If the package lookup fails, only the app name is
     * shown.
     */
    private void fillVersion() {
        TextView view = findViewById(R.id.version);
        if (view == null) {
            throw new IllegalStateException("missing version");
        }
        String appName = getString(R.string.app_name);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appName += " " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogT.w(TAG, "fillVersion: " + e.toString(), e);
        }
        view.setText(appName);
    }

    /********************************************************************************
     * Sign In and Sign Out Dialogs
     ********************************************************************************/

    private void showSignInDialog() {
        LogT.d(TAG, "showSignInDialog");
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View dialogView = inflater.inflate(R.layout.dialog_login, null, false);
        if (dialogView == null) {
            throw new IllegalStateException("missing login dialog");
        }
        final EditText username = dialogView.findViewById(R.id.username);
        final EditText password = dialogView.findViewById(R.id.password);
        final Button buttonCreateOrResetAccount = dialogView.findViewById(R.id.button_createOrResetAccount);
        if ((username == null) || (password == null) || (buttonCreateOrResetAccount == null)) {
            throw new IllegalStateException("missing username or password");
        }
        buttonCreateOrResetAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the account creation or reset page in a browser; as with the footer link,
                // nothing happens if no app resolves the intent.
                Uri uri = Uri.parse(getString(R.string.config_url_createOrResetAccount));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                PackageManager packageManager = getPackageManager();
                if (packageManager != null) {
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent);
                    }
                }
            }
        });
        new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_title_username)
            .setView(dialogView)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Clears the stored username, organization, project and token before signing
                    // in, so an unsuccessful refresh leaves the user signed out rather than signed
                    // in with old selections.
                    updateUsername(null);
                    // The credentials are read from the fields when OK is pressed, not when the
                    // dialog is built.
                    doSignIn(username.getText().toString(), password.getText().toString());
                }
            })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    private void showSignOutDialog() {
        LogT.d(TAG, "showSignOutDialog");
        new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_title_signOut)
            .setMessage(R.string.dialog_message_signOut)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Sign-out goes through updateUsername(null), which also clears the
                    // organization, project and API token and relabels the blocks.
                    updateUsername(null);
                }
            })
            .setNeutralButton(R.string.button_refresh, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Refresh is not started directly; it opens its own confirmation dialog first.
                    showRefreshDialog();
                }
            })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    private void showRefreshDialog() {
        // this should be invokable even when user is not signed in
        final SplashActivity context = this;
        new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_title_startRefresh)
            .setMessage(R.string.dialog_message_startRefresh)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // A signed-in user reruns the full refresh under the stored username with a
                    // null password. A signed-out user is sent to the sign-in dialog instead.
                    if (EvbeviaUserUtil.hasUsername(context)) {
                        String username = EvbeviaUserUtil.getUsername(context);
                        doSignIn(username, null);
                    } else {
                        showSignInDialog();
                    }
                }
            })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    /********************************************************************************
     * Private Methods
     ********************************************************************************/

    private void doSignIn(String username, String password) {
        LogT.d(TAG, "doSignIn");
        // The completion Runnable stores the username again and relabels. It reads the username
        // from the store, not from the argument, so the labels reflect whatever the refresh tasks
        // left there; a null stored username also clears the organization, project and token.
        Refresh.doAllTasks(this, username, password, new Runnable() {
            @Override
            public void run() {
                updateUsername(EvbeviaUserUtil.getUsername(SplashActivity.this));
            }
        });
    }

    /**
     * A null username means signed out: the organization, project and API token are cleared with
     * it. A non-null username keeps the existing selections. Either way the blocks are relabelled
     * from the store.
     */
    private void updateUsername(String username) {
        LogT.d(TAG, "updateUsername");
        EvbeviaUserUtil.setUsername(this, username);
        if (username == null) {
            EvbeviaUserUtil.setOrganizationId(this, null);
            EvbeviaUserUtil.setProjectId(this, null);
            EvbeviaUserUtil.setApiToken(this, null);
        }
        labelBlocks();
    }

    private void showError(String error) {
        LogT.d(TAG, "showError: '" + error + "'");
        new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_title_error)
            .setMessage(error)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    public void chooseOrganization() {
        if (!EvbeviaUserUtil.hasUsername(this)) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.block_title_organization)
                .setMessage(R.string.dialog_message_signInRequired)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
            return;
        }
        // The rows are rendered by the adapter below, and the dialog's `which` index maps back
        // into this same list.
        final List<Organization> organizations = EvbeviaUserUtil.getOrganizationList(this);
        final SplashActivity context = this;
        ArrayAdapter<Organization> adapter = new ArrayAdapter<Organization>(this, R.layout.organization_listitem, R.id.line1, organizations) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row layout and fills line1 from toString;
                // the lines below overwrite it with the name and URL.
                convertView = super.getView(position, convertView, parent);
                TextView line1 = convertView.findViewById(R.id.line1);
                TextView line2 = convertView.findViewById(R.id.line2);
                ImageView photo = convertView.findViewById(R.id.photo);
                Organization organization = organizations.get(position);
                line1.setText(organization.getName());
                line2.setText(organization.getOrganizationUrl());
                HttpUtil2.HttpCache httpCache = new HttpUtil2.HttpCache(context);
                // Prefers the cached logo, falls back to the cached splash image, and shows a
                // blank colour when neither cached file exists.
                File file = httpCache.get(Uri.parse(organization.getLogoUrl()));
                if ((file == null) || (! file.exists())) {
                    file = httpCache.get(Uri.parse(organization.getSplashUrl()));
                }
                if ((file != null) && file.exists()) {
                    photo.setImageURI(Uri.fromFile(file));
                } else {
                    LogT.d(TAG, "chooseOrganization: no image for '" + organization.getName() + "'");
                    photo.setImageResource(R.color.form_image_blank);
                }
                return convertView;
            }
        };
        // Captured before the dialog opens so that the selection handler can tell whether the
        // organization actually changed.
        final String originalOrganizationId = EvbeviaUserUtil.getOrganizationId(this);
        new AlertDialog.Builder(this)
            .setTitle(R.string.block_title_organization)
            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Organization organization = organizations.get(which);
                    String organizationId = organization.getId();
                    // Picking the current organization does nothing, which keeps its project.
                    // Picking a different one, or one with a null id, stores it and selects its
                    // first project, or none if it has none; for an organization whose projects
                    // come out as [P1, P2], P1 becomes the project.
                    if ((organizationId == null) || (! organizationId.equals(originalOrganizationId))) {
                        EvbeviaUserUtil.setOrganizationId(context, organizationId);
                        // getOrganizationProjects reads the organization id from the store, so
                        // setOrganizationId must run before this call.
                        List<Project> projects = getOrganizationProjects();
                        if (! projects.isEmpty()) {
                            EvbeviaUserUtil.setProjectId(context, projects.get(0).getId());
                        } else {
                            EvbeviaUserUtil.setProjectId(context, null);
                        }
                        labelBlocks();
                    }
                }
            })
            .show();
    }

    /**
     * Builds the chosen organization's project list in a stable order. First come the projects the
     * organization lists, in its order, skipping ids the store does not know and repeats. Then
     * come other stored projects whose organizationId matches. For example, if the organization
     * lists [B, A, B] and the store also holds C for that organization, the result is [B, A, C].
     * With no organization selected the result is empty.
     */
    private List<Project> getOrganizationProjects() {
        String organizationId = EvbeviaUserUtil.getOrganizationId(this);
        Organization organization = EvbeviaUserUtil.getOrganization(this, organizationId);

        // first, the projects listed by the organization
        Set<String> projectIdsUsed = new TreeSet<>();
        List<Project> projects = new ArrayList<>();
        if (organization != null) {
            for (String projectId : organization.getProjectIds()) {
                Project project = EvbeviaUserUtil.getProject(this, projectId);
                if ((project == null) || projectIdsUsed.contains(project.getId())) {
                    continue;
                }
                projectIdsUsed.add(project.getId());
                projects.add(project);
            }
        }

        // then, any other known projects that belong to the organization
        if (organizationId != null) {
            List<Project> projectList = EvbeviaUserUtil.getProjectList(this);
            for (Project project : projectList) {
                if (organizationId.equals(project.getOrganizationId())) {
                    if (! projectIdsUsed.contains(project.getId())) {
                        projectIdsUsed.add(project.getId());
                        projects.add(project);
                    }
                }
            }
        }
        return projects;
    }

    public void chooseProject() {
        if (! EvbeviaUserUtil.hasUsername(this)) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.block_title_project)
                .setMessage(R.string.dialog_message_signInRequired)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
            return;
        }
        final List<Project> projects = getOrganizationProjects();
        final SplashActivity context = this;
        // The names are built in the same order as the projects list, so the dialog's `which`
        // index selects the matching project.
        CharSequence[] projectNames = new CharSequence[projects.size()];
        for (int i = 0; i < projects.size(); i++) {
            projectNames[i] = projects.get(i).getName();
        }
        new AlertDialog.Builder(this)
            .setTitle(R.string.block_title_project)
            .setItems(projectNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Project project = projects.get(which);
                    // Always stores the chosen project and relabels, even when it is already the
                    // current one; the organization is left unchanged.
                    EvbeviaUserUtil.setProjectId(context, project.getId());
                    labelBlocks();
                }
            })
            .show();
    }

    private void doNewObservation(final int formRequestCode, boolean warnIfNotSignedIn) {
        // The guest warning appears only when warnings are requested and no user is signed in.
        // Confirming it calls this method again with the warning off, which opens the form.
        if (warnIfNotSignedIn && (! EvbeviaUserUtil.hasUsername(this))) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_guestWarning)
                .setMessage(R.string.dialog_message_guestWarning)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doNewObservation(formRequestCode, false);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        } else {
            // Default form type, used when no project is selected or the project lists no form
            // ids; otherwise the project's first form id is used.
            String formType = "bundledDefaultForm";
            Project project = EvbeviaUserUtil.getProject(this, EvbeviaUserUtil.getProjectId(this));
            List<String> formTypes = (project != null) ? project.getFormIds() : null;
            if ((formTypes != null) && (! formTypes.isEmpty())) {
                LogT.d(TAG, "using form id '" + formType + "'");
                formType = formTypes.get(0);
            }
            // Opens the form under formRequestCode, so the result reaches the FormHelper listener
            // registered in onCreate.
            getFormHelper().show(formRequestCode, this, -1L, formType, null, true);
        }
    }

    /**
     * The email body has one "title: value" line for each of user, organization and project, with
     * default strings when nothing is stored. With giveLog, a log title and a blank line are
     * followed by the full LogT.get() contents.
     */
    private void sendEmail(boolean giveLog) {
        String username = EvbeviaUserUtil.hasUsername(this) ? EvbeviaUserUtil.getUsername(this) : getString(R.string.default_username);

        Organization organization = EvbeviaUserUtil.getOrganization(this, EvbeviaUserUtil.getOrganizationId(this));
        String organizationName = organization != null ? organization.getName() : getString(R.string.default_organization);

        Project project = EvbeviaUserUtil.getProject(this, EvbeviaUserUtil.getProjectId(this));
        String projectName = project != null ? project.getName() : getString(R.string.default_project);

        String feedback = getString(R.string.config_email_feedback);
        String subject = getString(R.string.app_name);

        StringBuilder text = new StringBuilder();
        text.append(getString(R.string.block_title_username)).append(": ").append(username).append("\n");
        text.append(getString(R.string.block_title_organization)).append(": ").append(organizationName).append("\n");
        text.append(getString(R.string.block_title_project)).append(": ").append(projectName);
        if (giveLog) {
            text.append("\n").append(getString(R.string.block_title_log)).append(": ").append("\n").append("\n").append(LogT.get());
        }
        // The recipient comes from a config string resource, and the subject is the app name.
        EmailUtil.sendEmail(this, feedback, subject, text.toString(), true);
    }
}
