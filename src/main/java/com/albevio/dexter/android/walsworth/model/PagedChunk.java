package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.LayoutCardTemplate;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.BannerDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.ContentDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.DynamicBannerDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.ElementsDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LinkDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationOwnerDelegate;
import com.albevio.dexter.android.walsworth.operation.VersionedEntityMimeTypes;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.persistence.Persistent;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParserException;
import com.albevio.dexter.android.walsworth.utils.ExceptionUtils;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import okhttp3.ResponseBody;

/**
 * A page of elements belonging to a Collection. It keeps the links to the
 * previous and next pages and holds the joined elements (CollectionElement).
 * 
 * @see ISignalingPagedChunk
 * @see CollectionElement
 */
@DatabaseTable
public class PagedChunk implements Persistent, ISignalingPagedChunk, Iterable<CollectionElement>
{
  /**
   * Instance dependencies are set by member injection after construction, so they are still null
   * inside both constructors.
   */
  @Inject EntityFactory _entityFactory;
  @Inject SettingsService _settingsService;
  @Inject BackgroundExecutor _executor;
  @Inject DatabaseUtils _databaseUtils;
  @Inject EntitlementService _entitlementService;
  @Inject EntitlementHelper _entitlementHelper;
  @Inject EntityDeliveryServiceParser _entityParser;
  @Inject ExceptionUtils _exceptionUtils;
  
  /**
   * Static dependencies are set once for the class. _signalFactory must be set before any instance
   * is created, because the field initializer for _elementsAddedSignal calls it.
   */
  @Inject static PersistenceManager _persistenceManager;
  @Inject static SignalFactory _signalFactory;

  /**
   * One DAO shared by every chunk, created on the first getDao() call.
   */
  static Dao<PagedChunk, String> _dao = null;

  /**
   * Serializes writes and deletes of chunk rows across all instances.
   */
  public static final Object DATABASE_LOCK = new Object();

  /**
   * Returns the shared DAO and creates it through the persistence manager on first use, so
   * _persistenceManager must already be injected.
   */
  public static Dao<PagedChunk, String> getDao() throws SQLException
  {
    if (_dao == null)
    {
      _dao = _persistenceManager.createDao(PagedChunk.class);
    }
    
    return _dao;
  }
  
  /**
   * Guards the id and the page links. persist() holds the read lock so a setter cannot change a
   * link while the row is being written.
   */
  protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
  protected final Lock _readLock = _lock.readLock();
  protected final Lock _writeLock = _lock.writeLock();
  
  /**
   * Guards loading and rebuilding of _elements and _viewableElements. This is separate from _lock.
   */
  private final Object _elementsLock = new Object();
  
  private boolean _hasPostConstructed = false;
  
  @DatabaseField(columnName = "id", generatedId = true)
  protected int _id;
  
  @DatabaseField(columnName = "nextPage")
  private String _nextPage;
  
  @DatabaseField(columnName = "prevPage")
  private String _prevPage;
  
  @DatabaseField(columnName = "totalSize")
  private int _totalSize;
  
  @DatabaseField(columnName = "pageSize")
  private int _pageSize;

  @DatabaseField(columnName = "collectionId", foreign = true)
  public Collection _collection;
  
  /**
   * _persisted true means no change is waiting to be written. _unpersisted true means the chunk
   * must never be written, either because it was created that way or because its row was already
   * deleted.
   */
  protected final AtomicBoolean _persisted = new AtomicBoolean(false);
  protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
  private boolean _isComplete = false;
 
  /**
   * Live list kept in order of each element's index, where the index equals the element's position
   * in this list.
   */
  private final LinkedList<CollectionElement> _elements = new LinkedList<CollectionElement>();
  private final AtomicBoolean _hasLoadedElements = new AtomicBoolean(false);
  
  private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal = _signalFactory.createSignal();
  
  private final LinkedList<CollectionElement> _viewableElements = new LinkedList<CollectionElement>();
  private AtomicBoolean _hasLoadedViewableElements = new AtomicBoolean(false);
  
  private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
  
  // back reference to the owning chunk list
  private IChunkList _chunks;

  /**
   * constructor used when the chunk is loaded from the database
   */
  public PagedChunk()
  {
    // A chunk loaded from the database already matches its row, so persist() skips it until a
    // field changes.
    _persisted.set(true);
  }
  
  /**
   * constructor for a new chunk
   * @param chunks which contains this chunk. This does NOT add the instance to the list.
   * @param persisted if false, this chunk will not be written to the database.
   */
  public PagedChunk(CollectionChunks chunks, boolean persisted)
  {
    _chunks = chunks;
    _collection = chunks.getCollection();
    
    // With persisted == false, persist() never writes this chunk and unpersist() never issues a
    // delete for it.
    _unpersisted.set(persisted == false);
    
    // need to say elements were loaded so it doesn't try to get them from the DB
    _hasLoadedElements.set(true);
  }
  
  /**
   * Initializes the chunk from the first page of elements returned by the service.
   * 
   * @param elementsDesc the descriptor of the first page
   * @see #setNextPage
   * @see #setPrevPage
   */
  public void init(ElementsDescriptor elementsDesc)
  {
    // The INIT option adds the elements and sets both the next and prev links. handleUpdate()
    // dispatches no signal for INIT.
    PagedChunkUpdater chunkUpdater = consumeDescriptor(elementsDesc, ISignalingPagedChunk.LoadMoreOption.INIT);
    
    handleUpdate(chunkUpdater);
    
    if (elementsDesc.totalNumberOfItems != null)
    {
      _totalSize = elementsDesc.totalNumberOfItems;
    }
    else
    {
      // unknown total size, so it always checks for more
      _totalSize = Integer.MAX_VALUE;
    }
    
    // Counts every descriptor in the page, including ones skipped for lacking a card template. For
    // example, 20 descriptors with 3 skipped gives a page size of 20 but only 17 elements added.
    _pageSize = elementsDesc.elements.size();
    
    // Cleared again because consumeDescriptor() already called persist() before the sizes above
    // were set. This makes the next persist() write them.
    _persisted.set(false);
  }

  /**
   * Initializes the chunk with a list of elements at creation time.
   * The total size and the page size are set to the number of elements.
   * 
   * @param elements of which to initialize the chunk with.
   */
  public void init(List<CollectionElement> elements)
  {
    // need to prevent any attempts by getElements() to load from the database
    // and just take the passed in list
    synchronized(_elementsLock)
    {
      _hasLoadedElements.set(true);
      _elements.clear();
      _elements.addAll(elements);
    }
    
    // An empty list gives a total size and page size of 0.
    _totalSize = _elements.size();
    
    _pageSize = _totalSize;
    
    _persisted.set(false);
  }
  
  @Override
  public int getId()
  {
    _readLock.lock();
    try
    {
      return _id;
    }
    finally
    {
      _readLock.unlock();
    }
  }
  
  @Override
  public String getPrevPage()
  {
    _readLock.lock();
    try
    {
      return _prevPage;
    }
    finally
    {
      _readLock.unlock();
    }
  }
  
  public void setPrevPage(String prevPage)
  {
    _writeLock.lock();
    try
    {
      _prevPage = prevPage;
      _persisted.set(false);
    }
    finally
    {
      _writeLock.unlock();
    }
  }
  
  @Override
  public String getNextPage()
  {
    _readLock.lock();
    try
    {
      return _nextPage;
    }
    finally
    {
      _readLock.unlock();
    }
  }
  
  public void setNextPage(String nextPage)
  {
    _writeLock.lock();
    try
    {
      _nextPage = nextPage;
      _persisted.set(false);
    }
    finally
    {
      _writeLock.unlock();
    }
  }
  
  @Override
  public void postConstruct()
  {
    // Chunks loaded from the database have only the collection column, so the owning chunk list is
    // found through it.
    _hasPostConstructed = true;
    
    // get the back reference to the owning CollectionChunks instance
    if ((_chunks == null) && (_collection != null))
    {
      _chunks = _collection.getChunks();
    }
  }
  
  @Override
  public boolean shouldPostConstruct()
  {
    return _hasPostConstructed != true;
  }

  @Override
  public void persist() throws SQLException
  {
    // chunks without a collection or of a search collection are not persisted
    if ((_collection == null) || (_collection.isSearch()))
      return;
    
    _readLock.lock();
    try
    {
      // The flag is marked clean before the write. If the write throws, the flag is cleared
      // again so a later persist retries.
      if ((_persisted.getAndSet(true) == false) && (_unpersisted.get() == false))
      {
        try
        {
          synchronized(DATABASE_LOCK)
          {
            getDao().createOrUpdate(this);
          }
        }
        catch (SQLException e)
        {
          _persisted.set(false);
          throw e;
        }
      }
    }
    finally
    {
      _readLock.unlock();
    }
  }
  
  public void unpersist() throws SQLException
  {
    // chunks without a collection or of a search collection are not persisted
    if ((_collection == null) || (_collection.isSearch()))
      return;
    
    _writeLock.lock();
    try
    {
      // Deletes the row at most once; later calls do nothing.
      if (_unpersisted.getAndSet(true) == false)
      {
        synchronized(DATABASE_LOCK)
        {
          getDao().delete(this);
        }
        
        // Marks the chunk clean so nothing is pending after the delete.
        _persisted.set(true);
      }
    }
    finally
    {
      _writeLock.unlock();
    }
  }

  /**
   * Returns the live list of elements, loading it from the database on first access.
   * <p> Using {@link #getElementsClone()} gives a copy of the list that can be
   *     safely modified.</p>
   */
  @Override
  public LinkedList<CollectionElement> getElements()
  {
    // The flag is set before the query, so a failed query is not retried and the list stays empty.
    // The returned list is the live one, not a copy.
    synchronized(_elementsLock)
    {
      if (_hasLoadedElements.getAndSet(true) == false)
      {
        // Lock order is _elementsLock, then CollectionElement.DATABASE_LOCK.
        synchronized(CollectionElement.DATABASE_LOCK)
        {
          try
          {
            List<CollectionElement> elements = CollectionElement.getDao().queryBuilder()
              .orderBy("index", true)
              .where()
              .eq("collectionId", _collection)
              .and()
              .eq("chunkId", _id)
              .query();
            
            _elements.clear();
            _elements.addAll(elements);
          }
          catch(SQLException e)
          {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionElements for Collection: %s", _collection);
          } 
        }
      }
    }

    return _elements;
  }
  
  @Override
  public List<CollectionElement> getElementsClone()
  {
    // Holding the lock keeps the copy consistent with concurrent inserts.
    synchronized(_elementsLock)
    {
      LinkedList<CollectionElement> elements = getElements();
      
      return new ArrayList<>(elements);
    }
  }
  
  @Override 
  public LinkedList<CollectionElement> getViewableElements()
  {
    synchronized(_elementsLock)
    {
      // Built on first access only; after that it is refreshed by updateViewableElementsList()
      // when elements are added.
      if (_hasLoadedViewableElements.getAndSet(true) == false)
      {
        updateViewableElementsList();
      }
    }

    return _viewableElements;
  }
  
  /**
   * Rebuilds the viewable list from all elements, keeping their order.
   */
  void updateViewableElementsList()
  {
    synchronized(_elementsLock)
    {
      _viewableElements.clear();
      
      for (CollectionElement ce: getElements())
      {
        if (ce.isViewable())
        {
          _viewableElements.add(ce);
        }
      }
    }
  }
  
  @Override
  public int currentSize()
  {
    return getElements().size();
  }
  
  @Override 
  public int currentViewableSize()
  {
    return getViewableElements().size();
  }
  
  @Override 
  public int totalSize()
  {
    // Integer.MAX_VALUE when the service gave no total.
    return _totalSize;
  }
  
  @Override 
  public int pageSize()
  {
    return _pageSize;
  }
  
  @Override
  public boolean isEmpty()
  {
    return getElements().isEmpty();
  }
 
  @Override 
  public CollectionElement getViewableElement(int index)
  {
    // The index counts viewable elements only, not element indexes. Out-of-range values throw
    // IndexOutOfBoundsException.
    return getViewableElements().get(index);
  }
  
  /**
   * Dispatches after more elements were loaded into this chunk. Passes back the
   * elements that were added and a hint on where they were added.
   * @return the signal dispatched when elements are added.
   */
  @Override 
  public Signal<ChunkElementsAddedData> getElementsAddedSignal()
  {
    return _elementsAddedSignal;
  }
  
  @Override
  public Iterator<CollectionElement> iterator()
  {
    return getElements().iterator();
  }
  
  /**
   * @return if the chunk has no next or prev pages left to load.
   */
  @Override
  public boolean isComplete()
  {
    // Cached once true, so it stays true even if a link is set again later.
    if (_isComplete == false)
    {
      _isComplete = ((getPrevPage() == null) && (getNextPage() == null)) ? true : false;
    }
    
    return _isComplete;
  }
  
  /**
   * Loads more collection elements in the given direction and prepends or appends
   * them to the list depending on direction.
   * @param key the modification key required to modify this chunk
   * @param option direction that more pages should be loaded in
   * @throws DistributionException if the request fails or the response can't be parsed
   */
  @Override
  public void loadMore(ModificationKey key, ISignalingPagedChunk.LoadMoreOption option) throws DistributionException
  {
    if (validateKey(key) == false)
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    
    String loadMore;
    if (option == ISignalingPagedChunk.LoadMoreOption.NEXT)
      loadMore = getNextPage();
    else
      loadMore = getPrevPage();
    
    // With no link in that direction there is nothing to load, and the call returns without error.
    if (loadMore != null)
    {
      DpsLog.d(DpsLogCategory.CHUNKS, "Attempting to load more chunks in direction %s for collection \"%s\"",
          option,
          (_collection == null)? null : _collection.getName());
      
      EntitlementHelper.TokenResponse tokenResponse = null;
      try
      {
        String url = _settingsService.createDeliveryUrl(loadMore);
        
        // Search collections request their pages with a different mime type.
        String mimeType = _collection.isSearch() ? VersionedEntityMimeTypes.SEARCH_ELEMENTS : VersionedEntityMimeTypes.VIEW_ELEMENTS; 
        tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, _collection, mimeType);
        
        // The body is closed in the finally block, including when the response is unsuccessful or
        // parsing fails.
        ResponseBody body = tokenResponse.response.body();
        try
        {
          if (tokenResponse.response.isSuccessful() == false)    
          {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "There was a problem requesting a page from a paged collection", null, tokenResponse.requestUrl, tokenResponse.response.code());
          }
          
          ElementsDescriptor elementsDesc = _entityParser.parseElements(body.byteStream());
          PagedChunkUpdater chunkUpdater = consumeDescriptor(elementsDesc, option);
          
          handleUpdate(chunkUpdater);
        }
        finally
        {
          if (body != null)
          {
            body.close();
          }
        }
      }
      catch(IOException e)
      {
        throw _exceptionUtils.convertIOException(e);
      }
      catch(EntityDeliveryServiceParserException e)
      {
        throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, tokenResponse.requestUrl, -1);
      }
    }
  }

  /**
   * Turns a page descriptor into CollectionElements, inserts them at the front (PREV) or back
   * (NEXT, INIT), persists them, updates links, merges chunks and records what was added.
   * elementsAdded in the returned updater stays null when nothing new was added.
   */
  private PagedChunkUpdater consumeDescriptor(ElementsDescriptor elementsDesc, ISignalingPagedChunk.LoadMoreOption option)
  {
    DpsLog.d(DpsLogCategory.CHUNKS, "Consuming elements descriptor containing %d elements and using option %s", elementsDesc.elements.size(), option);
    
    PagedChunkUpdater chunkUpdater = new PagedChunkUpdater(this, option);
    
    LinkedList<CollectionElement> collectionElementsAdded = new LinkedList<CollectionElement>();
    List<ContentElement> pagedElementsAdded = new ArrayList<ContentElement>();
    Map<ContentElement, ContentDescriptor> elementsAddedMap = new HashMap<ContentElement, ContentDescriptor>();
    
    for(ContentDescriptor contentDesc : elementsDesc.elements)
    {
      // Descriptors of any other type are ignored.
      ContentElement<?> elementToAdd = null;

      //create or update the article or collection based on what type it is
      if (contentDesc instanceof ArticleDescriptor)
      {
        elementToAdd = _entityFactory.getOrCreateArticle((ArticleDescriptor) contentDesc);
      }
      else if (contentDesc instanceof CollectionDescriptor)
      {
        elementToAdd = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) contentDesc);
        
        _entityFactory.getAndUpdateUnversionedReference(elementToAdd);
      }
      else if (contentDesc instanceof BannerDescriptor)
      {
        elementToAdd = _entityFactory.getOrCreateBanner((BannerDescriptor) contentDesc);
      }
      else if (contentDesc instanceof DynamicBannerDescriptor)
      {
        elementToAdd = _entityFactory.getOrCreateDynamicBanner((DynamicBannerDescriptor) contentDesc);
      }
      
      // only elements that link to a card template are added
      if (elementToAdd != null && contentDesc.links.get("cardTemplate") != null)
      {
        pagedElementsAdded.add(elementToAdd);
        // If the same element appears twice, both list entries use the descriptor stored last.
        elementsAddedMap.put(elementToAdd, contentDesc);
      }
    }
    
    // if there are no valid elements to add, then we do nothing, so that an empty
    // page doesn't add empty data to the collection
    if (pagedElementsAdded.isEmpty())
    {
      DpsLog.d(DpsLogCategory.CHUNKS, "No valid elements were found in the descriptor. Not adding anything.");
    }
    else
    {
      // remember the current first and last elements so that only the elements
      // added on this page are reported as added
      CollectionElement firstElement = null;
      CollectionElement lastElement = null;
      
      // The old first and last elements are captured before insertion; their indexes are shifted
      // or kept and used below to find the new range.
      LinkedList<CollectionElement> elements = getElements();
      if ((elements != null) && (elements.isEmpty() == false))
      {
        firstElement = elements.getFirst();
        lastElement = elements.getLast();
      }
      
      // Also setup for adding the elements to the correct location
      int startIndex = 0;
      // Existing indexes shift by the page size. For example, 10 elements at 0..9 plus a page of 5
      // puts the old ones at 5..14 and the new ones at 0..4.
      if (ISignalingPagedChunk.LoadMoreOption.PREV == option)
      {
        // increment all of the existing join elements' indexes by the number
        // of elements in the current page and then update them in the database
        int offset = pagedElementsAdded.size();
        synchronized(_elementsLock)
        {
          for(CollectionElement element : getElements())
          {
            int index = element.getIndex();
            element.setIndex(index + offset);
          }
          _databaseUtils.persistCollectionElementsInBatch(getElements());
        }
      }
      else
      {
        // append at the back of the list
        startIndex = getElements().size();
      }
      
      // If two templates share a name, the last one wins. An unknown entityName gives a null
      // template.
      Map<String, CardTemplate> cardMap = new HashMap<String, CardTemplate>();
      for(LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates())
      {
        CardTemplate template = layoutTemplate.getCardTemplate();
        cardMap.put(template.getName(), template);
      }
      
      for(ContentElement element : pagedElementsAdded)
      {
        ContentDescriptor contentDesc = elementsAddedMap.get(element);
        
        LinkDescriptor cardLink = contentDesc.links.get("cardTemplate");
        CardTemplate cardTemplate = cardMap.get(cardLink.otherData.get("entityName"));
        
        CollectionElement collectionElement = _entityFactory.createCollectionElement(
          _collection, element,
          _id,
          startIndex, // location in the chunk list of elements
          contentDesc.sortValue,
          cardTemplate);
        // In PREV mode the page is inserted at the front, keeping its own order.
        synchronized(_elementsLock)
        {
          getElements().add(startIndex, collectionElement);
        }
        
        // the next element goes to the following position in the chunk
        startIndex++;
        
        collectionElementsAdded.add(collectionElement);
      }
      
      // Content elements are stored before the join rows that reference them.
      _databaseUtils.persistContentElementsInBatch(pagedElementsAdded);
      _databaseUtils.persistCollectionElementsInBatch(collectionElementsAdded);
      
      // if we're loading in the "next" direction, then we've got to update the next page link. If
      // we're loading in the "prev" direction, then we've got to update the "prev" link.
      if ((ISignalingPagedChunk.LoadMoreOption.NEXT == option) || (ISignalingPagedChunk.LoadMoreOption.INIT == option))
      {
        LinkDescriptor next = null;
        if (elementsDesc.links != null)
          if (elementsDesc.links.containsKey("next"))
            next = elementsDesc.links.get("next");
        
        // A missing link clears the stored one, which ends paging in that direction.
        setNextPage((next != null)? next.href : null);
      }
      
      if ((ISignalingPagedChunk.LoadMoreOption.PREV == option) || (ISignalingPagedChunk.LoadMoreOption.INIT == option))
      {
        LinkDescriptor prev = null;
        if (elementsDesc.links != null)
          if (elementsDesc.links.containsKey("prev"))
            prev = elementsDesc.links.get("prev");
        
        setPrevPage((prev != null)? prev.href : null);
      }
      
      // let the owning chunk list merge this chunk with overlapping chunks
      _chunks.mergeChunkIfOverlapped(chunkUpdater);
      
      // persist this chunk to maintain state consistency for paging details
      try
      {
        // The setters above cleared _persisted, so this writes the new links.
        persist();
      }
      catch(SQLException e)
      {
        DpsLog.e(DpsLogCategory.DATABASE, e, "persist chunk failed");
      }
      
      // derive which elements were added, reporting only elements which are NEW to the list
      List<CollectionElement> elementsAdded;
      if (ISignalingPagedChunk.LoadMoreOption.PREV == option)
      {
        if (firstElement == null)
        {
          // An empty chunk reports its whole list as added.
          elementsAdded = elements;
        }
        else
        {
          // from front of the list to excluding the first element in the old collection
          elementsAdded = elements.subList(0, firstElement.getIndex());
        }
      }
      else
      {
        if (lastElement == null)
        {
          elementsAdded = elements;
        }
        else
        {
          // from after the last element in the old list to the end of the new page
          elementsAdded = elements.subList(lastElement.getIndex()+1, elements.size());
        }
      }
      
      // If nothing was added, elementsAdded stays null and handleUpdate() dispatches no signal.
      if (elementsAdded.size() > 0)
      {
        // we need to update the viewable elements list each time we add 
        // elements otherwise it will be out of date
        updateViewableElementsList();
        
        // This is a view of the live list, not a copy. A later insert into this chunk makes using
        // it throw ConcurrentModificationException.
        chunkUpdater.elementsAdded = elementsAdded;
        
        // collect the product ids of any collections loaded in this page
        // to prefetch their entitlements
        final List<String> productIds = new ArrayList<String>();
        for(CollectionElement collectionElement : elementsAdded)
        {
          ContentElement<?> contentElement = collectionElement.getContentElement();
          
          if (contentElement instanceof Collection)
          {
            productIds.addAll(contentElement.getProductIds());
          }
        }
        
        // fire off this asynchronously
        _executor.execute(new Runnable()
        { 
          @Override
          public void run()
          {
            try
            {
              _entitlementService.prefetchEntitlements(productIds);
            }
            catch(IOException e)
            {
              // failure is only logged
              DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Failed to prefetch entitlements for new page");
            } 
          }
        });
      }
    }
    
    return chunkUpdater;
  }

  @Override 
  public Operation<?> getCurrentStateChangingOperation()
  {
    return _operationOwnerDelegate.getCurrentStateChangingOperation();
  }
  
  @Override 
  public void registerOperation(Operation<?> operation)
  {
    _operationOwnerDelegate.registerOperation(operation);
  }
  
  @Override 
  public void operationComplete(Operation<?> operation)
  {
    _operationOwnerDelegate.operationComplete(operation);
  }
  
  @Override
  public boolean validateKey(ModificationKey key)
  {
    return _operationOwnerDelegate.validateKey(key);
  }
  
  @Override
  public String toString()
  {
    return new StringBuilder()
    .append("[")
      .append(getClass().getSimpleName())
      .append(":")
      .append(this.hashCode())
      .append(", collection=").append((_collection == null) ? null : _collection.getName())
      .append(", id=").append(_id)
      .append(", size:").append(_elements.size())
    .append("]")
    .toString();
  }
  
  /**
   * The chunk list is notified before the signal is dispatched. PREV is reported as FRONT; NEXT is
   * reported as BACK.
   */
  private void handleUpdate(PagedChunkUpdater chunkUpdater)
  {
    // callback to the chunk list in order to resolve pending chunks and state
    _chunks.handleUpdate(chunkUpdater);
    
    // only dispatch a signal if elements were added and they aren't coming from the init() call
    if ((ISignalingPagedChunk.LoadMoreOption.INIT != chunkUpdater.loadOption) && (chunkUpdater.elementsAdded != null))
    {
      ChunkElementsAddedData addedData = new ChunkElementsAddedData(
        this, chunkUpdater.elementsAdded, 
        (chunkUpdater.loadOption == ISignalingPagedChunk.LoadMoreOption.PREV) ? ChunkElementsAddedData.LocationAdded.FRONT : ChunkElementsAddedData.LocationAdded.BACK);
      _elementsAddedSignal.dispatch(addedData);
    }
  }
}
