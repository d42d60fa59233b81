/*
 * Serializable request describing how a collection view should be loaded and what to open once it
 * is. Type selects the loading route, and each constructor fills only the fields that route needs
 * and sets the rest to null. The search, sideload and server constructors set the element id to
 * -1. The context constructor also records the current publication id and the drawer's top-level
 * element and collection ids. Only the element id can change after construction; Target and its
 * two subclasses name what to open.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;

import java.io.Serializable;
import java.util.ArrayList;

public class LoadAt implements Serializable
{
	/**
	 * Each constant carries a lowercase label in its name field, which is separate from
	 * Enum.name() (that returns "VIEW" or "ARTICLE").
	 */
	public enum TargetType
	{
		VIEW("view"),
		ARTICLE("article");

		public final String name;

		private TargetType(String name)
		{
			this.name = name;
		}
	}

	public enum Type
	{
	    LOAD_VIA_TOP_LEVEL_CONTENT,
		LOAD_VIA_ELEMENT_ID_INDIRECT,
		LOAD_VIA_ELEMENT_ID_DIRECT,
		LOAD_VIA_FIND_ELEMENT,
		LOAD_VIA_GET_ENTITY,
		LOAD_VIA_LOCAL_CACHE,
		LOAD_VIA_SIDELOADING,
		LOAD_VIA_PHONEGAP_SERVER,
		LOAD_VIA_SEARCH,
		LOAD_VIA_SEARCH_RESULT
	}

	private final Type _type;
	/**
	 * The only non-final field. It is -1 from the search, sideload and server constructors, and
	 * setCollectionElementId can replace it later.
	 */
	private Integer _collectionElementId;
	private final CollectionTarget _parentTarget;
	private final Target _childTarget;
	private final String _publicationId;
    private final Integer _topLevelCollectionElementId;
    private final String _topLevelCollectionId;
    private final ArrayList<String> _sideloadDirs;
    private final ArrayList<ArticleDescriptor> _articleDescriptors;
    private final String _phonegapServer;
    private final String _searchString;

	/**
	 * Passes a null context, so the publication and top-level ids stay null.
	 */
	public LoadAt(Type type, Integer collectionElementId)
	{
		this(type, collectionElementId, null, null, null);
	}

    /**
     * Search request: only the search string and the child target are kept.
     */
    public LoadAt(Type type, String searchString, Target childTarget)
    {
        this._type = type;
        this._collectionElementId = -1;
        this._parentTarget = null;
        this._childTarget = childTarget;
        this._searchString = searchString;
        this._publicationId = null;
        this._topLevelCollectionId = null;
        this._topLevelCollectionElementId = null;
        this._sideloadDirs = null;
        this._articleDescriptors = null;
        this._phonegapServer = null;
    }
    
	/**
	 * Sideload request: only the directory list is kept.
	 */
	public LoadAt(Type type, ArrayList<String> sideloadDirs)
	{
		this._type = type;
		this._collectionElementId = -1;
		this._parentTarget = null;
		this._childTarget = null;
	    this._publicationId = null;
	    this._topLevelCollectionId = null;
	    this._topLevelCollectionElementId = null;
	    this._sideloadDirs = sideloadDirs;
	    this._searchString = null;
	    this._articleDescriptors = null;
	    _phonegapServer = null;
	}

	/**
	 * Server request: only the server string and the article descriptors are kept.
	 */
	public LoadAt(Type type, String phonegapServer, ArrayList<ArticleDescriptor> articleDescriptors)
	{
		this._type = type;
		this._collectionElementId = -1;
		this._parentTarget = null;
		this._childTarget = null;
	    this._publicationId = null;
	    this._topLevelCollectionId = null;
	    this._topLevelCollectionElementId = null;
	    
	    this._sideloadDirs = null;
	    this._searchString = null;
	    this._phonegapServer = phonegapServer;
	    this._articleDescriptors = articleDescriptors;
	}

	public LoadAt(Type type, Integer collectionElementId, CollectionContext context)
	{
		this(type, collectionElementId, null, null, context);
	}

	public LoadAt(Type type, Integer collectionElementId, CollectionTarget preload, Target target, CollectionContext context)
	{
		this._type = type;
		this._collectionElementId = collectionElementId;
		this._parentTarget = preload;
		this._childTarget = target;
		// With a non-null context, each lookup below is dereferenced without a null check, so the
		// context must have a current publication, a drawer element and a drawer collection.
		this._publicationId = context != null ? context.getPublication().getCurrent().getId() : null;
		this._topLevelCollectionElementId = context != null ? Integer.valueOf(context.getDrawerCollectionElement().getId()) : null;
		this._topLevelCollectionId = context != null ? context.getDrawerCollection().getId() : null;
		this._sideloadDirs = null;
		this._searchString = null;
		this._articleDescriptors = null;
		_phonegapServer = null;
	}

	public Type getType()
	{
		return _type;
	}

	Integer getCollectionElementId()
	{
		return _collectionElementId;
	}

	CollectionTarget getParentTarget()
	{
		return _parentTarget;
	}

	Target getChildTarget()
	{
		return _childTarget;
	}

	public String getPublicationId()
	{
		return _publicationId;
	}

	Integer getTopLevelCollectionElementId()
	{
		return _topLevelCollectionElementId;
	}

    ArrayList<String> getSideloadDirs()
    {
        return _sideloadDirs;
    }

    String getPhonegapServer()
    {
    	return _phonegapServer;
    }
    
    ArrayList<ArticleDescriptor> getArticleDescriptors()
    {
        return _articleDescriptors;
    }
    
    String getSearchString()
    {
        return _searchString;
    }

	void setCollectionElementId(Integer collectionElementId)
	{
		this._collectionElementId = collectionElementId;
	}

	/**
	 * Leaves out the sideload directories, the article descriptors and the server string.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[ ").append(getClass().getSimpleName()).append(':').append(hashCode()).append(", ");
		sb.append("type=").append(_type).append(", ");
		sb.append("collectionElementId=").append(_collectionElementId).append(", ");
		sb.append("parentTarget=").append(_parentTarget).append(", ");
		sb.append("childTarget=").append(_childTarget).append(", ");
		sb.append("publicationId=").append(_publicationId).append(", ");
		sb.append("topLevelCollectionId=").append(_topLevelCollectionId).append(", ");
		sb.append("topLevelCollectionElementId=").append(_topLevelCollectionElementId).append(", ");
        sb.append("searchString=").append(_searchString).append(" ]");
		return sb.toString();
	}

	/**
	 * Always typed VIEW; openTo adds how the collection should open.
	 */
	public static class CollectionTarget extends Target
	{
		public Collection.OpenTo openTo;

		CollectionTarget(String name, Collection.OpenTo openTo)
		{
			super(TargetType.VIEW, name);
			this.openTo = openTo;
		}
	}

	/**
	 * Serializable so that LoadAt, which holds targets, can be serialized; its fields are public
	 * and mutable.
	 */
	public static class Target implements Serializable
	{
		public TargetType type;
		public String name;

		public Target(TargetType type, String name)
		{
			this.type = type;
			this.name = name;
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("[ ").append(getClass().getSimpleName()).append(':').append(hashCode()).append(' ');
			sb.append("type=").append(type).append(", ");
			sb.append("name=").append(name).append(" ]");
			return sb.toString();
		}
	}

	/**
	 * Always typed ARTICLE; fragment is stored beside the article name.
	 */
	public static class ArticleTarget extends Target
	{
		public String fragment;

		ArticleTarget(String name, String fragment)
		{
			super(TargetType.ARTICLE, name);
			this.fragment = fragment;
		}
	}
}
