/*
 * Settings screen, built from an XML preference resource, that shows or removes entries depending
 * on configuration and wires the remaining ones to the analytics, push, device and storage
 * services injected by the constructor. onCreate looks up every preference, removes those that do
 * not apply, attaches change and click listeners, and hands the preferences to the chrome
 * customization. onStart applies styling to the list view once per instance, and onActivityCreated
 * and the storage-changed handler call refreshUi to update the storage summary and enabled state.
 * onPreferenceTreeClick opens a storage selector dialog for the storage preference only.
 */
package com.albevio.dexter.android.walsworth.library.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.chrome.ChromeViewType;
import com.albevio.dexter.android.walsworth.chrome.prefs.ChromeCheckBoxPreference;
import com.albevio.dexter.android.walsworth.chrome.prefs.ChromeListPreference;
import com.albevio.dexter.android.walsworth.chrome.prefs.ChromePreference;
import com.albevio.dexter.android.walsworth.chrome.prefs.ChromePreferenceCategory;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.push.PushService;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.AlertUtils;
import com.albevio.dexter.android.walsworth.utils.BackdoorUtils;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.FontUtils;
import com.albevio.dexter.android.walsworth.utils.StorageLocation;
import com.albevio.dexter.android.walsworth.utils.StorageUtils;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SettingsFragment extends PreferenceFragment {
	@Inject SettingsService _settingsService;

	@Inject StorageUtils _storageUtils;

	@Inject FileUtils _fileUtils;

	@Inject BackdoorUtils _backdoorUtils;

	@Inject AnalyticsTracker _analyticsTracker;

	@Inject DeviceUtils _deviceUtils;

	@Inject PushService _pushService;

	@Inject AlertUtils _alertUtils;

	@Inject ChromeCustomization _chromeCustomization;

	@Inject FontUtils _fontUtils;

	public SettingsFragment() {
		// Injection runs in the constructor, after the field initializers below, so the services
		// are set before any lifecycle method uses them.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	private PreferenceScreen _mainPreferenceScreen = null;

	private ChromePreferenceCategory _generalPreferenceGroup = null;

	private ChromeCheckBoxPreference _analyticsEnabledPreference = null;

	private ChromeCheckBoxPreference _pushEnabledPreference = null;

	private ChromeCheckBoxPreference _meteredDownloadPreference = null;

	private Preference _storageLocationPreference = null;

	private ChromePreference _privacyPolicyPreference = null;

	private ChromePreferenceCategory _aboutPreferenceGroup = null;

	private ChromePreference _versionPreference = null;

	private ChromePreference _buildPreference = null;

	/**
	 * Divider thickness in pixels, passed to setDividerHeight in onStart.
	 */
	private int DIVIDER_HEIGHT = 2;

	private ChromePreference _acknowledgementPreference = null;

	private ChromeListPreference _configServiceListPreference = null;

	private ChromeListPreference _publicationIdListPreference = null;

	private AlertDialog _clearDataDialog = null;

	/**
	 * Reruns refreshUi when dispatched; refreshUi checks isAdded, so a dispatch while the fragment
	 * is detached does nothing.
	 */
	private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			refreshUi();
		}
	};

	/**
	 * Set at the end of the first onStart so the styling and generic view registration run once
	 * per instance, although onStart runs each time the fragment becomes visible.
	 */
	private boolean _alreadyCustomized = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		// Called after the preference XML is loaded and before any preference is looked up or
		// configured.
		_backdoorUtils.loadBackdoorFile();

		_mainPreferenceScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.pref_screen_main));
		
		_generalPreferenceGroup = (ChromePreferenceCategory) findPreference(getResources().getString(R.string.pref_category_general));

		_meteredDownloadPreference = (ChromeCheckBoxPreference) findPreference(getResources().getString(R.string.pref_metered_download));

		_analyticsEnabledPreference = (ChromeCheckBoxPreference) this.findPreference(this.getResources().getString(R.string.pref_track_usage));
		
		_pushEnabledPreference = (ChromeCheckBoxPreference) this.findPreference(this.getResources().getString(R.string.pref_push_notification));
		
		_storageLocationPreference = this.findPreference(getResources().getString(R.string.pref_storage_location));
		
		_privacyPolicyPreference = (ChromePreference) this.findPreference(this.getResources().getString(R.string.pref_privacy_policy));
		
		_acknowledgementPreference = (ChromePreference) findPreference(this.getResources().getString(R.string.pref_acknowledgement));

		_aboutPreferenceGroup = (ChromePreferenceCategory) findPreference(getResources().getString(R.string.pref_category_about));
		
		_versionPreference = (ChromePreference) findPreference(getResources().getString(R.string.pref_version));
		
		_buildPreference = (ChromePreference) findPreference(getResources().getString(R.string.pref_build));
	
		// A null or empty PrivacyPolicyUrl removes the entry; otherwise the click listener reads
		// the URL again at click time, records the click, and opens it with ACTION_VIEW.
		if (Strings.isNullOrEmpty(_settingsService.getString("PrivacyPolicyUrl"))) { 
			_generalPreferenceGroup.removePreference(_privacyPolicyPreference);
		}
		else {
			_privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Uri uri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
			        Intent intent = new Intent("android.intent.action.VIEW", uri);
			        _analyticsTracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
			        startActivity(intent);			        
			        return true;
				}
				
			});
		}

		_acknowledgementPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsFragment.this.getActivity(), AcknowledgementActivity.class);
				SettingsFragment.this.startActivity(intent);
				return true;
			}

		});

		// In preview mode the analytics checkbox is removed. Otherwise it starts from the
		// tracker's opt-in state, and each Boolean change goes to setPrivacyStatus. Returning true
		// lets the checkbox keep the new value.
		if (_settingsService.isPreview()) {
			_generalPreferenceGroup.removePreference(_analyticsEnabledPreference);
		} else {
			_analyticsEnabledPreference.setChecked(_analyticsTracker.isOptedIn());

			_analyticsEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue instanceof Boolean) {
						boolean isOptedIn = ((Boolean) newValue).booleanValue();
						_analyticsTracker.setPrivacyStatus(isOptedIn);
					}
					return true;
				}
			});
		}
		
		// if in preview or push hidden, hide checkbox
		if (_settingsService.isPreview() || !_settingsService.isPushEnabled()) {
			// Hidden when either preview mode is on or push is disabled; for example, with preview
			// off and push enabled, the checkbox stays and mirrors isUserOptedIn.
			_generalPreferenceGroup.removePreference(_pushEnabledPreference);				
		}
		else { // display checkbox
			// set initial state and add handler
			_pushEnabledPreference.setChecked(_pushService.isUserOptedIn());
			_pushEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue instanceof Boolean) {
						boolean isOptedIn = ((Boolean)newValue).booleanValue();
						// A non-Boolean value is ignored but still accepted, because the method
						// returns true either way.
						_pushService.setUserPushOptIn(isOptedIn);
					}
					return true;
				}				
			});
		}

		// The storage location and metered download entries are removed from the general group in
		// every configuration.
		_generalPreferenceGroup.removePreference(_storageLocationPreference);

		_generalPreferenceGroup.removePreference(_meteredDownloadPreference);

		String version = _deviceUtils.getMarketingVersion();
		String build = _deviceUtils.getClientVersion();

		_versionPreference.setSummary(version);
		
		_buildPreference.setSummary(build);			
		
		// The endpoint and publication id lists are looked up before removal so their references
		// can still be handed to registerViews below.
		_configServiceListPreference = (ChromeListPreference) findPreference(getResources().getString(R.string.pref_service_endpoint));
		_publicationIdListPreference = (ChromeListPreference) findPreference(getResources().getString(R.string.pref_publication_id));

		_generalPreferenceGroup.removePreference(_configServiceListPreference);
		_generalPreferenceGroup.removePreference(_publicationIdListPreference);
		
		// Drops the general category from the main screen once all its children were removed, so
		// no empty category header is shown.
		if (_generalPreferenceGroup.getPreferenceCount() == 0) {
			_mainPreferenceScreen.removePreference(_generalPreferenceGroup);
		}

		// Receives every preference reference looked up above, including ones detached from the
		// general group.
		_chromeCustomization.registerViews(
				ChromeViewType.SETTINGS,
				_privacyPolicyPreference,
				_acknowledgementPreference,
				_versionPreference,
				_buildPreference,
				_meteredDownloadPreference,
				_analyticsEnabledPreference,
				_pushEnabledPreference,
				_configServiceListPreference,
				_publicationIdListPreference,
				_generalPreferenceGroup,
				_aboutPreferenceGroup);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart() {
		super.onStart();
		if (!_alreadyCustomized) {
			_chromeCustomization.registerGenericView(ChromeViewType.SETTINGS, getView());

			ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
			// Styling needs both a descriptor and a non-null primaryColor; the colour is unboxed
			// into the ColorDrawable, so a null colour would throw here.
			if (ccsd != null && ccsd.primaryColor != null) {
				// android.R.id.list is the ListView that PreferenceFragment places in its view;
				// getView is non-null by onStart.
				ListView preferenceList = (ListView) getView().findViewById(android.R.id.list);
				preferenceList.setDivider(new ColorDrawable(ccsd.primaryColor));
				preferenceList.setDividerHeight(DIVIDER_HEIGHT);
				preferenceList.setFooterDividersEnabled(true);
			}

			_alreadyCustomized = true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs once the host activity exists, so isAdded is true and refreshUi can read resources.
		refreshUi();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Only the storage location entry is handled. The tag lookup prevents a second dialog from
		// a repeated tap, and executePendingTransactions commits the show at once so the next tap
		// finds the tag. Returning false leaves default handling in place.
		if (preference == _storageLocationPreference) {
			// Only show the storage selector if it isn't already showing.
			if (getFragmentManager().findFragmentByTag("storageSelectorFragmentTag") == null) {
				StorageSelectorFragment fragment = new StorageSelectorFragment();
				fragment.show(getFragmentManager(), "storageSelectorFragmentTag");
				getFragmentManager().executePendingTransactions();
			}
		}

		return false;
	}

	private void refreshUi() {
		if (isAdded()) {
			// If the selected volume id maps to no location, the summary and enabled state are
			// left unchanged.
			StorageLocation selectedLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());

			if (selectedLocation != null) {
				if (selectedLocation.isInternal()) {
					_storageLocationPreference.setSummary(R.string.storage_location_description_internal);
				} else {
					if (selectedLocation.canWrite()) {
						// The two parts of getReadableFileSize for the location's total bytes fill
						// the two placeholders of the storage_location_external format string.
						_storageLocationPreference.setSummary(String.format(
								getResources().getString(R.string.storage_location_external),
								_fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).first,
								_fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).second));
					}
					else {
						// An external location that cannot be written shows the removed
						// description.
						_storageLocationPreference.setSummary(R.string.storage_location_description_removed);
					}
				}

				List<File> viableDirs = _storageUtils.getExternalStorageDirs(null);
				// Removes every null entry; for example, [dirA, null] becomes [dirA] with size 1.
				viableDirs.removeAll(Collections.singleton((File) null));		
				// Enabled when at least one external directory remains, or when the selected
				// location is not internal. For example, with no external directories and an
				// internal selection, the entry is disabled.
				_storageLocationPreference.setEnabled(viableDirs.size() > 0 ? true : !selectedLocation.isInternal() ? true : false);
			}
		}
	}
}
