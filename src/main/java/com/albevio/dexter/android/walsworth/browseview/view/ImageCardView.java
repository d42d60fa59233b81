/*
 * Shows one content card with a thumbnail, up to three text fields and a press effect, all sized
 * and placed from a distilled template. setDistilledTemplate must run first to find the child
 * views and apply styling. setCard then fills the texts, and each measure pass reapplies the
 * styling, measures to the template sizes and starts the thumbnail load. Until the template is
 * distilled, the card measures normally and waits for the distillation signal to ask for layout
 * again. The thumbnail URL is built on a background executor and loaded with Glide on the UI
 * thread; success, failure, no thumbnail and detaching are each reported to onThumbnailDone, which
 * requests or cancels the card prefetch. Taps arrive through the gesture listener, which disables
 * clicks until the click handler re-enables them, and the click handler opens an article or
 * collection or follows a banner link.
 */
package com.albevio.dexter.android.walsworth.browseview.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.analytics.ArticleEvents;
import com.albevio.dexter.android.walsworth.analytics.BannerEvents;
import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.browseview.utils.ReplacementTokenParser;
import com.albevio.dexter.android.walsworth.collectionview.controller.LoadAt;
import com.albevio.dexter.android.walsworth.collectionview.controller.NavigationController;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.glide.DpsGlideUrl;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Banner;
import com.albevio.dexter.android.walsworth.model.Card;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.CollectionScrollPosition;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DistilledCardTemplate;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.vo.CardTemplateDescriptor;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationManager;
import com.albevio.dexter.android.walsworth.operation.OperationTaskType;
import com.albevio.dexter.android.walsworth.operation.download.ApplicationDownloadManager;
import com.albevio.dexter.android.walsworth.operation.prefetch.PrefetchOperationCreator;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.FontUtils;
import com.albevio.dexter.android.walsworth.utils.PerformanceLogger;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.UriUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * The card, template, context and parent collection element used throughout are held by CardView;
 * setDistilledTemplate assigns the template here and setCard passes the card to the superclass.
 */
public class ImageCardView extends CardView implements HasOnGestureListener {

    /**
     * Filled by the application graph injection in the constructor; each injected field is null
     * until that call returns, so nothing may read them earlier.
     */
    @Inject SettingsService _settingsService;
    @Inject PreferencesService _preferencesService;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject CollectionEvents _collectionEvents;
    @Inject ArticleEvents _articleEvents;
    @Inject BannerEvents _bannerEvents;
    @Inject FontUtils _fontUtils;
    @Inject OperationManager _operationManager;
    @Inject ApplicationDownloadManager _downloadManager;
    @Inject DeviceUtils _deviceUtils;
    @Inject OperationFactory _operationFactory;

    /**
     * These child views are found by setDistilledTemplate and stay null until it runs with a new
     * template.
     */
    private View _thumbnailBackground;
    private ImageView _thumbnail;
    private LinearLayout _metadataGroup;
    private TextView _field1, _field2, _field3;
    private View _transitionView;
    private OnGestureListener _gestureListener;
    /**
     * True once a thumbnail fetch has started for the current card; compareAndSet in loadImage
     * lets only the first of many measure passes start it, and setCard clears it so a reused view
     * fetches the new card's image.
     */
    private AtomicBoolean _thumbnailImageLoaded = new AtomicBoolean(false);
    /**
     * The theme's selectable item background, drawn over the card's content in draw so the press
     * and ripple effect appears on top of the thumbnail and text.
     */
    private Drawable _foregroundDrawable;

    public ImageCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection has to come before the listener and everything else that reads the injected
        // services.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        setOnClickListener(_cardViewOnClickListener);

        // add in the foreground click effects
        int[] attrsArray = new int[]{android.R.attr.selectableItemBackground};
        // Resolves selectableItemBackground from this context's theme; the TypedArray is recycled
        // as soon as the drawable is taken.
        TypedArray ta = context.obtainStyledAttributes(attrsArray);
        _foregroundDrawable = ta.getDrawable(0);
        ta.recycle();
        // Registering the view as callback lets the drawable ask for redraws while it animates;
        // verifyDrawable accepts it as one of this view's drawables so those requests take effect.
        _foregroundDrawable.setCallback(this);

        // Exposed through getOnGestureListener; press state and clicks are driven from here, since
        // onTouchEvent consumes nothing.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent ev) {
                // show visual indication of being tapped once signal is received that this is indeed a tap and not scroll or long-press
                if (isClickable()) setPressed(true);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent ev) {
                // Stays true when the card is not clickable, so the tap is reported as handled
                // without a click.
                boolean handled = true;

                if (isClickable()) {
                    // disable clicks since they will be making a transition anyways
                    setClickable(false);

                    // set background to pressed state
                    setPressed(true);

                    // set a delayed  unpressed to mimic the standard click animation
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());

                    // performClick runs _cardViewOnClickListener; the click handler and
                    // openNewFragment set clickable back to true when they finish.
                    handled = performClick();
                }

                return handled;
            }

            @Override
            public void onLongPress(MotionEvent ev) {
                if (isClickable()) {
                    setPressed(true);
                    // set a delayed  unpressed to mimic the standard click animation
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());
                    // Unlike a single tap, a long press leaves clickable unchanged and only
                    // presses briefly before performLongClick.
                    performLongClick();
                }
            }

            @Override
            public boolean onUp(MotionEvent ev) {
                // take focus on touch if the view can be focused in touch mode and doesn't have it yet
                if (isFocusable() && isFocusableInTouchMode() && !isFocused()) {
                    requestFocus();
                }
                return true;
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
                // Any scroll movement clears the pressed look started by onShowPress, and no
                // scroll descriptor is returned.
                setPressed(false);
                return null;
            }

        };
    }

    @Override
    public void setDistilledTemplate(DistilledCardTemplate template) {
        // Only a different template object triggers the lookup and restyle; passing the same
        // instance again does nothing here, and later changes to its values reach the views
        // through onMeasure, which reapplies the styling.
        if (template != _distilledTemplate) {
            _distilledTemplate = template;

            // The child views are looked up here, so this method must run before onMeasure,
            // onLayout or setCard use them.
            _thumbnail =  (ImageView) findViewById(R.id.card_thumbnail);
            _thumbnailBackground =  findViewById(R.id.card_thumbnail_background);
            _metadataGroup =  (LinearLayout) findViewById(R.id.card_metadata_group);
            _field1 =  (TextView) findViewById(R.id.card_textfield_1);
            _field2 =  (TextView) findViewById(R.id.card_textfield_2);
            _field3 =  (TextView) findViewById(R.id.card_textfield_3);
            _transitionView =  findViewById(R.id.card_transition_screen);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A random UUID gives each card's transition view a name that no other card
                // shares; setTransitionName exists only from Lollipop on.
                _transitionView.setTransitionName(UUID.randomUUID().toString());
            }

            updateTemplateProperties();
        }
    }

    /**
     * Does nothing until the template is initialized; onMeasure calls it again once it is.
     */
    private void updateTemplateProperties() {
        // NOTE: This method is the main template code. The measure calls are overriding the generated measures to take into account the template. Should the measure update the template values?

        if (_distilledTemplate.initialized) {
            // setup card
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) getLayoutParams();
            // The cast requires this card to be laid out by a RecyclerView; the template margins
            // replace any earlier ones.
            lp.setMargins(_distilledTemplate.marginLeft, _distilledTemplate.marginTop, _distilledTemplate.marginRight, _distilledTemplate.marginBottom);
            setLayoutParams(lp);

            setBackgroundColor(_distilledTemplate.backgroundColor);

            // setup the image
            _thumbnail.setColorFilter(_distilledTemplate.image.overlayColor, PorterDuff.Mode.SRC_OVER);
            // The overlay color on the thumbnail above is painted over the image with SRC_OVER,
            // while this color shows behind the thumbnail where the image is transparent or not
            // yet loaded.
            _thumbnailBackground.setBackgroundColor(_distilledTemplate.image.backgroundColor);

            // setup fields and group
            DistilledCardTemplate.DistilledTextField field1 = _distilledTemplate.metadataGroup.field1;
            // A field is shown only when the template defines it and setCard has given it
            // non-empty text; otherwise it is GONE and takes no space in the group. Because the
            // check reads the current TextView, styling run before setCard hides the field until
            // the next measure pass repeats this.
            if ((field1 != null) && (_field1.getText().length() != 0)) {
                _field1.setVisibility(VISIBLE);
                // Each visible field gets fresh wrap-content params carrying the template margins,
                // applied after the padding below.
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(field1.marginLeft, field1.marginTop, field1.marginRight, field1.marginBottom);
                // setWidth fixes the width in pixels, so the wrap-content width of the params does
                // not decide the final width.
                _field1.setWidth(field1.width);
                _field1.setBackgroundColor(field1.backgroundColor);
                _field1.setTextColor(field1.fontColor);
                // The one-argument setTextSize reads the size as scaled pixels.
                _field1.setTextSize(field1.fontSize);
                // The added line height is extra pixel spacing on each line, with the multiplier
                // left at 1.
                _field1.setLineSpacing(field1.addedLineHeight, 1); // TODO test this
                _field1.setTypeface(_fontUtils.getFontFace(field1.fontFace));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field1.setLetterSpacing(field1.letterSpacing);
                }

                // CENTER becomes horizontal centering, RIGHT becomes right, and LEFT or any other
                // value becomes left.
                switch (field1.align) {
                    case CENTER:
                        _field1.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field1.setGravity(Gravity.RIGHT);
                        break;
                    // TODO - justify
                    case LEFT:
                    default:
                        _field1.setGravity(Gravity.LEFT);
                        break;
                }

                _field1.setPadding(field1.paddingLeft, field1.paddingTop, field1.paddingRight, field1.paddingBottom);
                _field1.setLayoutParams(llp);

            } else {
                _field1.setVisibility(GONE);
            }

            // Same rules as the first field; here the typeface is set after the layout params.
            DistilledCardTemplate.DistilledTextField field2 = _distilledTemplate.metadataGroup.field2;
            if ((field2 != null) && (_field2.getText().length() != 0)) {
                _field2.setVisibility(VISIBLE);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(field2.marginLeft, field2.marginTop, field2.marginRight, field2.marginBottom);
                _field2.setWidth(field2.width);
                _field2.setBackgroundColor(field2.backgroundColor);
                _field2.setTextColor(field2.fontColor);
                _field2.setTextSize(field2.fontSize);
                _field2.setLineSpacing(field2.addedLineHeight, 1); // TODO test this
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field2.setLetterSpacing(field2.letterSpacing);
                }

                switch (field2.align) {
                    case CENTER:
                        _field2.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field2.setGravity(Gravity.RIGHT);
                        break;
                    // TODO - justify
                    case LEFT:
                    default:
                        _field2.setGravity(Gravity.LEFT);
                        break;
                }

                _field2.setPadding(field2.paddingLeft, field2.paddingTop, field2.paddingRight, field2.paddingBottom);
                _field2.setLayoutParams(llp);
                _field2.setTypeface(_fontUtils.getFontFace(field2.fontFace));

            } else {
                _field2.setVisibility(GONE);
            }

            // The third field follows the same visibility and styling rules.
            DistilledCardTemplate.DistilledTextField field3 = _distilledTemplate.metadataGroup.field3;
            if ((field3 != null) && (_field3.getText().length() != 0)) {
                _field3.setVisibility(VISIBLE);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(field3.marginLeft, field3.marginTop, field3.marginRight, field3.marginBottom);
                _field3.setWidth(field3.width);
                _field3.setBackgroundColor(field3.backgroundColor);
                _field3.setTextColor(field3.fontColor);
                _field3.setTextSize(field3.fontSize);
                _field3.setLineSpacing(field3.addedLineHeight, 1); // TODO test this
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field3.setLetterSpacing(field3.letterSpacing);
                }

                switch (field3.align) {
                    case CENTER:
                        _field3.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field3.setGravity(Gravity.RIGHT);
                        break;
                    // TODO - justify
                    case LEFT:
                    default:
                        _field3.setGravity(Gravity.LEFT);
                        break;
                }

                _field3.setPadding(field3.paddingLeft, field3.paddingTop, field3.paddingRight, field3.paddingBottom);
                _field3.setLayoutParams(llp);
                _field3.setTypeface(_fontUtils.getFontFace(field3.fontFace));

            } else {
                _field3.setVisibility(GONE);
            }

            // Group padding and gravity place the visible fields inside the fixed-size metadata
            // area.
            _metadataGroup.setPadding(_distilledTemplate.metadataGroup.paddingLeft,
                                      _distilledTemplate.metadataGroup.paddingTop,
                                      _distilledTemplate.metadataGroup.paddingRight,
                                      _distilledTemplate.metadataGroup.paddingBottom);

            // BOTTOM and CENTER place the fields at the bottom or middle of the group; TOP and any
            // other value put them at the top.
            switch (_distilledTemplate.metadataGroup.align) {
                // TODO: should 'top' align be a valid option?
                case BOTTOM:
                    _metadataGroup.setGravity(Gravity.BOTTOM);
                    break;
                case CENTER:
                    _metadataGroup.setGravity(Gravity.CENTER_VERTICAL);
                    break;
                case TOP:
                default:
                    _metadataGroup.setGravity(Gravity.TOP);
                    break;
            }

            _metadataGroup.setBackgroundColor(_distilledTemplate.metadataGroup.backgroundColor);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The transition view is measured with the incoming specs in both branches, so this and
        // the template reads below require setDistilledTemplate to have run.
        _transitionView.measure(widthMeasureSpec, heightMeasureSpec);
        if (_distilledTemplate.initialized) {
            // Styling is reapplied on every measure so field visibility follows the texts that
            // setCard set after the template.
            updateTemplateProperties();
            // measure the card and its parts exactly to the distilled template sizes
            super.onMeasure(MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY));
            // Children are measured exactly too: a 300 by 200 image slot gives both thumbnail
            // views exactly 300 by 200 px, whatever they would choose themselves.
            _thumbnailBackground.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
                                         MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY));
            _thumbnail.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
                               MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY));
            _metadataGroup.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.width, MeasureSpec.EXACTLY),
                                   MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.height, MeasureSpec.EXACTLY));
            // Needs the template image size to pick the thumbnail rendition, so it runs only in
            // the initialized branch; after the first call for a card it only reports completion.
            loadImage();
        } else {
            // Subscribes _cardRefresherHandler to distillationComplete so the card measures again
            // with the final sizes.
            _distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
            // use auto-generated size until template is fully distilled
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Runs when distillation completes; posting requestLayout schedules a new measure pass on the
     * UI thread, which then takes the initialized branch of onMeasure.
     */
    private Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void v) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The transition view covers the whole card: a card placed from 10 to 310 horizontally
        // gets a cover from 0 to 300 in its own coordinates.
        _transitionView.layout(0, 0, right - left, bottom - top);
        // Without an initialized template only the transition view is positioned; otherwise
        // template coordinates are used directly as child positions within the card, and a hidden
        // image keeps whatever position it had.
        if (_distilledTemplate.initialized) {
            // image
            if (_distilledTemplate.image.isVisible) {
                // use distilledTemplate instead, since those are the final coords
                _thumbnailBackground.layout(_distilledTemplate.image.left,
                                            _distilledTemplate.image.top,
                                            _distilledTemplate.image.right,
                                            _distilledTemplate.image.bottom);
                _thumbnail.layout(_distilledTemplate.image.left,
                                  _distilledTemplate.image.top,
                                  _distilledTemplate.image.right,
                                  _distilledTemplate.image.bottom);
            }

            // metadata
            _metadataGroup.layout(_distilledTemplate.metadataGroup.left,
                                  _distilledTemplate.metadataGroup.top,
                                  _distilledTemplate.metadataGroup.right,
                                  _distilledTemplate.metadataGroup.bottom);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Mirrors the view's pressed, focused and similar states onto the foreground so it shows
        // the matching effect; invalidate redraws it.
        _foregroundDrawable.setState(getDrawableState());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The foreground covers the full card, so its bounds follow every size change.
        _foregroundDrawable.setBounds(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing after super puts the foreground over the background and all children.
        super.draw(canvas);
        _foregroundDrawable.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidation requests from the foreground drawable's callback would not be
        // accepted for this view.
        return super.verifyDrawable(who) || (who == _foregroundDrawable);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Lets the foreground skip its state animation whenever the view jumps its own drawables
        // to their current state.
        _foregroundDrawable.jumpToCurrentState();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        // Moves the origin of the foreground's ripple; onTouchEvent calls this with each touch
        // position.
        _foregroundDrawable.setHotspot(x, y);
    }

    @Override
    public void setCard(Card card) {
        // A null card only reaches the superclass; the views keep the previous card's texts and
        // image.
        super.setCard(card);
        if (card != null) {
            if (_thumbnail != null) {
                // Clearing the image keeps a reused view from showing the previous card's
                // thumbnail while the new one loads.
                _thumbnail.setImageResource(android.R.color.transparent);
            }
            // Lets the next measure pass start a fetch for this card.
            _thumbnailImageLoaded.set(false);
            ContentElement<?> content = card.getContentElement();
            CardTemplateDescriptor.MetadataGroup desc = card.getTemplate().getMetadataGroup();
            // Accessibility text joins the resolved field texts with single spaces: "Title" and
            // "Sub" give "Title Sub", while only field2 "Sub" gives " Sub" with a leading space.
            String contentDescription = "";

            if (desc.field1 != null) {
                // Tokens in the template text are replaced with values from the content element
                // before display.
                String text = ReplacementTokenParser.parseTokenString(desc.field1.text, content, _context);
                _field1.setText(text);
                contentDescription = text;
            }  else {
                // Undefined fields are emptied so updateTemplateProperties hides them.
                _field1.setText("");
            }
            if (desc.field2 != null) {
                String text = ReplacementTokenParser.parseTokenString(desc.field2.text, content, _context);
                _field2.setText(text);
                contentDescription += " " + text;
            } else {
                _field2.setText("");
            }
            if (desc.field3 != null) {
                String text = ReplacementTokenParser.parseTokenString(desc.field3.text, content, _context);
                _field3.setText(text);
                contentDescription += " " + text;
            } else {
                _field3.setText("");
            }

            // Debug preference that appends the content version to field1, so "Title" with version
            // 3 shows "Title (3)"; the suffix stays out of the accessibility text built above. The
            // token must resolve to a decimal integer, since Integer.parseInt throws otherwise.
            if (_preferencesService.getBoolean("ShowBrowseEntityVersion", false)) {
                int version = Integer.parseInt(ReplacementTokenParser.parseTokenString("{{version}}", content, _context));
                _field1.setText(_field1.getText().toString() + " (" + version + ")");
            }

            setContentDescriptionForAccessibility(contentDescription);
            // Banners without a usable web link become unclickable, so the gesture listener
            // neither presses nor clicks them.
            setClickable(isContentClickable(content));
        }
    }

    /**
     * Any non-banner element counts as clickable; a banner counts only when its tap action is
     * WEB_LINK and it has a URL.
     */
    private boolean isContentClickable(ContentElement content) {
        boolean clickable = true;
        if (content instanceof Banner) {
            Banner banner = (Banner) content;

            if (banner.getTapAction() != Banner.TapAction.WEB_LINK || banner.getWebLinkUrl() == null) {
                clickable = false;
            }
        }
        return clickable;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // pass the touch position to the foreground drawable so its ripple starts where the card was touched
            drawableHotspotChanged(motionEvent.getX(), motionEvent.getY());
        }
        // Returning false leaves the event unconsumed; pressing and clicking are handled by
        // _gestureListener.
        return false;
    }

    public void setContentDescriptionForAccessibility(String contentDescription) {
        // Null or empty text falls back to the noTitle string, so this method always gives the
        // card a spoken label.
        if (!Strings.isNullOrEmpty(contentDescription)) {
            setContentDescription(contentDescription);
        } else {
            setContentDescription(getResources().getString(R.string.noTitle));
        }
    }

    private boolean shouldSkipLevel(ContentElement<?> content) {
        boolean skip = false;
        // Only collections can skip their browse page: the preference skips it for every
        // collection, and otherwise only collections set to open to their content view skip it.
        boolean skipToggle = _preferencesService.getBoolean("SkipCollectionBrowsePage", false);
        if (content instanceof Collection) {
            // collections skip their browse page if the preference is set or they open straight to their content
            Collection c = (Collection) content;

            if (skipToggle || (Collection.OpenTo.CONTENT_VIEW == c.getOpenTo())) {
                skip = true;
            }
        }
        return skip;
    }

    View.OnClickListener _cardViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reached through performClick from onSingleTapUp, which has already made the card
            // unclickable until this handler re-enables it.
            ContentElement<?> content = _card.getContentElement();
            if (content instanceof Article || content instanceof Collection) {
                openNewFragment();
            } else if (content instanceof Banner) {
                Banner banner = (Banner) content;
                // The click is tracked before the link is handled.
                _bannerEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);

                Uri uri = Uri.parse(banner.getWebLinkUrl());
                String scheme = uri.getScheme();

                // navto links go to the navigation controller with this card as context, goto
                // links go to its goto handler, and any other scheme goes to UriUtils, whose last
                // argument is true only for http and file URIs.
                if (scheme.equalsIgnoreCase("navto")) {
                    _collectionContext.getNavigationController().handleNavToUri(uri, ImageCardView.this);
                } else if (scheme.equalsIgnoreCase("goto")) {
                    _collectionContext.getNavigationController().handleGoToUri(uri);
                } else {
                    UriUtils.handleUri(null, null, uri, UriUtils.isHttpUri(uri) || UriUtils.isFileUri(uri));
                }

                // Re-enable clicks after specific banner events occur.
                setClickable(true);

            } else {
                // Re-enable clicks because something caused problems.
                setClickable(true);

                // Clicks are enabled again before the throw, so the card still responds if the
                // exception is caught further up.
                throw new IllegalStateException("Illegal ContentElement card clicked: " + content);
            }
        }
    };

    private void openNewFragment() {
        // Needs a current activity; without one it logs, makes the card clickable again and does
        // not navigate.
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity == null) {
            DpsLog.w(DpsLogCategory.CARD_VIEW, "Current activity was null when trying to open a new activity.");

            // Re-enable clicks because there was an issue clicking on this element.
            setClickable(true);

        } else {
            // if element does not have a version yet, set it
            if (!_card.getCollectionElement().isVersioned()) {
                // An element without a version has its unversioned reference updated before the
                // code below reads it.
                _card.getCollectionElement().getUnversionedReference().update(false);
            }
            final ContentElement<?> content = _card.getContentElement();

            // Stays null when there is no parent collection element, in which case navigateTo
            // receives null and no click is tracked.
            LoadAt loadAt = null;
            if (_parentCollectionElement != null) {
                // Saves the parent's scroll position at this content's name and persists it in the
                // background, so going back returns to this card.
                _parentCollectionElement.setScrollPosition(new CollectionScrollPosition(content.getName()), new NavigationController.ScrollDescriptor(this, false), false);
                _parentCollectionElement.backgroundPersist();

                ContentElement<?> parentContent = _parentCollectionElement.getContentElement();
                // With a search parent, the target is tagged VIEW for a collection and ARTICLE
                // otherwise, and loaded through the search keyword.
                if (parentContent instanceof Collection && ((Collection) parentContent).isSearch()) {
                    // Parent collection is a search collection.
                    LoadAt.Target target = new LoadAt.Target(content instanceof Collection ? LoadAt.TargetType.VIEW : LoadAt.TargetType.ARTICLE, content.getName());
                    loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH_RESULT, ((Collection) parentContent).getSearchKeyword(), target);
                } else {
                    // A skipped level loads indirectly through this card's own element id, with a
                    // background update check unless the content is a shell; otherwise the load
                    // goes directly through the parent element's id.
                    if (shouldSkipLevel(content)) {
                        loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_INDIRECT, _card.getCollectionElement().getId(), _collectionContext);

                        // If skipping this level, check for updates.
                        _executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (!content.isShell())
                                    _card.getCollectionElement().getUnversionedReference().checkForUpdate();
                            }
                        });
                    } else {
                        loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT, _parentCollectionElement.getId(), _collectionContext);
                    }
                }

                // openNewFragment is reached only for articles and collections, so everything that
                // is not a collection is tracked as an article.
                if (content instanceof Collection) {
                    _collectionEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);
                } else {
                    _articleEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);
                }
            }
            _collectionContext.getActivity().navigateTo(loadAt, this);

            // Re-enable clicks in case this view stays visible after the navigation.
            setClickable(true);
        }
    }

    public void showTransitionView() {
        // Only from Lollipop on; fades the cover from 10 percent to full opacity over 200 ms, and
        // older versions show nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // conceal the contents of the view by fading in the transition view
            _transitionView.setVisibility(VISIBLE);
            Animation a = new AlphaAnimation(0.1f, 1.0f);
            a.setDuration(200);
            _transitionView.startAnimation(a);
        }
    }

    public void hideTransitionView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // fade out the transition view
            Animation a = new AlphaAnimation(1.0f, 0f);
            a.setDuration(200);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _transitionView.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            _transitionView.startAnimation(a);
        }
    }

    public View getTransitionView() {
        // Gives callers the cover view, whose transition name setDistilledTemplate made unique.
        return _transitionView;
    }

    private void loadImage() {
        // Called from every initialized measure pass, so after the first call for a card it does
        // no fetch, only the completion check below.
        final ContentElement content = _card.getContentElement();
        // the thumbnail is only requested once per card; otherwise the card is done right away
        if (content.getDynamicThumbnailHref() != null && content.getDynamicThumbnailHref().getDefaultHref() != null
                && _thumbnailImageLoaded.compareAndSet(false, true)) {
            // URLs are built on the background executor and the Glide request is handed back to
            // the UI thread.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Requests a rendition sized for the template's image slot, scaled by the
                        // device's image size percent; both URL builders may throw IOException,
                        // which is only logged.
                        final String downSampledUrl = _settingsService.createDeliveryUrl(content.getSelfHref(), content.getDynamicThumbnailHref().getHrefForSize(
                                _distilledTemplate.image.width, _distilledTemplate.image.height, _deviceUtils.getImageSizePercent()));
                        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "thumbnail size %s x %s url: %s", _distilledTemplate.image.width, _distilledTemplate.image.height, downSampledUrl);
                        String filePerResourceUrl = _settingsService.createDeliveryUrl(content.getSelfHref(), content.getDynamicThumbnailHref().getDefaultHref());

                        // DpsGlideUrl gets null as the second URL when the sized URL equals the
                        // default one.
                        final String originalUrl = filePerResourceUrl.equals(downSampledUrl) ? null : filePerResourceUrl;
                        if (MainApplication.isPerformance())
                            PerformanceLogger.startTimeStamp("THUMBNAIL_REQUEST", "Thumbnail Loaded for "+ DpsLog.getName(_card.getContentElement()) + PerformanceLogger.URL + downSampledUrl);
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Glide is started on the UI thread and only while the activity
                                // behind _context is not destroyed; _context must be an Activity
                                // for this cast.
                                if (!((Activity) _context).isDestroyed()) {
                                    // Paired with the unregister in onThumbnailDone, which the
                                    // Glide listener or a detach reaches.
                                    _downloadManager.registerPendingGlideView(ImageCardView.this);
                                    // The parent's content must be a FilteredCollection for the
                                    // cast, and the source image is kept in Glide's disk cache.
                                    Glide.with(_context)
                                            .load(new DpsGlideUrl(content, (FilteredCollection) _parentCollectionElement.getContentElement(), downSampledUrl, originalUrl))
                                            .listener(_glideListener).centerCrop()
                                            .crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(_thumbnail);
                                }
                            }
                        });

                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.CARD_VIEW, e, "Failed to load thumbnail url");
                    }
                }
            });
        } else if (!_thumbnailImageLoaded.get() || isDownloadDone()) {
            // With no thumbnail to fetch, or once the fetch has finished or the view was
            // detached, the card counts as done and its prefetch is requested again.
            onThumbnailDone(true);
        }
    }

    private final RequestListener<DpsGlideUrl, GlideDrawable> _glideListener = new RequestListener<DpsGlideUrl, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, DpsGlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
            // A failed load still completes the card and requests its prefetch; returning false
            // lets Glide go on with its normal failure handling.
            onThumbnailDone(true);
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, DpsGlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            // A card cleared in the meantime gets neither the timing entry nor the completion;
            // returning false lets Glide put the image into _thumbnail with its cross-fade.
            if (_card != null) {
                if (MainApplication.isPerformance()) {
                    // Mark complete for Thumbnails.
                    final ContentElement<?> content = _card.getContentElement();
                    try {
                        // The URL is rebuilt the same way as in loadImage so the end timestamp
                        // text matches the start entry.
                        String url = _settingsService.createDeliveryUrl(content.getSelfHref(), content.getDynamicThumbnailHref().getHrefForSize(_distilledTemplate.image.width, _distilledTemplate.image.height, _deviceUtils.getImageSizePercent()));
                        if (MainApplication.isPerformance())
                            PerformanceLogger.endTimeStamp("THUMBNAIL_REQUEST", "Thumbnail Loaded for "+ DpsLog.getName(_card.getContentElement()) + PerformanceLogger.URL + url);
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Failed to load thumbnail url");
                    }
                }

                onThumbnailDone(true);
            }
            return false;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * Runs onThumbnailDone with false, which besides the cancel unregisters the pending Glide view
     * and marks the card's download complete.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // cancel any pending card prefetch
        onThumbnailDone(false);
    }

    /**
     * Shared end point for thumbnail work: it always unregisters the view, and with a card marks
     * its download complete and, unless the DisableCardPrefetch preference is set, requests (true)
     * or cancels (false) the CARD_PREFETCH operation for that card.
     */
    private void onThumbnailDone(boolean prefetchCard) {
        _downloadManager.unregisterPendingGlideView(this);
        if (_card != null) {
            setDownloadComplete(true);

            if (!_preferencesService.getBoolean("DisableCardPrefetch", false)) {
                // either request the card prefetch or cancel a pending one
                if (prefetchCard) {
                    _operationManager.requestOperation(OperationTaskType.CARD_PREFETCH, _card, new PrefetchOperationCreator(_operationFactory, _card), false);
                } else {
                    _operationManager.cancelOperation(OperationTaskType.CARD_PREFETCH, _card);
                }
            }
        }
    }

}
