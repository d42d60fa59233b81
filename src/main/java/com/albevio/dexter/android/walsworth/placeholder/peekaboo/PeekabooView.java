/*
 * Draws a half-transparent status panel for one slot, its colour chosen by getColor from the
 * download state in the PeekabooInfo. Without info or a view controller it shows only the header;
 * an ArticleViewController gets article details plus lifecycle and download state, other
 * controllers get download state and duration, and when bShowContent is set a snapshot of the
 * controller's view is drawn instead. setOperation subscribes a handler to the operation's
 * progress signal that stores the percentage and schedules a redraw.
 */
package com.albevio.dexter.android.walsworth.placeholder.peekaboo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewController;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.signal.Signal;

public class PeekabooView extends View implements HasOnGestureListener
{


	/**
	 * All panel colours use alpha 128, so whatever lies behind the view shows through.
	 */
	public final static int DEFAULT = Color.argb(128, 0, 0, 0);

	public static final int GREEN = Color.argb(128, 0, 255, 0);
	public static final int BLUE = Color.argb(128, 0, 0, 255);
	public static final int RED = Color.argb(128, 255, 0, 0);
	public static final int YELLOW = Color.argb(128, 255, 255, 0);

	private PeekabooInfo _info;
	private Dimension _maxDimension;

	private int _width;
	private int _height;

	private Rect _previewBitmapRect;
	private String _header;

	private Operation<OperationProgress> _operation;
	private Signal.Handler<Operation<OperationProgress>> _progressChangeHandler;
	/**
	 * Whole percentage written by the progress handler and drawn as DL_Progress.
	 */
	private int _downloadProgress;

	private Paint _whiteTextPaint;

	private boolean bShowContent;

	public PeekabooView( final Context context, final String header )
	{
		super( context );
		_header = header;
		_previewBitmapRect = new Rect();
		_whiteTextPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
		_whiteTextPaint.setColor( Color.WHITE );
		_whiteTextPaint.setTextSize( 24f );
		_progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
		{
			@Override
			public void onDispatch( final Operation<OperationProgress> operation )
			{
				// The progress value is scaled by 100 and truncated, so 0.425 becomes 42; a
				// missing operation or progress resets it to 0, and postInvalidate lets the redraw
				// be requested from any thread.
				_downloadProgress = ( operation != null && operation.getProgress() != null ) ? (int) ( 100 * operation.getProgress().getProgressPercent() ) : 0;
				postInvalidate();
			}
		};
	}


	public void setMaxSize( Dimension maxDimension )
	{
		_maxDimension = maxDimension;
	}

	
	@Override
	protected void onDraw( final Canvas canvas )
	{
		// Fallback panel: default translucent background and the header only.
		if ( _info == null || _info.viewController == null )
		{
			canvas.drawColor( DEFAULT );
			canvas.drawText( _header, 10f, 1 * 30f, _whiteTextPaint );
			return;
		}

		if ( bShowContent )
		{
			// The snapshot is rendered at the size given to setMaxSize and scaled into the
			// rectangle recorded in onMeasure.
			Bitmap bitmap = loadBitmapFromView( _info.viewController.getView(), _width, _height );
			canvas.drawBitmap( bitmap, null, _previewBitmapRect, null );
		}
		else
		{

			int color = getColor( _info );


			if ( _info.viewController instanceof ArticleViewController )
			{

				final ArticleViewController avController = (ArticleViewController) _info.viewController;
				final Article article = (Article) avController.getCollectionElement().getContentElement();
				final int articleIndex = avController.getCollectionElement().getIndex();
				final boolean isLegacyFormat = article.isLegacyFolioFormat();
				final String localStorageId = article.getLocalStorageId();
				
				final int numOfTiles;
				if (article.getTiles() != null )
				{
					numOfTiles = article.getTiles().size();
				}
				else
				{
					numOfTiles = 0;
				}

				canvas.drawColor( color );

				// Each text line sits 30 pixels below the previous one, so line n has its baseline
				// at n * 30, with 24-pixel text.
				int y = 30;
				canvas.drawText( _header, 10f, 1 * y, _whiteTextPaint );

				String text = "isLegacy: " + (isLegacyFormat ? "1" : "0");
				canvas.drawText( text, 10f, 2 * y, _whiteTextPaint );
				
				// Only the first eight characters of the storage ID are shown.
				text = "storageID: " + ((localStorageId != null) ? localStorageId.substring( 0, 8) : "N/A");
				canvas.drawText( text, 10f, 3 * y, _whiteTextPaint );

				text = "index: " + Integer.toString( articleIndex ) + " / " + Integer.toString( _info.currentCollectionSize );
				canvas.drawText( text, 10f, 4 * y, _whiteTextPaint );

				text = "numTiles: " + Integer.toString( numOfTiles );
				canvas.drawText( text, 10f, 5 * y, _whiteTextPaint );

				text = "lifecycleState: " + (_info.state != null ? _info.state.toString() : "N/A");
				canvas.drawText( text, 10f, 6 * y, _whiteTextPaint );
				
				text = "accessState: " + article.getAccessState();
				canvas.drawText( text, 10f, 7 * y, _whiteTextPaint );

				// DL_Progress
				text = "DL_Progress: " + Integer.toString( (color == GREEN) ? 100 : _downloadProgress );
				// A green panel means the content is downloaded or its operation completed, so
				// progress shows 100 whatever the last signal value was.
				canvas.drawText( text, 10f, 8 * y, _whiteTextPaint );

			
				// Without an operation the state comes from the downloaded flag alone.
				if ( _info.operation == null )
				{
					text = "DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN");
				}
				else
					text = "DL_State: " + _info.operation.getState().toString();
	
				canvas.drawText( text, 10f, 9 * y, _whiteTextPaint );

				// DL_Dur
				if ( color == GREEN )
				{

					// Duration appears only on green panels, and a zero duration reads as N/A.
					if (_info.downloadDuration == 0)
						text = "DL_Dur: N/A";
					else
						text = "DL_Dur: " + Long.toString( _info.downloadDuration );

					canvas.drawText( text, 10f, 10 * y, _whiteTextPaint );
				}
			} 
			else
			{
				canvas.drawColor( color );

				int y = 30;
				canvas.drawText( _header, 10f, 1 * y, _whiteTextPaint );

				String text;
				if ( _info.operation == null )
				{
					text = "DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN");
				}
				else
					text = "DL_State: " + _info.operation.getState().toString();
	
				canvas.drawText( text, 10f, 2 * y, _whiteTextPaint );

				// DL_Dur
				if ( color == GREEN )
				{

					if (_info.downloadDuration == 0)
						text = "DL_Dur: N/A";
					else
						text = "DL_Dur: " + Long.toString( _info.downloadDuration );

					canvas.drawText( text, 10f, 3 * y, _whiteTextPaint );
				}
			}
		}
	}


	@Override
	protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec )
	{
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );

		_width = MeasureSpec.getSize( widthMeasureSpec );
		// The measured size becomes the destination rectangle for content snapshots.
		_height = MeasureSpec.getSize( heightMeasureSpec );

		_previewBitmapRect.set( 0, 0, _width, _height );
	}


	private Bitmap loadBitmapFromView( View v, int width, int height )
	{
		// The bitmap is sized from _maxDimension, so setMaxSize must run before any snapshot is
		// drawn; RGB_565 keeps no alpha channel.
		Bitmap b = Bitmap.createBitmap( _maxDimension.width, _maxDimension.height, Bitmap.Config.RGB_565 );
		Canvas c = new Canvas( b );
		v.draw( c );
		return b;
	}


	@Override
	public OnGestureListener getOnGestureListener()
	{
		// This view supplies no gesture listener.
		return null;
	}


	/**
	 * Moves the progress handler from the old operation's signal to the new one, then calls it at
	 * once so the shown progress matches the new operation, or 0 when it is null; passing the
	 * current operation again does nothing.
	 */
	public void setOperation( final Operation<OperationProgress> operation )
	{
		if ( _operation != operation )
		{
			if ( _operation != null ) _operation.getProgressSignal().remove( _progressChangeHandler );
			_operation = operation;
			if ( _operation != null ) _operation.getProgressSignal().add( _progressChangeHandler );

			_progressChangeHandler.onDispatch( _operation );
		}
	}
	
	private int getColor(PeekabooInfo info)
	{
		// Downloaded content is always green; otherwise the operation state decides: initialized
		// or active is blue, failed or cancelled red, completed green, paused yellow, and no
		// operation or any other state leaves the default.
		int color = (info.downloaded) ? GREEN : DEFAULT;

		if( !info.downloaded && info.operation != null)
		{
			switch( info.operation.getState() )
			{
				case INITIALIZED:
				case ACTIVE:
					color = BLUE;
					break;
				case FAILED:
				case CANCELLED:
					color = RED;
					break;
				case COMPLETED:
					color = GREEN;
					break;
				case PAUSED:
					color = YELLOW;
					break;
			}
		}
		return color;
	}

}
