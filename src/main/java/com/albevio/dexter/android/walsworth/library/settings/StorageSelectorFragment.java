/*
 * Shows a dialog that lists storage locations, with a radio button on the selected one, and writes
 * the user's choice into StorageUtils. refreshUi loads the locations on the background executor,
 * once when the activity is created and again each time StorageUtils dispatches its
 * storage-changed signal. The result is stored in _locations on the UI thread, and the adapter
 * redraws from it. A click on a writable row stores that location's volume id and total size, or
 * nulls for internal storage, and closes the dialog.
 */
package com.albevio.dexter.android.walsworth.library.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.StorageLocation;
import com.albevio.dexter.android.walsworth.utils.StorageUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

/**
 * Dialog for selecting the storage location
 */
public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener {
  @Inject
  BackgroundExecutor _executor;
  @Inject
  StorageUtils _storageUtils;
  @Inject
  FileUtils _fileUtils;
  @Inject
  PreferencesService _preferencesService;

  /**
   * Null until the first background load finishes, and the adapter shows no rows until then. It is
   * written and read on the UI thread.
   */
  private List<StorageLocation> _locations;

  private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
    @Override
    public void onDispatch(Void data) {
      refreshUi();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The handler is added in onCreate and removed in onDestroy, so storage changes trigger a
    // reload only while the fragment exists; without the remove, refreshUi would keep being called
    // after destroy.
    _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
  }

  @Override
  public void onDestroy() {
    _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
    super.onDestroy();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState){
    super.onActivityCreated(savedInstanceState);
    // Starts the first load, and the list has no rows until it finishes.
    refreshUi();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The cast assumes the root of the storage_selector layout is a ListView; it is inflated with
    // no parent because the AlertDialog takes it as its whole content view.
    ListView listView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.storage_selector, null);
    listView.setAdapter(_storageAdapter);
    listView.setOnItemClickListener(this);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.storage_location_dialog_title);
    builder.setView(listView);

    AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(true);

    return dialog;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Only enabled rows receive clicks, and isEnabled allows only writable locations, so a removed
    // volume can't be chosen here.
    StorageLocation location = (StorageLocation) _storageAdapter.getItem(position);
    if (location.isInternal()) {
      // The internal location is recorded as a null volume id and a null capacity, not as its own
      // values.
      _storageUtils.setSelectedLocationVolumeId(null);
      _storageUtils.setSelectedLocationCapacity(null);
    } else {
      _storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
      _storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
    }
    // dismissAllowingStateLoss closes the dialog without throwing if the activity has already
    // saved its state.
    dismissAllowingStateLoss();
  }

  /**
   * Loads the locations off the UI thread, then stores them and redraws on the UI thread. If the
   * fragment is detached by then, the new list is dropped and no redraw is posted.
   */
  private void refreshUi() {
    _executor.execute(
      new Runnable() {
          public void run() {
          final List<StorageLocation> locations = _storageUtils.getLocations();
          // getActivity() returns null once the fragment is detached, so it is read once and
          // checked before the call.
          final Activity activity = getActivity();
          if (activity != null) {
            activity.runOnUiThread(
              new Runnable() {
                public void run() {
                  _locations = locations;
                  _storageAdapter.notifyDataSetChanged();
                }
              }
            );
          }
        }
      }
    );
  }

  /**
   * Holds a row's three child views so that a recycled row skips findViewById.
   */
  class ViewHolder {
    TextView titleView;
    TextView sizeView;
    RadioButton radioButton;
  }

  BaseAdapter _storageAdapter = new BaseAdapter() {
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder;
      if (convertView == null) {
        // The row is inflated against parent with attachToRoot false, so it takes the list's
        // layout params without being added to the parent; the holder is kept as the view's tag
        // for reuse.
        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.simple_list_item_2_single_choice, parent, false);
        viewHolder = new ViewHolder();
        viewHolder.titleView = (TextView) convertView.findViewById(R.id.text1);
        viewHolder.sizeView = (TextView) convertView.findViewById(R.id.text2);
        viewHolder.radioButton = (RadioButton)convertView.findViewById(R.id.radio);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }

      StorageLocation location = (StorageLocation) getItem(position);
      if (location.isInternal()) {
        viewHolder.titleView.setText(R.string.storage_location_internal);
      } else {
        // The external title's format string receives two arguments, the first and second parts of
        // the pair that getReadableFileSize returns for the volume's total bytes.
        viewHolder.titleView.setText(
          String.format(
            getResources().getString(R.string.storage_location_external),
            _fileUtils.getReadableFileSize(location.getTotalBytes()).first,
            _fileUtils.getReadableFileSize(location.getTotalBytes()).second
          )
        );
      }
      // Unwritable locations show the removed text and are dimmed to 40% opacity; writable rows
      // reset alpha to 1 because a recycled view keeps its old value.
      if (location.canWrite()) {
        viewHolder.sizeView.setText(
          String.format(
            getResources().getString(R.string.storage_location_free_space),
            _fileUtils.getReadableFileSize(location.getFreeBytes()).first,
            _fileUtils.getReadableFileSize(location.getFreeBytes()).second
          )
        );
        convertView.setAlpha(1.f);
      } else {
        viewHolder.sizeView.setText(getResources().getString(R.string.storage_location_removed));
        convertView.setAlpha(0.4f);
      }
      // selected?
      if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId())) {
        viewHolder.radioButton.setChecked(true);
      } else {
        viewHolder.radioButton.setChecked(false);
      }
      return convertView;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public Object getItem(int position) {
      // This is only reached for positions below getCount, which is 0 while _locations is null, so
      // it is never called before the first load.
      return _locations.get(position);
    }

    @Override
    public int getCount() {
      return _locations == null ? 0 : _locations.size();
    }

    @Override
    public boolean isEnabled(int position) {
      return ((StorageLocation) getItem(position)).canWrite();
    }
    };

  /**
   * The fields are injected from the application graph in the constructor, so they are set before
   * onCreate uses _storageUtils.
   */
  public StorageSelectorFragment() {
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }
}
