/*
 * Serializable preflight record of a publication that keeps its id, title, name, href, permissions
 * and logo location, and can find or create the matching stored Publication. Both the constructor
 * and readObject end in init, which injects services from the application graph, creates the
 * logo-changed signal and rebuilds the logo-refresh task and flags. refreshLogo queues that task
 * on the network executor. The task reads the redirect from the logo endpoint and passes the URL
 * and token to setLogo, which dispatches the signal only when either one changes.
 */
package com.albevio.dexter.android.walsworth.model.preflight;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.NetworkExecutor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PreflightPublication implements Serializable, Comparable<PreflightPublication> {
	@Inject EntityFactory _entityFactory;
	@Inject NetworkExecutor _netExecutor;
	@Inject SettingsService _settingsService;
	@Inject HttpUtils _httpUtils;
	
	@Inject static SignalFactory _signalFactory;
	
    private Runnable _updateLogoUrlRunnable; 
	private SignalFactory.SignalImpl<String> _logoChanged = null;
	
	private static final long serialVersionUID = 1L;
	
	private String _id;
	private String _title;
	private String _name;
	private String _href;
	private String _logoUrl;
	private String _logoEdgeAuthToken;
	
	private ArrayList<String> _permissions = null;
	
	private AtomicBoolean _isRecent = new AtomicBoolean(false);
	private AtomicBoolean _hasLoadedEdsPublication = new AtomicBoolean(false);
	private AtomicBoolean _isLogoUrlUpdating = new AtomicBoolean(false);
	private UnversionedReference<Publication> _edsPublication = null;
	
	public PreflightPublication(String id, String title, String name, String href, ArrayList<String> permissions) {
		_id = id;
		_title = title;
		_name = name;
		// Without an href, the path is built from the id: for example, id "abc" gives
		// "/publication/abc".
		if(href != null) {
			_href = href; 
		} else {
			_href = "/publication/" + id;
		}
		_permissions = permissions;
		
		// init must run before the next line, because it injects the SettingsService that supplies
		// the segment; the segment query is appended to a supplied href too.
		init();
		
		_href += "?deviceSegment=" + _settingsService.getSegmentName();
	}
	
	
	
	private void init() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_logoChanged = _signalFactory.createSignal();
		
		// Field initializers do not run when an object is deserialized, so init recreates these
		// flags rather than relying on them.
		_isRecent = new AtomicBoolean(false);
		_hasLoadedEdsPublication = new AtomicBoolean(false);
		_isLogoUrlUpdating = new AtomicBoolean(false);
		
		_updateLogoUrlRunnable = new Runnable() {
			@Override
			public void run() {
				Response response = null;
	            try {
	            	Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
	            	Request request = requestBuilder.url(_settingsService.getDeliveryEndpoint() + "/publication/" + _id + "/logo").build();
	            	// Redirects are not followed, so the Location header of the logo endpoint's
	            	// answer can be read directly.
	            	OkHttpClient httpClient = _httpUtils.getHttpClient().newBuilder().followRedirects(false).build();           	
	            	
	            	response = httpClient.newCall(request).execute();
	            	if (response.isRedirect()) {
	            		String fullUrl = response.header("Location");
	            		// The URL is cut at the last "?": for example,
	            		// "a/logo.png?edgeAuthToken=t" keeps "a/logo.png", while the token "t" is
	            		// read by parameter name from the full URL.
	            		int queryStart = fullUrl.lastIndexOf("?");
	            		String urlWithoutQueryParams = queryStart >= 0 ? fullUrl.substring(0, queryStart) : fullUrl;
	            		String edgeAuthToken = HttpUrl.parse(fullUrl).queryParameter("edgeAuthToken");
	       
						setLogo(urlWithoutQueryParams, edgeAuthToken);
					}
					
				} catch (IOException e) {
					DpsLog.d(DpsLogCategory.PREFLIGHT, "Logo check failed for %s", _id);
				} finally {
					if (response != null && response.body() != null) {
						response.body().close();
					}
					
					// This runs on success, on a non-redirect answer and on failure alike:
					// clearing the flag lets refreshLogo queue the task again, and the publication
					// counts as recent even when the check failed.
					_isLogoUrlUpdating.set(false);
					_isRecent.set(true);
				}
			}
		};
    }
	
	/**
	 * Writes a long and then seven fields in a fixed order, which readObject reads back in the
	 * same order; services, flags and the signal are not written.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeLong(serialVersionUID);
		out.writeObject(_id);
		out.writeObject(_title);
		out.writeObject(_name);
		out.writeObject(_href);
		out.writeObject(_permissions);
		out.writeObject(_logoUrl);
		out.writeObject(_logoEdgeAuthToken);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readLong();
		_id = (String)in.readObject();
		_title = (String)in.readObject();
		_name = (String)in.readObject();
		_href = (String)in.readObject();
		_permissions = (ArrayList<String>)in.readObject();
		
		// The logo fields may be missing from older serialized data
		try {
			_logoUrl = (String)in.readObject();
			_logoEdgeAuthToken = (String)in.readObject();
		} catch (Exception e) {}
		
		// Rebuilds what writeObject skipped, so a deserialized object gets its services, signal,
		// task and flags back.
		init();
	}
	
	@Override
	public int compareTo(PreflightPublication another) {
		return _title.compareToIgnoreCase(another._title);
	}
	
	public String getId() {
		return _id;
	}

	public String getTitle() {
		return _title;
	}

	public String getLogoUrl() {
		return _logoUrl;
	}
	
	public void setLogo(String url, String edgeAuthToken) {
		// Dispatches the new URL only when the URL or the token actually changes, so repeating the
		// same values fires no listeners.
		if (!Objects.equals(_logoUrl, url) || !Objects.equals(_logoEdgeAuthToken, edgeAuthToken)) {
			_logoUrl = url;
			_logoEdgeAuthToken = edgeAuthToken;
			_logoChanged.dispatch(_logoUrl);
		}
	}
	
	public String getLogoEdgeAuthToken() {
		return _logoEdgeAuthToken;
	}

	public ArrayList<String> getPermissions() {
		return _permissions;
	}
	
	public Signal<String> getLogoChangedSignal() {
		return _logoChanged;
	}
	
	public boolean isRecent() {
		return _isRecent.get();
	}
	
	@SuppressWarnings("unchecked")
	public UnversionedReference<Publication> getEdsPublication() {
		// Locking on the flag object makes concurrent callers wait while the first call loads. The
		// flag is set before loading, so the lookup runs once per object; for example, id "abc" is
		// looked up as "urn:abc".
		synchronized(_hasLoadedEdsPublication) {
			if (_hasLoadedEdsPublication.compareAndSet(false, true)) {
				String projectId = "urn:" + _id;
				synchronized(UnversionedReference.DATABASE_LOCK) {
					try {
						_edsPublication = UnversionedReference.getDao().queryForId(projectId);
					} catch (SQLException exc) {
						DpsLog.e(DpsLogCategory.DATABASE, exc, "Unable to load unversioned Publication reference from database");
					}
				}
				
				// if we didn't find it, go on over to create one
				if (_edsPublication == null) {
					// Also reached when the query threw, because the logged error leaves the field
					// null.
					Publication newPublication = _entityFactory.createPublication(_id, _href);
					newPublication.backgroundPersist();
					_edsPublication = newPublication.getPublication();
				}
			}
		}	
		
		return _edsPublication;
	}
	
	public void refreshLogo() {
		// Only the caller that flips the flag from false to true queues the task, so at most one
		// logo check is pending or running per object.
		if (_isLogoUrlUpdating.compareAndSet(false, true)) {
			_netExecutor.execute(_updateLogoUrlRunnable);
		}
	}

}
