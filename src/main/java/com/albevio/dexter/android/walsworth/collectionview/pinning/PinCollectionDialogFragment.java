/*
 * Confirmation dialog for a pinned, failed or in-progress collection download. showDialog adds it
 * under a fixed tag, with the element id and collection id as arguments. onCreateDialog reloads
 * both, then picks a message and the meaning of the two buttons from the collection's pin state
 * and its last pin operation. The buttons pin again or unpin through PinManager. Unpinning runs on
 * the background executor, while repinning is called directly from the click handler.
 */
package com.albevio.dexter.android.walsworth.collectionview.pinning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionOperationList;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;

import javax.inject.Inject;

public class PinCollectionDialogFragment extends DialogFragment {

  @Inject PinManager _pinManager;
  @Inject BackgroundExecutor _executor;
  @Inject DatabaseUtils _databaseUtils;

  private CollectionElement _collectionElement = null;
  private FilteredCollection _collection = null;

  /**
   * Injection happens in the constructor, so the fields are set whether showDialog creates the
   * fragment or the framework recreates it.
   */
  public PinCollectionDialogFragment() {
    super();

    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  public static void showDialog(final Activity activity, final CollectionElement collectionElement, final FilteredCollection collection) {

    FragmentManager fragmentManager = (activity == null ? null : activity.getFragmentManager());
    // If a fragment already sits under the tag, this is a no-op. Executing pending transactions
    // immediately lets a quick repeat call see the new fragment.
    if (fragmentManager != null && fragmentManager.findFragmentByTag("PinCollectionDialog") == null) {

      PinCollectionDialogFragment fragment = new PinCollectionDialogFragment();

      Bundle args = new Bundle();
      args.putInt("collectionElementId", collectionElement.getId());
      args.putString("collectionId", collection.getId());
      fragment.setArguments(args);

      fragment.show(fragmentManager, "PinCollectionDialog");
      fragmentManager.executePendingTransactions();
    }
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {

    Bundle args = this.getArguments();

    if (args == null) {
      throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
    }

    // The default of -1 marks a missing id, so a stored id of -1 would also be rejected.
    Integer collectionElementId = args.getInt("collectionElementId", -1);
    if (collectionElementId == -1) {
      throw new IllegalStateException("Bundle should contain a CollectionElement Id");
    }
    else {
      // The DAO read is done under the shared lock. A SQLException is only logged and leaves
      // _collectionElement null, so the retry button then does nothing but close.
      synchronized (CollectionElement.DATABASE_LOCK) {
        try {
          _collectionElement = CollectionElement.getDao().queryForId(collectionElementId);
        }
        catch (SQLException e) {
          DpsLog.d(DpsLogCategory.PINNING, "Pin dialog could not load collection element %s: %s", collectionElementId, e);
        }
      }
    }

    String collectionId = args.getString("collectionId");
    if (collectionId == null) {
      throw new IllegalStateException("Bundle should contain a Collection Id");
    }
    else {
      _collection = _databaseUtils.getFilteredCollection(collectionId);
    }

    AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());

    // The final resumeDownload flag decides the buttons. When it is true, yes pins again and no
    // unpins all versions with false. When it is false, yes unpins all versions with true and no
    // only closes.
    final Boolean resumeDownload;
    String message;
    int positiveBtnCaptionResourceId;
    int negativeBtnCaptionResourceId;

    // The PINNED state is checked first and takes precedence, so the pin operation is consulted
    // only when neither pin state is set.
    if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED) ) {
      resumeDownload = false;
      message = String.format(getResources().getString(R.string.unpin_pinned_collection), _collection.getTitle());
      positiveBtnCaptionResourceId = R.string.yes;
      negativeBtnCaptionResourceId = R.string.no;
    }
    else if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
      resumeDownload = true;
      message = getResources().getString(R.string.repin_failed_collection_content_not_found);
      positiveBtnCaptionResourceId = R.string.yes;
      negativeBtnCaptionResourceId = R.string.no;
    }
    else {
      // With neither pin state set, the last pin operation decides. A FAILED one offers a retry;
      // anything else, including no operation at all, gets the in-progress unpin prompt.
      PinCollectionOperationList operation = _pinManager.getPinOperation(_collection);
      if (operation != null && OperationState.FAILED == operation.getState()) {
        resumeDownload = true;
        Throwable throwable = operation.getThrowable();

        String displayMessage;
        // Only a DistributionException with NETWORK_UNAVAILABLE gets the no-internet text; every
        // other failure, including a null throwable, gets the content-not-found text.
        if (throwable instanceof DistributionException
            && ((DistributionException)throwable).getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
          displayMessage = getResources().getString(R.string.repin_failed_collection_no_internet);
        }
        else {
          displayMessage = getResources().getString(R.string.repin_failed_collection_content_not_found);
        }

        message = displayMessage;

        DpsLog.d(DpsLogCategory.PINNING, "Pin dialog showing message %s due to throwable %s and error code %s", displayMessage,
            throwable, (throwable instanceof DistributionException ? ((DistributionException)throwable).getErrorCode() : null));

        positiveBtnCaptionResourceId = R.string.yes;
        negativeBtnCaptionResourceId = R.string.no;
      }
      else {
        resumeDownload = false;
        message = getResources().getString(R.string.unpin_inprogress_collection);
        positiveBtnCaptionResourceId = R.string.yes;
        negativeBtnCaptionResourceId = R.string.no;
      }

    }

    // The message is parsed as HTML, so markup in the string resources is rendered.
    adBuilder.setMessage(Html.fromHtml(message));


    adBuilder.setPositiveButton(
      positiveBtnCaptionResourceId, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            if (resumeDownload) {
              if (_collectionElement != null) {
                _pinManager.pinCollection(_collectionElement, _collection, false);
              }
            }
            else {
              // Unpinning is handed to the background executor so the click handler returns at
              // once; the dialog is dismissed without waiting for it.
              _executor.execute(new Runnable() {
                @Override
                public void run() {
                  _pinManager.unpinAllCollectionVersions(_collection, true);
                }
              });

            }

            dialog.dismiss();
          }
      });

    adBuilder.setNegativeButton(
        negativeBtnCaptionResourceId, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            if (resumeDownload) {
              _executor.execute(new Runnable() {
                @Override
                public void run() {
                  _pinManager.unpinAllCollectionVersions(_collection, false);
                }
              });
            }

            dialog.dismiss();
          }
      });
    // Showing the dialog here installs its content, so the standard message view can be found and
    // centered before the dialog is returned.
    AlertDialog ad = adBuilder.create();
    ad.show();

    TextView messageText = (TextView)ad.findViewById(android.R.id.message);
    messageText.setGravity(Gravity.CENTER);

    return ad;
  }

}
