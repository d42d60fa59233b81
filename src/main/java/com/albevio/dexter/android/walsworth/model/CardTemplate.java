/*
 * Persistent model of a card layout template: size, blueprint, background colour, per-side
 * borders, margins and padding, image and metadata group, stored as an ORMLite row. Instances are
 * built from a CardTemplateDescriptor, which jsonToDescriptor obtains from the injected parser.
 * updateWith merges later descriptors into an instance and signals the changes. A static DAO,
 * created lazily from the statically injected PersistenceManager, backs the per-class index
 * counter and the object cache. distill hands layout work to CardTemplateDistiller and memoizes
 * the result per matrix and dimension.
 */
package com.albevio.dexter.android.walsworth.model;

import android.util.DisplayMetrics;

import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.browseview.utils.CardTemplateDistiller;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.vo.CardTemplateDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.persistence.ModelObjectCache;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.persistence.Persistent;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParserException;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.albevio.dexter.android.walsworth.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Model for a CardTemplate
 */
@DatabaseTable
public class CardTemplate extends Entity<CardTemplate> implements Persistent {

	// Layout of the image and text within the card
	public enum CardBlueprint {
		IMAGE_ON_TOP,
		IMAGE_ON_LEFT,
		IMAGE_ON_RIGHT,
		FULL_IMAGE,
		METADATA_ONLY;
		
		/**
		 * Maps a layout string to a blueprint, for example "no-image" to METADATA_ONLY. An unknown
		 * string is logged and null is returned. layout must not be null, since equals is called
		 * on it.
		 */
		public static CardBlueprint parse(String layout){
			CardBlueprint blueprint = null;
			if(layout.equals("no-image")){
				blueprint = METADATA_ONLY;
			} else if(layout.equals("full-image")){
				blueprint = FULL_IMAGE;
			} else if(layout.equals("image-top")){
				blueprint = IMAGE_ON_TOP;
			} else if(layout.equals("image-left")){
				blueprint = IMAGE_ON_LEFT;
			} else if(layout.equals("image-right")){
				blueprint = IMAGE_ON_RIGHT;
			} else {
				DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Layout Specified: " + layout);
			}
			
			return blueprint;
		}
	}
	
	// Sides used as keys for the margins, padding and borders
	public enum Layout {
		LEFT,
		RIGHT,
		TOP,
		BOTTOM;
	}
	
	// Alignment of the metadata group within the card
	public enum GroupAlignment {
		TOP, 
		CENTER, 
		BOTTOM;
		
		/**
		 * "middle" maps to CENTER. Unknown values are logged and return null. align must be
		 * non-null.
		 */
		public static GroupAlignment parse(String align){
			GroupAlignment alignment = null;
			if(align.equals("top")){
				alignment = TOP;
			} else if(align.equals("middle")){
				alignment = CENTER;
			} else if(align.equals("bottom")){
				alignment = BOTTOM;
			} else {
				DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Metadata Alignment: " + align);
			}
			
			return alignment;
		}
	};
	
	// Alignment of each piece of metadata within the card
	public enum TextAlignment {
		LEFT, 
		CENTER, 
		RIGHT;
	
		/**
		 * Exact, case-sensitive match on "left", "center" or "right". Anything else is logged and
		 * returns null.
		 */
		public static TextAlignment parse(String align){
			TextAlignment alignment = null;
			if(align.equals("left")){
				alignment = LEFT;
			} else if(align.equals("center")){
				alignment = CENTER;
			} else if(align.equals("right")){
				alignment = RIGHT;
			} else {
				DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Text Alignment: " + align);
			}
			
			return alignment;
		}
	};
	
	/*
	 * Static Database Stuff
	 */
	@Inject static PersistenceManager _persistenceManager;
	
	/**
	 * Built on the first getDao() call. Before that call, CardTemplate$$StaticInjection must
	 * already have set _persistenceManager.
	 */
	static Dao<CardTemplate, String> _dao = null;
	static public Dao<CardTemplate, String> getDao() throws SQLException {
		if (null==_dao) {
			_dao = _persistenceManager.createDao(CardTemplate.class, "CardTemplate");
		}
		return _dao;
	}

	/**
	 * -1 means the row count has not been read yet.
	 */
	private static int _count = -1;
	/**
	 * The first call seeds the counter from the table row count and later calls only increment it.
	 * With 3 stored rows, the calls return 3, then 4, then 5. The method synchronizes on the class
	 * and also takes DATABASE_LOCK around the count query.
	 */
	public synchronized static int getNextIndex() throws SQLException {
		if (_count == -1){ //we don't know the number yet, or it's uninitialized, so go get it
			synchronized (DATABASE_LOCK) {
				_count = (int) (CardTemplate.getDao().countOf());
			}
		}
		return _count++;
	}
	
	
	/**
	 * Returned by getDatabaseLock(), so the Entity base and getNextIndex serialize on the same
	 * object.
	 */
	public static final Object DATABASE_LOCK = new Object();	
	/*
	 * Instance Database Stuff
	 */
	
	
	@DatabaseField(columnName = "index", unique=true) private int _index;
	@DatabaseField(columnName = "width") private int _width;
	@DatabaseField(columnName = "height") private int _height;
	@DatabaseField(columnName = "cardBlueprint") private CardBlueprint _blueprint;
	@DatabaseField(columnName = "backgroundColor") private int _backgroundColor;
	/**
	 * Side-keyed maps and descriptor objects are stored as serialized blobs rather than as
	 * separate columns.
	 */
	@DatabaseField(columnName="borders",  dataType= DataType.SERIALIZABLE) private HashMap<Layout, CardTemplateDescriptor.Border> _borders;
	@DatabaseField(columnName="margins",  dataType= DataType.SERIALIZABLE) private HashMap<Layout, String> _margins;
	@DatabaseField(columnName="padding",  dataType= DataType.SERIALIZABLE) private HashMap<Layout, String> _padding;
	@DatabaseField(columnName = "image", dataType = DataType.SERIALIZABLE) private CardTemplateDescriptor.TemplateImage _image;
	@DatabaseField(columnName = "metadataGroup", dataType = DataType.SERIALIZABLE) private CardTemplateDescriptor.MetadataGroup _metadataGroup;
	
	// Distilled templates, keyed by matrix hash and dimension
	private AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);
	/**
	 * Keys have the form "<matrix hash>_<dim string>". Entries are added only by distill().
	 */
	private Map<String, DistilledCardTemplate> _distilledCache = new HashMap<String, DistilledCardTemplate>();
	
	

	/**
	 * Also called by the inject adapter's get(). Unlike the descriptor constructor, it marks the
	 * instance as already persisted.
	 */
	public CardTemplate(){
		this._persisted.set(true);
	}
	
	/**
	 * Constructor
	 *
	 * @param cardTemplateDescriptor
	 */
	public CardTemplate(CardTemplateDescriptor cardTemplateDescriptor){ 
		super(cardTemplateDescriptor);
		try{
			// If the count query fails, the error is logged and _index keeps its default of 0.
			_index = CardTemplate.getNextIndex();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to generate new unique CardTemplate index");
		}
		
		_width = PrimitiveUtils.safeAssign(cardTemplateDescriptor.width);
		_height = PrimitiveUtils.safeAssign(cardTemplateDescriptor.height);
		_blueprint = cardTemplateDescriptor.blueprint;
		_backgroundColor = PrimitiveUtils.safeAssign(cardTemplateDescriptor.backgroundColor);
		// The descriptor's maps and objects are assigned by reference, so later changes to them
		// through the descriptor are seen here.
		_borders = cardTemplateDescriptor.borders;
		_margins = cardTemplateDescriptor.margins;
		_padding = cardTemplateDescriptor.padding;		
		_image = cardTemplateDescriptor.image;
		_metadataGroup = cardTemplateDescriptor.metadataGroup;
		
		_hasLoadedPublication.set(true);
	}
	
	@Override
	public void postConstruct(){
		super.postConstruct();
		try {
			// The cast requires the DAO's object cache to be a ModelObjectCache; any other type
			// throws ClassCastException here.
			final ModelObjectCache moc = (ModelObjectCache)CardTemplate.getDao().getObjectCache();
			moc.silentPut(CardTemplate.class, this.getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a CardTemplate to the ModelObjectCache");
		}
	}
	
	@Override
	public String getType(){
		return "CardTemplate";
	}
	
	@Inject EntityDeliveryServiceParser _entityParser;
	
	/**
	 * Parses a JSON InputStream for a CardTemplate
	 * @param inputStream CardTemplate JSON InputStream
	 * @return CardTemplateDescriptor built from JSON InputStream
	 * @throws EntityDeliveryServiceParserException 
	 */
	@Override
	public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException{
		// _entityParser is set by the inject adapter, so this works only on an injected instance.
		return _entityParser.parseCardTemplate(inputStream);
	}
	
	@Override
	public List<PropertyChange<CardTemplate>> updateWith(ModificationKey modKey, Object caller, EntityDescriptor entityDescriptor, boolean suppressChangeSignal){
		if (!(entityDescriptor instanceof CardTemplateDescriptor)){
			throw new IllegalArgumentException("You must provide a CardTemplateDescriptor to update a CardTemplate");
		}

		final CardTemplateDescriptor cardTemplateDescriptor = (CardTemplateDescriptor) entityDescriptor;
		// The write lock covers the base update and every field assignment below.
		_writeLock.lock();
		List<PropertyChange<CardTemplate>> changeList = null;
		try{
			// The base is told to suppress its own signal, so its changes and this class's changes
			// go out together in one dispatch below.
			changeList = super.updateWith(modKey, caller, entityDescriptor, true);
			// Scalar fields change only when the descriptor value is non-null and different. If
			// _width is 300, a width of 300 adds nothing, while 320 records 300 to 320.
			if(cardTemplateDescriptor.width != null && !cardTemplateDescriptor.width.equals(_width)){
				changeList.add(new PropertyChange<CardTemplate>(
						this, "width",  _width, cardTemplateDescriptor.width, caller));
				_width = cardTemplateDescriptor.width;
			}
			if(cardTemplateDescriptor.height != null && !cardTemplateDescriptor.height.equals(_height)){
				changeList.add(new PropertyChange<CardTemplate>(
						this, "height",  _height, cardTemplateDescriptor.height, caller));
				_height = cardTemplateDescriptor.height;
			}
			if(cardTemplateDescriptor.blueprint != null && !cardTemplateDescriptor.blueprint.equals(_blueprint)){
				changeList.add(new PropertyChange<CardTemplate>(
						this, "cardBlueprint",  _blueprint, cardTemplateDescriptor.blueprint, caller));
				_blueprint = cardTemplateDescriptor.blueprint;
			}
			if(cardTemplateDescriptor.backgroundColor!= null && !cardTemplateDescriptor.backgroundColor.equals(_backgroundColor)){
				changeList.add(new PropertyChange<CardTemplate>(
						this, "backgroundColor",  _backgroundColor, cardTemplateDescriptor.backgroundColor, caller));
				_backgroundColor = cardTemplateDescriptor.backgroundColor;

			}
			// For these object fields, any non-null descriptor value counts as a change, even if
			// it equals the current value.
			if(cardTemplateDescriptor.borders != null){
				changeList.add(new PropertyChange<CardTemplate>(
						this, "borders",  _borders, cardTemplateDescriptor.borders, caller));	
				_borders = cardTemplateDescriptor.borders;
			}
			if(cardTemplateDescriptor.margins != null){
				changeList.add(new PropertyChange<CardTemplate>(
						this, "margins",  _margins, cardTemplateDescriptor.margins, caller));
				_margins = cardTemplateDescriptor.margins;
			}
			if(cardTemplateDescriptor.padding != null){
				changeList.add(new PropertyChange<CardTemplate>(
						this, "padding",  _padding, cardTemplateDescriptor.padding, caller));
				_padding = cardTemplateDescriptor.padding;
			}
			if(cardTemplateDescriptor.image != null){
				changeList.add(new PropertyChange<CardTemplate>(
						this, "image",  _image, cardTemplateDescriptor.image, caller));
				_image = cardTemplateDescriptor.image;
			}
			if(cardTemplateDescriptor.metadataGroup != null){
				changeList.add(new PropertyChange<CardTemplate>(
						this, "metadataGroup",  _metadataGroup, cardTemplateDescriptor.metadataGroup, caller));
				_metadataGroup = cardTemplateDescriptor.metadataGroup;
			}
			
			// Clearing the persisted flag means the next save writes the updated fields.
			if(!changeList.isEmpty()){
				_persisted.set(false);
			}
			
		} finally {
			// The lock is released before dispatch, so listeners run without holding it. Because
			// this is in finally, changes recorded before an exception are still dispatched while
			// the exception propagates.
			_writeLock.unlock();
			if(changeList != null && !changeList.isEmpty() && !suppressChangeSignal){
				_changedSignal.dispatch(changeList);
			}
		}
		
		return changeList;
	}
	
	/* 
	 * Getters
	 */
	
	/**
	 * @return Index specifying when the template entered the database
	 */
	public int getIndex() {
		return _index;
	}
	
	public int getWidth(){
		return _width;
	}
	
	public int getHeight(){
		return _height;
	}
	
	public String getMargin(Layout margin){
		// Returns null for a side with no entry.
		return _margins.get(margin);
	}
	
	public String getPadding(Layout padding){
		return _padding.get(padding);
	}
	
	public CardBlueprint getBlueprint(){
		return _blueprint;
	}
	
	public int getBackgroundColor(){
		return _backgroundColor;
	}
	
	public CardTemplateDescriptor.Border getBorder(Layout boarder){
		return _borders.get(boarder);
	}

	public CardTemplateDescriptor.TemplateImage getImage(){
		return _image;
	}
	
	public CardTemplateDescriptor.MetadataGroup getMetadataGroup(){
		return _metadataGroup;
	}
	
	@Override
	protected Dao<CardTemplate, String > getInternalDao() throws SQLException {
		// Gives the Entity base this class's shared static DAO.
		return getDao();
	}
	
	@Override
	protected Object getDatabaseLock(){
		return DATABASE_LOCK;
	}
	
	/*
	 * Methods for distilling the CardTemplate into a DistilledCardTemplate
	 */
	
	public boolean hasDistilled(CardMatrix matrix, Dimension dim){
		// The key uses matrix.hashCode(), so two matrices with the same hash share entries. For
		// example, a hash of 42 gives "42_" followed by dim's string form.
		return _distilledCache.containsKey(matrix.hashCode() + "_" + dim);
	}
	
	public DistilledCardTemplate getDistilled(CardMatrix matrix, Dimension dim){
		return _distilledCache.get(matrix.hashCode() + "_" + dim);
	}
	
	public void distill(DistilledCardTemplate dest, int cellWidth, int cellHeight,
			int margin, int gutter, int numColumns, DisplayMetrics metrics, CardMatrix matrix, Dimension dim){
		// A shell template is only logged: dest is left untouched and nothing is cached.
		if(this.isShell()){
			DpsLog.e(DpsLogCategory.BROWSE_VIEW, this.getName() + " [" + this.getId() 
					+ "] Attempting to distill shell template!");
		} else {
			CardTemplateDistiller.distill(dest, this, cellWidth, cellHeight, margin, 
					gutter, numColumns, metrics);
			// The same dest object is cached, so getDistilled later returns the instance the
			// distiller filled.
			_distilledCache.put(matrix.hashCode() + "_" + dim, dest);
		}
	}
	
}
