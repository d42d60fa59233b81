/*
 * Holds the user's master accounts and their preflight publications. At construction it loads them
 * from the entity factory, then refreshes them on demand from the permissions endpoint of the auth
 * service on a background executor. Publications without a granting permission are dropped,
 * earlier logo data is carried over, and the result is saved to the database. A signal hands the
 * current list to listeners after each refresh attempt, and an atomic flag keeps at most one
 * refresh running. It also shows a blocking revoke-access dialog that clears stored preferences
 * and routes to the login or drawer screen.
 */
package com.albevio.dexter.android.walsworth.preflightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.preflight.MasterAccount;
import com.albevio.dexter.android.walsworth.model.preflight.PreflightPublication;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.AmasParser;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class PreflightModel
{
    @Inject BackgroundExecutor _executor;
    @Inject HttpUtils _httpUtils;
    @Inject AmasParser _amasParser;
    @Inject SettingsService _settingsService;
    @Inject EntityFactory _entityFactory;
    @Inject PersistenceManager _persistenceManager;
    @Inject PreferencesService _preferencesService;

	@Inject static SignalFactory _signalFactory;

	// The list of user's master accounts (parsed AMAS response)
    private List<MasterAccount> _accounts = null;
    /**
     * True while a refresh request is in flight; set by compareAndSet in refreshAccounts and
     * cleared at the end of the background task.
     */
    private final AtomicBoolean _hasCalledForAmasPermission = new AtomicBoolean(false);
    private SignalFactory.SignalImpl<List<MasterAccount>> _accountsListRefreshed = null;
    /**
     * The dialog is kept together with the activity it was built for, so repeated prompts on the
     * same activity reuse one dialog instead of stacking new ones.
     */
    private AlertDialog _alertDialog = null;
    private Activity _activity = null;

    /*
        Constructor
     */

    public PreflightModel()
    {
        // Injection must come first: the next two lines use the static signal factory and the
        // injected entity factory, which are null until the graph has run.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _accountsListRefreshed = _signalFactory.createSignal();
        _accounts = _entityFactory.getPreflightMasterAccounts();
    }

    /*
        Accessors
     */

    public SignalFactory.SignalImpl<List<MasterAccount>> getAccountListRefreshedSignal()
    {
        return _accountsListRefreshed;
    }

    public List<MasterAccount> getAccounts()
    {
        return _accounts;
    }

   /*
        Methods
     */

    // Refreshes the user's master accounts from AMAS and dispatches the result
    public void refreshAccounts()
    {
        // A call made while another refresh is running returns at once with nothing queued. Its
        // listeners still receive the list dispatched by the running request.
        if (_hasCalledForAmasPermission.compareAndSet(false, true))
        {
            final AdobeAuthIdentityManagementService ims = AdobeAuthIdentityManagementService.getSharedInstance();
            // The token is read on the calling thread and captured as a final local for the
            // background task.
            final String token = ims.getAccessToken();
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // GET to the auth endpoint plus "/permissions", sent with the access token
                        // as a bearer credential and the API key header.
                        Request request = _httpUtils.createRequestBuilder()
                                                    .url(_settingsService.getAuthEndpoint() + "/permissions")
                                                    .addHeader("Authorization", "Bearer " + token)
                                                    .addHeader("x-dps-api-key", "YOUR_DPS_API_KEY")
                                                    .build();

                        // execute is synchronous, so the network call blocks the executor thread
                        // rather than the caller.
                        Response response = _httpUtils.getHttpClient().newCall(request).execute();
                        ResponseBody body = response.body();
                        try
                        {
                            if (response.isSuccessful())
                            {
                                ArrayList<MasterAccount> accounts = _amasParser.parsePermissionResponse(body.byteStream());

                                // Remove publications the user holds no granting permission for
                                if (accounts != null)
                                {
                                    for (MasterAccount account : accounts)
                                    {
                                        List<PreflightPublication> publications = account.getPublications();
                                        // Sorting happens in place on the account's own list,
                                        // before any filtering.
                                        Collections.sort(publications);

                                        // Accounts whose permissions include master_admin keep
                                        // every publication; only other accounts are filtered per
                                        // publication.
                                        if (!account.getPermissions().contains("master_admin"))
                                        {
                                            List<String> grantingPermissions = Arrays.asList("producer_content_add", "producer_content_delete", "producer_content_view", "producer_content_publish", "producer_preview", "producer_layout_add", "producer_layout_delete", "producer_layout_view", "producer_layout_publish");
                                            Iterator<PreflightPublication> iterator = publications.iterator();
                                            while (iterator.hasNext())
                                            {
                                                PreflightPublication publication = iterator.next();
                                                // The result is true when the publication shares
                                                // none of the nine granting permissions. For
                                                // example, a publication with only
                                                // "producer_preview" is kept, while one with only an
                                                // unlisted permission is removed.
                                                boolean permissionsDisjoint = Collections.disjoint(publication.getPermissions(), grantingPermissions);
                                                if (permissionsDisjoint)
                                                {
                                                    iterator.remove();
                                                }
                                            }
                                        }
                                    }
                                }

                                // A null parser result also reaches setAccounts, which then clears
                                // the stored accounts just as a 404 does.
                                setAccounts(accounts);
                            }
                            else
                            {
                                // Only a 404 clears the accounts. Any other failure code leaves
                                // the current list untouched. Every non-success code, 404
                                // included, is logged.
                                if (response.code() == 404) // Not Found, so there are no accounts
                                {
                                    setAccounts(null);
                                }
                                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unsuccessful response code %s from AMAS", response.code());
                            }
                        }
                        finally
                        {
                            // Closing in finally releases the connection even when parsing or
                            // filtering throws.
                            if (body != null)
                            {
                                body.close();
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // On a network failure the accounts are left as they were. The dispatch
                        // below still runs, so listeners always hear back.
                        DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Failed to make AMAS call");
                    }
                    // Listeners get whatever _accounts now holds, whether new, cleared or
                    // unchanged. The flag is released only after that, so a new refresh cannot
                    // start before this one has reported.
                    _accountsListRefreshed.dispatch(_accounts);
                    _hasCalledForAmasPermission.set(false);
                }
            });
        }
    }

    // Indicates whether the user has permission to view the specified publication
    public boolean isPublicationViewPermitted(String publicationId)
    {
        // Matching is by exact id across all accounts. Because refreshAccounts has already removed
        // publications without a granting permission, a match means the publication survived that
        // filter. A null id or an empty account list gives false.
        if (publicationId != null && _accounts != null && !_accounts.isEmpty())
        {
            for (MasterAccount account : _accounts)
            {
                for (PreflightPublication publication : account.getPublications())
                {
                    if (publication.getId().equals(publicationId))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Pops an alert dialog notifying the user that their access to edit preflight content has been removed
    public void showRevokeAccessPrompt(Activity activity)
    {
        // A new dialog is built the first time, or when the caller is a different activity. For
        // the same activity, a hidden dialog is shown again, and one already showing is left
        // alone.
        if (_alertDialog == null || !Objects.equals(_activity, activity))
        {
            _activity = activity;
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
            dialogBuilder.setTitle(activity.getResources().getString(R.string.preflight_access_removed_title));
            dialogBuilder.setMessage(activity.getResources().getString(R.string.preflight_access_removed_body));
            dialogBuilder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Clearing the stored publication and orientation drops the saved preflight
                    // selection before the user leaves this screen.
                    _preferencesService.setString("PreflightOrientation", null);
                    _preferencesService.setString("PreflightPublication", null);

                    if (!AdobeAuthManager.sharedAuthManager().isAuthenticated())
                    {
                        PreflightNavigator.goToLoginActivity(_activity);
                    }
                    else
                    {
                        PreflightNavigator.goToDrawerActivity(_activity);
                    }
                }
            });
            // Not cancelable, so pressing OK is the only way to dismiss the dialog, and that
            // always runs the navigation above.
            dialogBuilder.setCancelable(false);
            _alertDialog = dialogBuilder.show();
        }
        else if (!_alertDialog.isShowing())
        {
            _alertDialog.show();
        }
    }

    public void clearAccounts()
    {
        setAccounts(null);
    }

    /**
     * Replaces the in-memory and stored accounts. Only the outer list is copied; the MasterAccount
     * objects are the caller's.
     */
    private void setAccounts(List<MasterAccount> accounts)
    {
        List<MasterAccount> newAccounts = null;
        if (accounts != null)
        {
            newAccounts = new ArrayList<>(accounts);
        }

        // Logos are carried over only when both an old and a new list exist. If old publication
        // "p1" had a logo URL and token, the new "p1" gets that same pair. A publication missing
        // either value is not carried over.
        if (newAccounts != null && _accounts != null)
        {
            //Store off any logo URLs from the existing publications before overwriting them with the AMAS response
            Map<String, Pair<String,String>> logos = new HashMap<>();
            for (MasterAccount account : _accounts)
            {
                for (PreflightPublication pub : account.getPublications())
                {
                    String logo = pub.getLogoUrl();
                    String edgeAuthToken = pub.getLogoEdgeAuthToken();
                    if (logo != null && edgeAuthToken != null)
                    {
                        logos.put(pub.getId(), new Pair<String, String>(logo, edgeAuthToken));
                    }
                }
            }

            for (MasterAccount account : newAccounts)
            {
                for (PreflightPublication pub : account.getPublications())
                {
                    Pair<String,String> pair = logos.get(pub.getId());
                    if (pair != null)
                    {
                        pub.setLogo(pair.first, pair.second);
                    }
                }
            }
        }

        try
        {
            // The table is cleared only if it exists. A SQL error is logged and the new list is
            // still adopted and persisted.
            if (MasterAccount.getDao().isTableExists())
            {
                _persistenceManager.clearTable(MasterAccount.class);
            }
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Error clearing MasterAccount table");
        }
        _accounts = newAccounts;
        persistAccounts();
    }

    /**
     * Each account schedules its own background save; a null list saves nothing.
     */
    public void persistAccounts()
    {
        if (_accounts != null)
        {
            for (MasterAccount account : _accounts)
            {
                account.backgroundPersist();
            }
        }
    }
}
